/*
 * Callbacks from FaceDetectorProcessor during a run: sequence and index changes, test starts, face
 * tracking and resets, blink and head-turn results, restart, timeout and the captured images.
 */
package app.face

/**
 * What FaceDetectorProcessor reports while the liveness tests run.
 */
interface LivenessListener {
    fun onTestsChanged(tests: List<LivenessTest>)
    fun onTestIndexChanged(index: Int)
    fun onTestStarted(test: LivenessTest)
    fun onPromptCompleted()
    fun onFaceTracked()
    fun onFaceReset()
    fun onEyeBlink()
    fun onLookLeft(passed: Boolean)
    fun onLookRight(passed: Boolean)
    fun onLookUp(passed: Boolean)
    fun onLookDown(passed: Boolean)
    fun onRestart()
    fun onTimeout()
    fun onFinished(capturedImages: ArrayList<String>)
}
