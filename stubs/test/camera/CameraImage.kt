// Stand-in for a camera's frame, which Robolectric cannot give: an android.media.Image in
// YUV_420_888 built from a size and one value for each plane, laid out as cameras lay it out:
// rows padded to rowStride, U and V sharing one interleaved buffer (pixel stride 2), and each
// plane ending at its last pixel, before a full row.
package camera

import android.graphics.ImageFormat
import android.media.Image
import java.nio.ByteBuffer

class CameraImage(
    private val width: Int,
    private val height: Int,
    private val rowStride: Int,
    y: Int,
    u: Int,
    v: Int
) : Image() {
    private val planes: Array<Plane>

    init {
        mIsImageValid = true
        val luma = ByteArray(rowStride * (height - 1) + width) { y.toByte() }
        val chroma = ByteArray(rowStride * (height / 2 - 1) + width) { (if (it % 2 == 0) u else v).toByte() }
        planes = arrayOf(
            plane(ByteBuffer.wrap(luma), 1),
            plane(ByteBuffer.wrap(chroma, 0, chroma.size - 1).slice(), 2),
            plane(ByteBuffer.wrap(chroma, 1, chroma.size - 1).slice(), 2)
        )
    }

    private fun plane(buffer: ByteBuffer, pixelStride: Int): Plane {
        val rowStride = rowStride
        return object : Plane() {
            override fun getRowStride(): Int = rowStride
            override fun getPixelStride(): Int = pixelStride
            override fun getBuffer(): ByteBuffer = buffer
        }
    }

    override fun getFormat() = ImageFormat.YUV_420_888
    override fun getWidth() = width
    override fun getHeight() = height
    override fun getTimestamp() = 0L
    override fun getTransform() = 0
    override fun getScalingMode() = 0
    override fun getPlanes() = planes
    override fun close() {
        mIsImageValid = false
    }
}
