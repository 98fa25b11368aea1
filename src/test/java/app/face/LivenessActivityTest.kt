/*
 * Drives LivenessActivity under Robolectric through CameraPlayer, which sends frames carrying
 * chosen faces and moves the main looper on by FRAME_MS after each. Each test gets a fresh
 * activity and player from launch. Most tests first settle the prompts so that the processor waits
 * for a gesture. They then send particular frames and check the status lines, the prompts played,
 * the result intent or the processor's gesture checks. Sequences are random, so the tests read the
 * current sequence from the screen.
 */
package app.face

import android.app.Activity
import android.os.Looper
import android.os.Vibrator
import android.util.Base64
import android.util.Log
import app.sound.PromptSounds
import camera.CameraImage
import java.io.ByteArrayInputStream
import java.time.Duration
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowMediaPlayer

@RunWith(RobolectricTestRunner::class)
class LivenessActivityTest {
    private lateinit var controller: ActivityController<LivenessActivity>
    private lateinit var player: CameraPlayer

    @Before
    fun launch() {
        // setup() takes the activity through onCreate to resumed, so the processor exists before
        // any frame.
        controller = Robolectric.buildActivity(LivenessActivity::class.java).setup()
        player = CameraPlayer(controller.get())
    }

    private fun face(id: Int, x: Float = 0f, y: Float = 0f) = q9.a_2(id, x, y, CameraPlayer.OPEN, CameraPlayer.OPEN)

    private fun images(player: CameraPlayer) =
        shadowOf(player.activity).resultIntent.getStringArrayListExtra(LivenessActivity.EXTRA_IMAGES)!!

    /** Plays the get-ready prompt and the first test's prompt out, so the test waits for its gesture. */
    private fun waitForFirstGesture() {
        // Each settle returns once the current prompt has stopped, so two are needed: one for
        // get-ready and one for the first test's prompt.
        player.settle(face(1))
        player.settle(face(1))
    }

    @Test
    fun aWholeSequencePassedFinishesWithOk() {
        val tests = player.sequence()
        player.pass()

        // Every test of the sequence must have started once, in order, and no other.
        assertEquals(tests, player.screen().filter { it in CameraPlayer.NAMES })
        val prompt = mapOf(
            "EYE_BLINK" to PromptSounds.eyeBlink,
            "LOOK_TO_THE_LEFT" to PromptSounds.lookLeft,
            "LOOK_TO_THE_RIGHT" to PromptSounds.lookRight,
            "LOOK_UP" to PromptSounds.lookUp,
            "LOOK_DOWN" to PromptSounds.lookDown
        )
        val done = { test: String -> if (test == "EYE_BLINK") PromptSounds.eyeBlinkDone else PromptSounds.headMoveDone }
        // For a sequence EYE_BLINK, LOOK_UP, LOOK_DOWN this expects getReady, eyeBlink,
        // eyeBlinkDone, lookUp, headMoveDone, lookDown, headMoveDone.
        assertEquals(listOf(PromptSounds.getReady) + tests.flatMap { listOf(prompt[it], done(it)) }, player.prompts)
        assertTrue(player.activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(player.activity).resultCode)
        // No frame carries an Image, so nothing is captured, but the extra is still there as an
        // empty list.
        assertEquals(listOf<String>(), images(player))
    }

    @Test
    fun aBlinkCapturesTheNextTwoFramesAsRotatedJpegs() {
        val seen = mutableSetOf<Boolean>()
        var launch = player
        // The sequence is random, so the test relaunches up to 30 times until it has seen one run
        // with EYE_BLINK and one without.
        repeat(30) {
            if (seen.size == 2) return@repeat
            val blink = "EYE_BLINK" in launch.sequence()
            launch.pass(CameraImage(640, 480, 704, 80, 100, 160))

            val images = images(launch)
            assertEquals(if (blink) 2 else 0, images.size)
            for (image in images) {
                val jpeg = ImageIO.read(ByteArrayInputStream(Base64.decode(image, Base64.DEFAULT)))
                // The 640x480 frames come back 480 wide and 640 tall, turned a quarter turn.
                assertEquals(480 to 640, jpeg.width to jpeg.height)
            }
            seen += blink
            // The finished activity is replaced with a new one for the next round.
            launch = CameraPlayer(Robolectric.buildActivity(LivenessActivity::class.java).setup().get())
        }
        assertEquals(setOf(true, false), seen)
    }

    @Test
    fun aWrongGestureRestartsWithANewSequence() {
        waitForFirstGesture()
        val tests = player.sequence()
        // An unwilling person turns the wrong way, or turns the head 12 degrees for a blink, which
        // fails the test.
        player.frame(player.person(willing = false))
        player.frame(face(1))

        assertTrue("Restart" in player.screen())
        // A restart draws a new sequence; as the last test checks, a new one never starts with the
        // old first test, so the two differ.
        assertNotEquals(tests, player.sequence())
        assertEquals(PromptSounds.restart, player.prompts.last())
    }

    @Test
    fun noGestureForSixSecondsTimesOut() {
        waitForFirstGesture()
        val tests = player.sequence()
        // Moves the clock six seconds on with no frames, then sends one frame before the checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        player.frame(face(1))

        assertTrue("Timeout" in player.screen())
        assertNotEquals(tests, player.sequence())
        assertEquals(PromptSounds.timeout, player.prompts.last())
        // The timeout also vibrates for 200 ms.
        assertEquals(200, shadowOf(player.activity.getSystemService(Vibrator::class.java)).milliseconds)
    }

    @Test
    fun noFaceIsIgnoredAndTwoFacesOrAnotherFaceReset() {
        player.settle()
        val screen = player.screen()
        // With no face at all, the screen stays as it was.
        player.frame()
        assertEquals(screen, player.screen())

        player.settle(face(1))
        // Two faces in one frame reset tracking and play tooManyFaces.
        player.frame(face(1), face(2))
        assertTrue("Face reset" in player.screen())
        assertEquals(PromptSounds.tooManyFaces, player.prompts.last())

        player.settle(face(1))
        player.settle(face(1))
        // A tracking id other than the tracked face's plays faceChanged.
        player.frame(face(2))
        assertEquals(PromptSounds.faceChanged, player.prompts.last())
        val tests = player.sequence()
        player.settle(face(2))
        player.settle(face(2))
        // After settling, face 2 is tracked and the first test of the new sequence starts.
        assertEquals(listOf("Face tracked", tests[0]), player.screen().takeLast(2))
    }

    @Test
    fun destroyStopsThePromptAndTheDetector() {
        player.frame(face(1))
        controller.destroy()
        assertEquals(ShadowMediaPlayer.State.STOPPED, shadowOf(player.activity.processor.mediaPlayer).state)

        val screen = player.screen()
        // The stub detector, closed by destroy, gives a failed task, which is logged as an error
        // and leaves the screen unchanged.
        player.frame(face(1))
        assertEquals(screen, player.screen())
        assertTrue(ShadowLog.getLogsForTag("FaceDetectorProcessor").any {
            it.type == Log.ERROR && it.msg.startsWith("Face detection failed")
        })
    }

    @Test
    fun detectorOptionsAreTheDefaultsOrTheCallers() {
        val options = q9.e_2.a_2().a()
        FaceDetectorProcessor(player.activity, player.activity, options)

        val logged = ShadowLog.getLogsForTag("LogTagForTest").map { it.msg }
        // Two processors log their options: the activity's own, with null, gives the defaults
        // built with c(2) and b(), then this one gives the caller's.
        assertEquals(listOf(q9.e_2.a_2().c(2).b().a(), options).map { "Face detector options: $it" }, logged)
    }

    @Test
    fun gesturesAreMeasuredFromTheBaselineAtTheirEdges() {
        player.settle(face(1))
        // The assertions take this pitch of 5 as the baseline: looking up needs pitch at most -5,
        // looking down at least 15, a turn a yaw of at least 11 either way.
        player.frame(face(1, 5f))
        val processor = player.activity.processor
        val eyes = { left: Float?, right: Float? -> q9.a_2(1, 5f, 0f, left, right) }

        assertTrue(processor.isLookingUp(face(1, -5f, 0f)))
        assertFalse(processor.isLookingUp(face(1, -4.9f, 0f)))
        assertTrue(processor.isLookingDown(face(1, 15f, 0f)))
        assertFalse(processor.isLookingDown(face(1, 14.9f, 0f)))
        assertTrue(processor.isHeadTurnedLeft(face(1, 5f, 11f)))
        assertFalse(processor.isHeadTurnedLeft(face(1, 5f, 10.9f)))
        assertTrue(processor.isHeadTurnedRight(face(1, 5f, -11f)))
        assertFalse(processor.isHeadTurnedRight(face(1, 5f, -10.9f)))
        // A blink needs both eyes open at most 0.15; a missing probability never counts.
        assertTrue(processor.isEyeBlink(eyes(0.15f, 0.15f)))
        assertFalse(processor.isEyeBlink(eyes(0.15f, 0.16f)))
        assertFalse(processor.isEyeBlink(eyes(null, 0.1f)))
    }

    @Test
    fun eachNewSequenceHasThreeDistinctTestsAndAnotherFirstTest() {
        val sequences = mutableListOf(player.sequence())
        repeat(20) {
            // Each resetState draws a new sequence and shows it.
            player.activity.processor.resetState()
            sequences += player.sequence()
        }

        for ((previous, next) in sequences.zipWithNext()) {
            assertEquals(3, next.toSet().size)
            assertTrue(CameraPlayer.NAMES.containsAll(next))
            // Consecutive sequences never share their first test.
            assertNotEquals(previous[0], next[0])
        }
    }
}
