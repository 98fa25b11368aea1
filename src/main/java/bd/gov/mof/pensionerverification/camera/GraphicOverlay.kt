package bd.gov.mof.pensionerverification.camera

import android.content.Context
import android.util.AttributeSet
import android.view.View

/**
 * The view laid over the camera preview, handed to the processor with each frame.
 */
class GraphicOverlay(context: Context, attrs: AttributeSet?) : View(context, attrs)
