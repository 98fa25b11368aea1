// Stand-in for the face-detection library's face (no registry serves it): the head angles, the
// eye-open probabilities and the tracking id that a detected face carries.
package q9

class a_2(
    private val trackingId: Int?,
    private val headEulerAngleX: Float,
    private val headEulerAngleY: Float,
    private val leftEyeOpenProbability: Float?,
    private val rightEyeOpenProbability: Float?
) {
    fun h(): Int? = trackingId
    fun c(): Float = headEulerAngleX
    fun d(): Float = headEulerAngleY
    fun f(): Float? = leftEyeOpenProbability
    fun g(): Float? = rightEyeOpenProbability
}
