/*
 * Tests a sequence can name; TestCatalog offers only five.
 */
package app.face

enum class LivenessTest {
    IDLE,
    SMILE,
    EYE_BLINK,
    LOOK_TO_THE_LEFT,
    LOOK_TO_THE_RIGHT,
    LOOK_UP,
    LOOK_DOWN,
    FACE_MISMATCHED
}
