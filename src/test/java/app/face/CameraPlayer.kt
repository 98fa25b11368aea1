package app.face

import android.media.Image
import android.media.MediaPlayer
import android.os.Looper
import android.widget.TextView
import app.R
import java.time.Duration
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer

/**
 * Does the host's part for LivenessActivity under Robolectric: gives the prompts a length, and
 * plays the camera, one frame every FRAME_MS, with a person in front of it.
 */
class CameraPlayer(val activity: LivenessActivity) {
    /** The prompts played so far, in order. */
    val prompts = mutableListOf<Int>()
    private var player: MediaPlayer? = null
    private var face = q9.a_2(1, 0f, 0f, OPEN, OPEN)
    private var shown: String? = null
    private var pitch = 0f

    init {
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(PROMPT_MS, 0) }
    }

    fun screen() = activity.findViewById<TextView>(R.id.status)!!.text.trimEnd().lines()

    fun sequence() = screen().last { it.startsWith("Tests: ") }.removePrefix("Tests: ").split(", ")

    fun started() = screen().lastOrNull { it in NAMES }

    /** Sends one frame that shows these faces, then lets FRAME_MS pass. */
    fun frame(vararg faces: q9.a_2, image: Image? = null) {
        activity.onFrame(o9.a_2(image, 640, 480, faces.toMutableList()))
        activity.processor.mediaPlayer?.takeIf { it !== player }?.let {
            player = it
            prompts += shadowOf(it).sourceResId
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(FRAME_MS))
    }

    /** Sends frames that show these faces until no prompt plays. */
    fun settle(vararg faces: q9.a_2) {
        do frame(*faces) while (player?.let { shadowOf(it).state } == ShadowMediaPlayer.State.STARTED)
    }

    /**
     * The person: does what the test on the screen asks, or the opposite when not willing, and
     * holds the head's pitch from one test to the next.
     */
    fun person(id: Int = 1, willing: Boolean = true): q9.a_2 {
        val test = started()
        if (test != shown) {
            shown = test
            pitch = face.c()
        }
        val sign = if (willing) 1f else -1f
        val yaw = when (test) {
            "LOOK_TO_THE_LEFT" -> 12f * sign
            "LOOK_TO_THE_RIGHT" -> -12f * sign
            "EYE_BLINK" -> if (willing) 0f else 12f
            else -> 0f
        }
        val angle = pitch + when (test) {
            "LOOK_UP" -> 10f * sign
            "LOOK_DOWN" -> -10f * sign
            else -> 0f
        }
        val eyes = if (test == "EYE_BLINK" && willing) 0.1f else OPEN
        face = q9.a_2(id, angle, yaw, eyes, eyes)
        return face
    }

    /** Plays a willing person until the screen finishes, handing on each new line of the screen. */
    fun pass(image: Image? = null, onLine: (String) -> Unit = {}) {
        var lines = 0
        repeat(MAX_FRAMES) {
            if (activity.isFinishing) return
            frame(person(), image = image)
            val screen = screen()
            screen.drop(lines).forEach(onLine)
            lines = screen.size
        }
    }

    companion object {
        const val PROMPT_MS = 500
        const val FRAME_MS = 100L
        const val OPEN = 0.9f
        private const val MAX_FRAMES = 500
        val NAMES = TestCatalog.available().map { it.name }
    }
}
