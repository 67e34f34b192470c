/*
 * Lets the user pan an image with one finger and pinch-zoom it with two, by driving the
 * ImageView's matrix directly. onTouch switches the view to matrix scaling, decides between drag
 * and zoom from the pointer events, and rebuilds currentMatrix from savedMatrix on each move so
 * that movements do not build up. After every event the matrix values are copied into
 * currentMatrixValues, which the translate and zoom getters read. A single OnMatrixChangedListener
 * is told about each change, and resetZoom returns the view to the identity matrix.
 */
package edu.welvario.bilesa.ui.views

import android.content.Context
import android.graphics.Matrix
import android.graphics.PointF
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatImageView
import kotlin.math.sqrt

class ZoomableImageView @JvmOverloads
constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : AppCompatImageView(context, attrs, defStyleAttr),  View.OnTouchListener {

    enum class Mode {
        NONE, DRAG, ZOOM
    }

    // currentMatrix is the matrix shown on screen; savedMatrix is a snapshot taken when a gesture
    // starts, and each move is applied relative to that snapshot.
    private var currentMatrix = Matrix()
    private var savedMatrix = Matrix()
    // Cached 3x3 matrix values in Matrix index order, starting as identity; the getters read this
    // cache rather than the live matrix.
    private val currentMatrixValues = floatArrayOf(1f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 1f)
    private var listener: OnMatrixChangedListener? = null
    private var mode: Mode = Mode.NONE

    // start is the first finger's down position, mid is the midpoint between two fingers, and
    // oldDist is their distance when the second finger touched down.
    var start: PointF = PointF()
    var mid: PointF = PointF()
    var oldDist: Float = 1.0F

    init {
        imageMatrix.getValues(currentMatrixValues)
        setOnTouchListener(this)
    }

    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        if (event == null) {
            return true
        }

        // set scale type
        this.scaleType = ImageView.ScaleType.MATRIX

        // handling events
        when (event.action.and(MotionEvent.ACTION_MASK)) {
            MotionEvent.ACTION_DOWN -> {
                // Starts from the view's current imageMatrix, so the first gesture continues from
                // however the image was already laid out.
                currentMatrix.set(imageMatrix)
                savedMatrix.set(currentMatrix)
                start.set(event.x, event.y)
                mode = Mode.DRAG
            }
            MotionEvent.ACTION_POINTER_DOWN -> {
                oldDist = spacing(event)
                // Fingers closer than 5 pixels do not start a zoom, which also keeps later scale
                // ratios from dividing by a near-zero distance.
                if (oldDist > 5f) {
                    savedMatrix.set(currentMatrix)
                    midPoint(mid, event)
                    mode = Mode.ZOOM
                }
            }
            MotionEvent.ACTION_UP -> {
                mode = Mode.NONE
            }
            MotionEvent.ACTION_POINTER_UP -> {
               // Lifting one of two fingers ends the gesture; the finger left on screen does not
               // pan until a new ACTION_DOWN arrives.
               mode = Mode.NONE
            }
            MotionEvent.ACTION_MOVE -> {
                if (mode == Mode.DRAG) {
                    // The translation is the total offset from start, applied to the snapshot:
                    // starting at (100,100) and moving to (130,90) gives a shift of (30,-10) from
                    // the saved matrix.
                    currentMatrix.set(savedMatrix)
                    val dx = event.x - start.x
                    val dy = event.y - start.y
                    currentMatrix.postTranslate(dx, dy)
                } else if (mode == Mode.ZOOM) {
                    val newDist = spacing(event)
                    if (newDist > 5f) {
                        currentMatrix.set(savedMatrix)
                        // Scale is the current spacing over the starting spacing, applied around
                        // the starting midpoint: spacing that grows from 100 to 150 gives 1.5x.
                        val scale = newDist / oldDist
                        currentMatrix.postScale(scale, scale, mid.x, mid.y)
                    }
                }
            }
        }

        // update values
        currentMatrix.getValues(currentMatrixValues)

        // update displayed image
        imageMatrix = currentMatrix

        listener?.OnMatrixChanged()

        // Every event is consumed, including null events, so this view receives the whole gesture.
        return true
    }

    fun resetZoom() {
        // Fresh identity matrices drop all pan and zoom, and the cache and listener are updated
        // the same way onTouch updates them.
        currentMatrix = Matrix()
        savedMatrix = Matrix()
        imageMatrix = currentMatrix
        currentMatrix.getValues(currentMatrixValues)
        listener?.OnMatrixChanged()
    }

    val translateX: Float
        get() {
            return currentMatrixValues[Matrix.MTRANS_X]
        }

    val translateY: Float
        get() {
            return currentMatrixValues[Matrix.MTRANS_Y]
        }

    val zoomX: Float
        get() {
            return currentMatrixValues[Matrix.MSCALE_X]
        }

    private fun getZoomY(): Float {
        return currentMatrixValues[Matrix.MSCALE_Y]
    }

    // Only one listener is kept; each call replaces the previous one.
    fun addListener(listener: OnMatrixChangedListener) {
        this.listener = listener
    }

    override fun setImageDrawable(drawable: Drawable?) {
        // disable bilinear filtering of the drawable
        drawable?.isFilterBitmap = false
        super.setImageDrawable(drawable)
    }

    // Uses pointers 0 and 1 only, so callers must make sure at least two pointers are down.
    private fun spacing(event: MotionEvent): Float {
        val x = event.getX(0) - event.getX(1)
        val y = event.getY(0) - event.getY(1)
        return sqrt(x * x + y * y)
    }

    private fun midPoint(point: PointF, event: MotionEvent) {
        val x = event.getX(0) + event.getX(1)
        val y = event.getY(0) + event.getY(1)
        point.set(x/2, y/2)
    }

    interface OnMatrixChangedListener {
        fun OnMatrixChanged()
    }
}
