/*
 * Hosts the liveness check: each camera frame goes through onFrame to FaceDetectorProcessor, which
 * reports back through LivenessListener, and every callback is appended as one line of the status
 * view. The processor is made in onCreate, so no frame may arrive before it. onFinished puts the
 * captured image strings into the result under EXTRA_IMAGES and closes the screen.
 */
package app.face

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import app.R
import bd.gov.mof.pensionerverification.camera.GraphicOverlay

/**
 * The liveness screen: runs FaceDetectorProcessor on the camera's frames, shows each of its events
 * on a line of its own, and returns the captured images once all tests pass.
 */
class LivenessActivity : Activity(), LivenessListener {

    /**
     * Left public so that tests can reach the processor's state and its media player.
     */
    lateinit var processor: FaceDetectorProcessor
    private lateinit var graphicOverlay: GraphicOverlay
    private lateinit var status: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_liveness)
        graphicOverlay = findViewById<GraphicOverlay>(R.id.graphic_overlay)!!
        status = findViewById<TextView>(R.id.status)!!
        // The activity serves as both context and listener; the null options leave the processor
        // to its default detector options, which the options test expects to see logged.
        processor = FaceDetectorProcessor(this, this, null)
    }

    /** The camera calls this with each frame. */
    fun onFrame(frame: o9.a_2) {
        processor.processFrame(frame, graphicOverlay)
    }

    override fun onDestroy() {
        // Stops the playing prompt, then the detector; after this, later frames fail and are only
        // logged, as the destroy test checks.
        processor.stopPlayer()
        processor.stop()
        super.onDestroy()
    }

    private fun show(event: String) {
        status.append(event + "\n")
    }

    override fun onTestsChanged(tests: List<LivenessTest>) = show("Tests: " + tests.joinToString())

    override fun onTestIndexChanged(index: Int) = show("Test index: $index")

    override fun onTestStarted(test: LivenessTest) = show(test.name)

    override fun onPromptCompleted() = show("Prompt completed")

    override fun onFaceTracked() = show("Face tracked")

    override fun onFaceReset() = show("Face reset")

    override fun onEyeBlink() = show("Eye blink")

    override fun onLookLeft(passed: Boolean) = show("Look left: $passed")

    override fun onLookRight(passed: Boolean) = show("Look right: $passed")

    override fun onLookUp(passed: Boolean) = show("Look up: $passed")

    override fun onLookDown(passed: Boolean) = show("Look down: $passed")

    override fun onRestart() = show("Restart")

    override fun onTimeout() = show("Timeout")

    override fun onFinished(capturedImages: ArrayList<String>) {
        show("Finished")
        // A new ArrayList is built from the list, so the result holds its own copy.
        setResult(RESULT_OK, Intent().putStringArrayListExtra(EXTRA_IMAGES, ArrayList(capturedImages)))
        finish()
    }

    companion object {
        const val EXTRA_IMAGES = "images"
    }
}
