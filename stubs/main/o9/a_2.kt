// Stand-in for the face-detection library's input frame: the camera image, its size, and the
// faces in front of the camera, which whoever plays the camera (a device) puts there.
package o9

import android.media.Image

class a_2(
    private val image: Image?,
    private val width: Int,
    private val height: Int,
    val faces: MutableList<q9.a_2>
) {
    fun h(): Image? = image
    fun k(): Int = width
    fun g(): Int = height
}
