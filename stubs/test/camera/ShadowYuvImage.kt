// Stand-in for YuvImage.compressToJpeg, which Robolectric leaves returning false: encodes the NV21
// bytes inside the rectangle as a JPEG with javax.imageio. Registered in robolectric.properties.
package camera

import android.graphics.Rect
import android.graphics.YuvImage
import java.awt.image.BufferedImage
import java.io.OutputStream
import javax.imageio.IIOImage
import javax.imageio.ImageIO
import javax.imageio.ImageWriteParam
import javax.imageio.stream.MemoryCacheImageOutputStream
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

@Implements(YuvImage::class)
class ShadowYuvImage {
    @RealObject
    private lateinit var real: YuvImage

    /**
     * Unlike YuvImage, which throws IllegalArgumentException when the rectangle lies outside the
     * image or quality is outside 0..100, this shadow checks neither, reads every image as NV21
     * and always returns true.
     */
    @Implementation
    fun compressToJpeg(rectangle: Rect, quality: Int, stream: OutputStream): Boolean {
        val data = real.yuvData
        val (stride, chromaStride) = real.strides
        val chromaStart = stride * real.height
        val image = BufferedImage(rectangle.width(), rectangle.height(), BufferedImage.TYPE_INT_RGB)
        for (row in 0 until rectangle.height()) {
            for (col in 0 until rectangle.width()) {
                val x = rectangle.left + col
                val y = rectangle.top + row
                val luma = (data[y * stride + x].toInt() and 0xff) - 16
                val vu = chromaStart + (y / 2) * chromaStride + (x and 1.inv())
                val v = (data[vu].toInt() and 0xff) - 128
                val u = (data[vu + 1].toInt() and 0xff) - 128
                val r = (1.164f * luma + 1.596f * v).toInt().coerceIn(0, 255)
                val g = (1.164f * luma - 0.813f * v - 0.391f * u).toInt().coerceIn(0, 255)
                val b = (1.164f * luma + 2.018f * u).toInt().coerceIn(0, 255)
                image.setRGB(col, row, (r shl 16) or (g shl 8) or b)
            }
        }
        val writer = ImageIO.getImageWritersByFormatName("jpeg").next()
        val output = MemoryCacheImageOutputStream(stream)
        writer.output = output
        val param = writer.defaultWriteParam
        param.compressionMode = ImageWriteParam.MODE_EXPLICIT
        param.compressionQuality = quality / 100f
        writer.write(null, IIOImage(image, null, null), param)
        writer.dispose()
        output.flush()
        return true
    }
}
