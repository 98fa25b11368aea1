/*
 * Runs a randomized liveness check over camera frames. Each frame first goes through
 * detectInImage, which may save a JPEG snapshot as Base64 before handing the frame to the
 * detector. The detector's results come back through onSuccess into onFacesDetected, a per-frame
 * state machine gated by the shared flags promptPlaying, failed, timedOut, ready and waiting, and
 * by a single tracked face. Audio prompts set the pace: a test's checks begin only after its
 * instruction prompt finishes, and a pass moves on only after the done prompt finishes. Progress,
 * results and resets go to the LivenessListener.
 */
package app.face

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.YuvImage
import android.media.Image
import android.media.MediaPlayer
import android.os.CountDownTimer
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.Base64
import android.util.Log

import app.face.LivenessTest.*
import app.sound.PromptSounds
import app.vision.VisionProcessorBase

import bd.gov.mof.pensionerverification.camera.GraphicOverlay

import j8.i_2

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer

import kotlin.random.Random

/**
 * When options is null, init builds a default options object; the constructor also picks the first
 * random test sequence and reports it to the listener.
 */
class FaceDetectorProcessor(
    context: Context,
    private val listener: LivenessListener,
    options: q9.e_2?
) : VisionProcessorBase(context) {


    /**
     * Receives every frame in detectInImage and is closed in stop().
     */
    private val detector: q9.d_2

    private val context: Context

    /**
     * Holds the h() value of the face locked onto while exactly one face was visible; null means
     * no face is locked yet.
     */
    private var trackedFaceId: Int? = null



    // Define the test flow here
    private var currentTest: LivenessTest? = null
    private  var testSequence: List<LivenessTest> = emptyList()
    /**
     * Starts at -1 so the first nextTest call lands on index 0; resetState puts it back to -1.
     */
    private var testIndex: Int = -1
    /**
     * Filled with Base64 JPEG strings by detectInImage and handed to onFinished once the sequence
     * ends; resetState empties it.
     */
    var capturedImages: ArrayList<String> = ArrayList()
    /**
     * Counts the frames still to be captured; a passed blink sets it to 2, so the next two frames
     * that carry an image are saved.
     */
    private var captureCount = 0
    /**
     * Keeps a second capture from starting while one is already being encoded.
     */
    private var capturing = false
    var mediaPlayer: MediaPlayer? = null
    /**
     * Becomes true only after the get-ready prompt has finished, and it is never cleared
     * afterwards.
     */
    private var ready = false
    /**
     * While true, onFacesDetected ignores frames, so no test is judged while audio is playing.
     */
    private var promptPlaying = false
    /**
     * True once a test's instruction prompt has finished; until then, startTestIfNotWaiting plays
     * that prompt and the frame is not judged.
     */
    private var waiting = false
    /**
     * Set by the timer's onFinish and acted on by the next frame that reaches onFacesDetected.
     */
    private var timedOut: Boolean = false
    private var resultHistory = ResultHistory()
    /**
     * The c() value saved when a test starts; the up and down checks measure against it rather
     * than against zero.
     */
    private var baselineAngle = 0.0f
    private var currentAngle = 0.0f
    /**
     * Set when the face moves the wrong way during a test; the next frame then runs restartTest.
     */
    private var failed = false

    /**
     * Gives the user six seconds per test; it is started when the instruction prompt ends and
     * cancelled by advanceToNextTest and resetState.
     */
    var timeoutTimer = object : CountDownTimer(6000, 1000) {
        override fun onTick(millisUntilFinished: Long) {}

        override fun onFinish() {
            setTimedOut(true)
        }
    }


    init {
        this.context = context // Store the context for later use

        val faceDetectorOptions = options
            ?: q9.e_2.a_2()
                .c(2)
                .b()
                .a()
        detector = q9.c_2.a(faceDetectorOptions)
        testSequence = pickRandomTests()

        Log.v(
            "LogTagForTest",
            "Face detector options: $faceDetectorOptions"
        )
        listener.onTestsChanged(testSequence)
    }

    /**
     * Moves to the next test in the sequence. Once the index passes the last test, it reports the
     * captured images and returns IDLE. Each new test gets a fresh ResultHistory.
     */
    fun nextTest(): LivenessTest {
        testIndex++


        if(testIndex < 0 || testIndex > testSequence.size-1){
            listener.onFinished(capturedImages)
            return LivenessTest.IDLE
        }
        resultHistory = ResultHistory()
        return testSequence[testIndex]
    }


    /**
     * Snapshot capture happens before detection, so the frame is still sent to the detector even
     * while captures are pending.
     */
    override fun detectInImage(image: o9.a_2): i_2 {
        if(captureCount > 0 && image.h() != null && !capturing) {
            capturing = true
            val mediaImage = image.h()
            // YuvImage accepts only NV21 or YUY2, so the three YUV_420_888 planes are first packed
            // into one NV21 buffer.
            val nv21Buffer = yuv420ToNv21(mediaImage!!)
            val nv21Bytes = ByteArray(nv21Buffer.remaining())
            nv21Buffer.get(nv21Bytes)

            val yuvImage = YuvImage(
                nv21Bytes,
                ImageFormat.NV21,
                image.k(),
                image.g(),
                null
            )

            val out = ByteArrayOutputStream()
            yuvImage.compressToJpeg(
                Rect(
                    0,
                    0,
                    image.k(),
                    image.g()
                ), 50, out
            )
            val imageBytes = out.toByteArray()
            val bitmap = BitmapFactory.decodeByteArray(
                imageBytes,
                0,
                imageBytes.size
            )


            // Turns the decoded frame by 270 degrees. It is then compressed again at quality 100,
            // on top of the quality-50 JPEG it was decoded from.
            val rotatedBitmap = rotateBitmap(bitmap, 270f)
            val rotatedOut = ByteArrayOutputStream()
            rotatedBitmap!!.compress(
                Bitmap.CompressFormat.JPEG,
                100,
                rotatedOut
            )
            val rotatedImageBytes = rotatedOut.toByteArray()
            val base64Image =
                Base64.encodeToString(rotatedImageBytes, Base64.DEFAULT)

            // Add the Base64 string to the list
            capturedImages.add(base64Image)
            captureCount--
            capturing = false
        }
        return detector.m(image)
    }

    /**
     * Packs the crop area of a YUV_420_888 image into NV21 layout: the full Y plane, then V and U
     * bytes interleaved. YUV_420_888 is 12 bits per pixel, so a 640x480 crop needs 640*480*12/8 =
     * 460800 bytes: 307200 for Y and 153600 for VU.
     */
    private fun yuv420ToNv21(image: Image): ByteBuffer {
        val crop = image.cropRect
        val width = crop.width()
        val height = crop.height()
        val planes = image.planes
        val rowData = ByteArray(planes[0].rowStride)
        val output =
            ByteBuffer.allocate(width * height * ImageFormat.getBitsPerPixel(ImageFormat.YUV_420_888) / 8)
        var channelOffset = 0
        var outputStride = 0

        // Loop through each plane of the YUV_420_888 image
        for (planeIndex in 0..2) {
            when (planeIndex) {
                0 -> {
                    channelOffset = 0
                    outputStride = 1
                }
                1 -> {
                    // The U plane writes to the odd slots after Y and the V plane (case 2) to the
                    // even slots, so V comes first in each pair, as NV21 requires.
                    channelOffset = width * height + 1
                    outputStride = 2
                }
                2 -> {
                    channelOffset = width * height
                    outputStride = 2
                }
            }

            val buffer = planes[planeIndex].buffer
            val rowStride = planes[planeIndex].rowStride
            val pixelStride = planes[planeIndex].pixelStride
            // The chroma planes are subsampled by two in both directions, so their widths, heights
            // and crop offsets are halved.
            val shift = if (planeIndex == 0) 0 else 1
            val widthShifted = width shr shift
            val heightShifted = height shr shift
            buffer.position(rowStride * (crop.top shr shift) + pixelStride * (crop.left shr shift))

            // Copy pixels, one row at a time
            for (row in 0 until heightShifted) {
                val length: Int
                // A Y plane with pixel stride 1 can be copied a whole row at a time. Any other
                // plane is copied byte by byte, taking every pixelStride-th byte and writing every
                // outputStride-th slot.
                if (pixelStride == 1 && outputStride == 1) {
                    length = widthShifted
                    buffer.get(output.array(), channelOffset, length)
                    channelOffset += length
                } else {
                    // Reads only up to the last needed byte of the row, so the final row never
                    // reads past the end of the plane buffer.
                    length = (widthShifted - 1) * pixelStride + 1
                    buffer.get(rowData, 0, length)
                    for (col in 0 until widthShifted) {
                        output.array()[channelOffset] = rowData[col * pixelStride]
                        channelOffset += outputStride
                    }
                }
                // Skips the row padding, but not after the last row, since the buffer may end
                // there.
                if (row < heightShifted - 1) {
                    buffer.position(buffer.position() + rowStride - length)
                }
            }
        }
        return output
    }

    fun rotateBitmap(source: Bitmap, angle: Float): Bitmap? {
        val matrix = Matrix()
        matrix.postRotate(angle)
        return Bitmap.createBitmap(
            source, 0, 0, source.width, source.height, matrix, true
        )
    }


    override fun onFailure(e: Exception) {
        Log.e(TAG, "Face detection failed $e")
    }

    public override fun onSuccess(results: Any, graphicOverlay: GraphicOverlay) {
        // Treats the detector's result as a list of faces.
        onFacesDetected(results as MutableList<q9.a_2>, graphicOverlay)
    }

    override fun stop() {
        super.stop()
        detector.close()
    }

    fun onFacesDetected(
        faces: MutableList<q9.a_2>,
        graphicOverlay: GraphicOverlay
    ) {
        // The order of checks matters. A running prompt blocks everything; a pending failure or
        // timeout is handled before readiness; tracking and face-count checks come before any test
        // is judged.
        if (promptPlaying) return
        if(failed) {
            restartTest()
            return
        }
        // A timeout discards the whole run: resetState picks new tests and advanceToNextTest
        // starts the first one.
        if(timedOut) {
            listener.onTimeout()
            vibrate()
            resetState()
            advanceToNextTest()
            playPrompt(PromptSounds.timeout, object : OnCompletedListener {
                override fun run() {
                    listener.onPromptCompleted()
                }
            })
            return
        }
        if (!ready) {
            playPrompt(PromptSounds.getReady, object : OnCompletedListener {
                override fun run() {
                    ready = true
                }
            })
            return
        }
        if(faces.isEmpty()) return
        // A face is locked only while exactly one face is visible and its h() is not null. Locking
        // starts the first test and uses that face's c() as the baseline.
        if (trackedFaceId == null) {
            if (faces.size > 1) return
            for (face in faces) {
                if (trackedFaceId == null && face.h() != null) {
                    trackedFaceId = face.h()
                    listener.onFaceTracked()
                    currentAngle = face.c()
                    advanceToNextTest()
                }
            }
        }
        // More than one face unlocks tracking and restarts with a new sequence. The callback is
        // empty, so the next frame after the prompt begins tracking again.
        if (faces.size > 1) {
            listener.onFaceReset()
            trackedFaceId = null
            resetState()
            playPrompt(PromptSounds.tooManyFaces, TooManyFacesCallback())
            return
        }
        var i = 0

        // A face whose h() differs from the locked value counts as a different person and resets
        // the run. Faces with a null h() are skipped.
        while (i < faces.size && trackedFaceId != null) {
            val face = faces[i]

            if(face.h() == null) {
                i++
                continue
            }

            if(trackedFaceId != face.h()){
                listener.onFaceReset()
                trackedFaceId = null
                resetState()
                playPrompt(PromptSounds.faceChanged, FaceMismatchCallback())
                return
            }
            i++
        }

        // All checks read faces[0]. By this point the list holds exactly one face, so each loop
        // below runs only once.
        val eyesClosed = isEyeBlink(faces[0])
        val headTurnedLeft = isHeadTurnedLeft(faces[0])
        val headTurnedRight = isHeadTurnedRight(faces[0])
        val headLookingDown = isLookingDown(faces[0])
        val headLookingUp = isLookingUp(faces[0])
        currentAngle = faces[0].c()
        if (currentTest == EYE_BLINK) {
            // The first frame of each test only plays its instruction and returns. Judging begins
            // after the prompt ends and waiting is set.
            if(startTestIfNotWaiting()) return
            for(face in faces){
                // For a blink, any turn past the yaw threshold fails the test, and the blink check
                // is skipped for that frame.
                if(headTurnedLeft || headTurnedRight) {
                    failed = true
                    break
                }
                if(eyesClosed){
                    listener.onTestIndexChanged(testIndex)
                    listener.onEyeBlink()
                    // Two frames are captured after each blink, so every blink test adds two
                    // images to capturedImages.
                    captureCount = 2
                    vibrate()
                    playDonePrompt(currentTest!!, object : OnCompletedListener {
                        override fun run() {
                            listener.onPromptCompleted()
                            advanceToNextTest()
                        }
                    })
                    break
                }
            }
        }
        else if(currentTest == LOOK_TO_THE_LEFT){
            if(startTestIfNotWaiting()) return
            for(face in faces){
                if(headTurnedRight) {
                    failed = true
                    break
                }
                if(headTurnedLeft){
                    listener.onTestIndexChanged(testIndex)
                    listener.onLookLeft(true)
                    vibrate()
                    playDonePrompt(currentTest!!, object : OnCompletedListener {
                        override fun run() {
                            listener.onPromptCompleted()
                            advanceToNextTest()
                        }
                    })
                    break
                }
            }
        }
        else if(currentTest == LOOK_TO_THE_RIGHT){
            if(startTestIfNotWaiting()) return
            // Turning the other way fails the test; this branch returns at once, without the
            // single-pass loop the other tests use.
            if(headTurnedLeft) {
                failed = true
                return
            }
            if(headTurnedRight){
                listener.onTestIndexChanged(testIndex)
                listener.onLookRight(true)
                vibrate()
                playDonePrompt(currentTest!!, object : OnCompletedListener {
                    override fun run() {
                        listener.onPromptCompleted()
                        advanceToNextTest()
                    }
                })
            }
        }
        else if(currentTest == LOOK_UP){
            if(startTestIfNotWaiting()) return
            for(face in faces){
                if(headLookingUp) {
                    failed = true
                    break
                }
                if(headLookingDown){
                    listener.onTestIndexChanged(testIndex)
                    listener.onLookUp(true)
                    vibrate()
                    playDonePrompt(currentTest!!, object : OnCompletedListener {
                        override fun run() {
                            listener.onPromptCompleted()
                            advanceToNextTest()
                        }
                    })
                    break
                }
            }
        }
        else if(currentTest == LOOK_DOWN){
            if(startTestIfNotWaiting()) return
            for(face in faces){
                if(headLookingDown) {
                    failed = true
                    break
                }
                if(headLookingUp){
                    listener.onTestIndexChanged(testIndex)
                    listener.onLookDown(true)
                    vibrate()
                    playDonePrompt(currentTest!!, object : OnCompletedListener {
                        override fun run() {
                            listener.onPromptCompleted()
                            advanceToNextTest()
                        }
                    })
                    break
                }
            }
        }
    }


    /**
     * Reports the restart, starts a new random sequence from its first test, and plays the restart
     * prompt. resetState also clears failed, so the restart runs only once.
     */
    fun restartTest(){
        listener.onRestart()
        vibrate()
        resetState()
        advanceToNextTest()
        playPrompt(PromptSounds.restart, object : OnCompletedListener {
            override fun run() {
                listener.onPromptCompleted()
            }
        })
    }

    /**
     * Returns true when it has just started the instruction prompt, meaning the caller should stop
     * judging this frame. The timeout begins only when the prompt ends.
     */
    fun startTestIfNotWaiting(): Boolean{
        if(!waiting) {
            playTestPrompt(
                currentTest!!,
                object : OnCompletedListener {
                    override fun run() {
                        waiting = true
                        timeoutTimer.start()
                    }
                })
            listener.onTestStarted(currentTest!!)
            return true
        }
        return false
    }


    /**
     * Each call releases and replaces mediaPlayer. The callback runs only when playback completes.
     */
    fun playPrompt(promptId: Int, callback: OnCompletedListener){
        promptPlaying = true
        mediaPlayer?.release()
        mediaPlayer = MediaPlayer.create(context, promptId)
        mediaPlayer?.setOnCompletionListener{ _ ->
            promptPlaying = false
            callback.run()
        }
        mediaPlayer?.start()
    }

    /**
     * Tests with no matching case play nothing. In that case the callback never runs, so waiting
     * stays false for that test.
     */
    fun playTestPrompt(test: LivenessTest, onCompleted: OnCompletedListener){
        when (test) {
            SMILE -> playPrompt(PromptSounds.smile, onCompleted)
            EYE_BLINK -> playPrompt(PromptSounds.eyeBlink, onCompleted)
            LOOK_TO_THE_LEFT -> playPrompt(PromptSounds.lookLeft, onCompleted)
            LOOK_TO_THE_RIGHT -> playPrompt(PromptSounds.lookRight, onCompleted)
            LOOK_UP -> playPrompt(PromptSounds.lookUp, onCompleted)
            LOOK_DOWN -> playPrompt(PromptSounds.lookDown, onCompleted)
            FACE_MISMATCHED -> playPrompt(PromptSounds.faceMismatched, onCompleted)
            else -> {}
        }
    }

    /**
     * All four head movements share one done prompt. Tests with no prompt never fire the callback,
     * so the sequence does not advance from them.
     */
    fun playDonePrompt(test: LivenessTest, onCompleted: OnCompletedListener){
        when (test) {
            SMILE -> playPrompt(PromptSounds.smileDone, onCompleted)
            EYE_BLINK -> playPrompt(PromptSounds.eyeBlinkDone, onCompleted)
            LOOK_TO_THE_LEFT, LOOK_TO_THE_RIGHT, LOOK_UP, LOOK_DOWN -> playPrompt(PromptSounds.headMoveDone, onCompleted)
            else -> {}
        }
    }

    /**
     * Both f() and g() must be non-null and at most 0.15. A value of 0.2 on either side means no
     * blink.
     */
    fun isEyeBlink(face: q9.a_2): Boolean{
        return (
                (face.f() != null && face.g() != null)
                        && face.f()!! <= 0.15f && face.g()!! <= 0.15f
                )
    }


    /**
     * Compares against the baseline saved at the start of the test. With a baseline of 2, a c() of
     * -9 gives 11, which is at least 10, so this returns true.
     */
    fun isLookingUp(face: q9.a_2): Boolean {
        return (baselineAngle - face.c() >= 10.0f)
    }

    /**
     * The sign of d() decides the side: 11 or more counts as left, -11 or less as right, and
     * anything in between counts as neither.
     */
    fun isHeadTurnedLeft(face: q9.a_2): Boolean {
        return (face.d() >= 11)
    }
    fun isHeadTurnedRight(face: q9.a_2): Boolean{
        return (face.d() <= -11)
    }

    fun isLookingDown(face: q9.a_2): Boolean {
        return (face.c() - baselineAngle >=  10.0f)
    }


    /**
     * Clears the timeout state and saves the current c() as the baseline for the next test's up
     * and down checks.
     */
    fun advanceToNextTest(){
        currentTest = nextTest()
        timeoutTimer.cancel()
        timedOut = false
        waiting = false
        baselineAngle = currentAngle
    }

    /**
     * Leaves trackedFaceId untouched; callers that need a new face clear it themselves. Reporting
     * index -1 tells the listener that no test has been passed yet.
     */
    fun resetState(){
        testIndex = -1
        timedOut = false
        timeoutTimer.cancel()
        capturedImages.clear()
        waiting = false
        failed = false
        testSequence = pickRandomTests()
        listener.onTestsChanged(testSequence)
        listener.onTestIndexChanged(testIndex)
    }

    fun setTimedOut(timedOut: Boolean){
        this.timedOut = timedOut
    }



    /**
     * Draws three distinct tests from TestCatalog, so the catalog must hold at least three
     * distinct tests or the loop never ends. It draws again whenever the result equals the
     * previous sequence or starts with the same test.
     */
    fun pickRandomTests(): List<LivenessTest>{
        val sequence = mutableListOf<LivenessTest>()
        val random = Random(System.currentTimeMillis())

        while(sequence.count() != 3) {
            val randomIndex = random.nextInt(0, TestCatalog.available().count())
            if (!sequence.contains(TestCatalog.available()[randomIndex])) {
                sequence.add(TestCatalog.available()[randomIndex])
            }
        }

        val shuffledSequence = sequence.asSequence()
            .shuffled(random)
            .take(3)
            .toList()

        // Ensure there isn't a repetitive sequence
        if(shuffledSequence == testSequence || (testSequence.count() == 3 && (shuffledSequence[0] == testSequence[0]))){
            return pickRandomTests()
        }
        return shuffledSequence
    }


    fun stopPlayer(){
        mediaPlayer?.stop()
    }


    // Instance method to vibrate the phone
    fun vibrate() {
        // Vibrates for 200 ms, using VibrationEffect on API 26 and above and the older call below
        // that.
        val vibrator =
            context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            vibrator.vibrate(
                VibrationEffect.createOneShot(
                    200,
                    VibrationEffect.DEFAULT_AMPLITUDE
                )
            )
        } else {
            vibrator.vibrate(200)
        }
    }


    interface OnCompletedListener {
        fun run()
    }

    /**
     * Has no body, so after the face-changed prompt, detection simply resumes and the next single
     * face is tracked.
     */
    class FaceMismatchCallback : OnCompletedListener{
        override fun run() {
        }
    }

    class TooManyFacesCallback : OnCompletedListener{
        override fun run() {
        }
    }

    companion object {
        private const val TAG = "FaceDetectorProcessor"

    }
}
