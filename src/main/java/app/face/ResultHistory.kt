package app.face

/**
 * The results of one test. FaceDetectorProcessor starts a new one for each test and records nothing
 * in it yet.
 */
class ResultHistory
