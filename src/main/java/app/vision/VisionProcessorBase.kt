package app.vision

import android.content.Context
import bd.gov.mof.pensionerverification.camera.GraphicOverlay
import j8.i_2

/**
 * Runs the detector on each camera frame and hands what it finds, or its error, to the subclass.
 */
abstract class VisionProcessorBase(context: Context) {

    protected abstract fun detectInImage(image: o9.a_2): i_2

    protected abstract fun onSuccess(results: Any, graphicOverlay: GraphicOverlay)

    protected abstract fun onFailure(e: Exception)

    /** The frame entry: the camera calls it with each frame. */
    fun processFrame(image: o9.a_2, graphicOverlay: GraphicOverlay) {
        val task = detectInImage(image)
        val error = task.exception
        if (error != null) onFailure(error) else onSuccess(task.result!!, graphicOverlay)
    }

    open fun stop() {}
}
