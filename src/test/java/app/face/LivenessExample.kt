package app.face

import camera.CameraImage
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The start, not a test: launches LivenessActivity under Robolectric, plays the camera and a
 * person who does what the screen asks, prints each new line of the screen, then the result.
 * Run it with: mvn -q test -Dtest=LivenessExample
 */
@RunWith(RobolectricTestRunner::class)
class LivenessExample {
    @Test
    fun run() {
        val player = CameraPlayer(Robolectric.buildActivity(LivenessActivity::class.java).setup().get())
        player.pass(CameraImage(640, 480, 704, 80, 100, 160), ::println)
        val result = shadowOf(player.activity)
        val images = result.resultIntent?.getStringArrayListExtra(LivenessActivity.EXTRA_IMAGES)
        println("Result code: ${result.resultCode}; images: ${images?.size}")
    }
}
