// Stand-in for the CameraX class of the same name (the phone's camera), fed from image files
// named by the system property `fenrorel.camera.frames`.
package androidx.camera.view

import android.content.Context
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.util.Rational
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.camera.core.Preview
import androidx.camera.core.ViewPort
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

/**
 * Shows the bound Preview's current frame in an ImageView. The stream state turns STREAMING when
 * the first frame is shown and IDLE when the camera stops.
 */
class PreviewView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    private val image = ImageView(context)
    private val main = Handler(Looper.getMainLooper())
    private val stream = MutableLiveData(StreamState.IDLE)

    var implementationMode = ImplementationMode.PERFORMANCE

    var scaleType = ScaleType.FILL_CENTER
        set(value) {
            field = value
            image.scaleType = when (value) {
                ScaleType.FIT_START -> ImageView.ScaleType.FIT_START
                ScaleType.FIT_CENTER -> ImageView.ScaleType.FIT_CENTER
                ScaleType.FIT_END -> ImageView.ScaleType.FIT_END
                else -> ImageView.ScaleType.CENTER_CROP
            }
        }

    val previewStreamState: LiveData<StreamState> get() = stream

    val surfaceProvider = Preview.SurfaceProvider { frame -> main.post { show(frame) } }

    /** Null until the view is laid out. */
    val viewPort: ViewPort?
        get() = if (width > 0 && height > 0) ViewPort(Rational(width, height), scaleType.name.startsWith("FILL")) else null

    init {
        addView(image, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        scaleType = ScaleType.FILL_CENTER
    }

    private fun show(frame: Bitmap?) {
        image.setImageBitmap(frame)
        val state = if (frame == null) StreamState.IDLE else StreamState.STREAMING
        if (stream.value != state) stream.value = state
    }

    enum class ImplementationMode { PERFORMANCE, COMPATIBLE }

    enum class ScaleType { FILL_START, FILL_CENTER, FILL_END, FIT_START, FIT_CENTER, FIT_END }

    enum class StreamState { IDLE, STREAMING }
}
