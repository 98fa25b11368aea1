/*
 * Names the raw audio resources played as spoken prompts; the tests compare these ids with what
 * MediaPlayer played, expecting get-ready first and then each test's prompt followed by its done
 * sound.
 */
package app.sound

import app.R

/**
 * The spoken prompts, as raw resources for MediaPlayer.
 */
object PromptSounds {
    const val getReady = R.raw.get_ready
    const val timeout = R.raw.timeout
    const val tooManyFaces = R.raw.too_many_faces
    const val faceChanged = R.raw.face_changed
    const val restart = R.raw.restart
    const val smile = R.raw.smile
    const val eyeBlink = R.raw.eye_blink
    const val lookLeft = R.raw.look_left
    const val lookRight = R.raw.look_right
    const val lookUp = R.raw.look_up
    const val lookDown = R.raw.look_down
    const val faceMismatched = R.raw.face_mismatched
    const val smileDone = R.raw.smile_done
    const val eyeBlinkDone = R.raw.eye_blink_done
    const val headMoveDone = R.raw.head_move_done
}
