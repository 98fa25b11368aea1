package app.face

object TestCatalog {
    /**
     * The tests that FaceDetectorProcessor can evaluate. SMILE is left out: no branch checks it, so
     * a sequence holding it could never pass.
     */
    fun available(): List<LivenessTest> = listOf(
        LivenessTest.EYE_BLINK,
        LivenessTest.LOOK_TO_THE_LEFT,
        LivenessTest.LOOK_TO_THE_RIGHT,
        LivenessTest.LOOK_UP,
        LivenessTest.LOOK_DOWN
    )
}
