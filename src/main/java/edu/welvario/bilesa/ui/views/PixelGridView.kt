/*
 * Shows a zoomed window onto a filtered image as a grid of square PixelView cells, each holding
 * one image pixel's value. The owner calls updateValues with a start point given as fractions of
 * the image size and a column count. When that count changes, updateGridSize rebuilds the grid
 * from a growing pool of views; updateGridValues then refills every cell from the image's pixels.
 * Touches are forwarded to the EventDispatcher, and a long press on one cell marks its pixel as
 * selectedPixel and highlights it.
 */
package edu.welvario.bilesa.ui.views

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.GridLayout
import androidx.core.math.MathUtils
import edu.welvario.bilesa.R
import edu.welvario.bilesa.components.events.EventDispatcher
import edu.welvario.bilesa.components.image.FilterImage
import edu.welvario.bilesa.helper.Helper
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min

/**
 * A grid which displays the current filtered values of some pixels.
 * The pixels are represented by PixelViews, which are arranged inside the grid.
 */
class PixelGridView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : GridLayout(context, attrs, defStyleAttr),
    View.OnTouchListener {
    /**
     * Latest copy of a touch event, read by runnable when the long-press delay ends to find the
     * cell under the finger at that moment.
     */
    private lateinit var _event: MotionEvent
    /**
     * Pool of cells that only grows; the first columnCount times rowCount of them are attached to
     * the grid.
     */
    private val pixelViews = ArrayList<PixelView>()
    private val minPixelSize = 50
    /**
     * Image pixel index of the long-pressed cell, or -1 when none is selected; cells whose
     * position equals it are highlighted.
     */
    var selectedPixel = -1
        private set
    /**
     * Image pixel index of the cell under the finger at ACTION_DOWN, or -1 when the touch missed
     * the grid.
     */
    private var touchedPixel = -1

    // Default value is invalid
    private var startXPos = -1
    private var startYPos = -1

    /**
     * Fires after the long-press timeout and selects the pixel only if the finger is still on the
     * cell where it went down.
     */
    private val runnable = object : Runnable {
        override fun run() {
            val pixelView = getPixelViewAtPosition(_event.x, _event.y)
            if (pixelView != null && pixelView.position == touchedPixel) {
                selectedPixel = pixelView.position
                updateHighlighted()
            }
        }
    }

    private val maxContentWidth: Float

    init {
        // How many cells of minPixelSize fit across the display, e.g. 1080 / 50 = 21.6.
        maxContentWidth = Helper.displaySize(context).x.toFloat() / minPixelSize
        // Starts with at least 10 columns; a larger columnCount from the layout attributes is
        // kept.
        updateGridSize(10.coerceAtLeast(columnCount))
        setOnTouchListener(this)
    }

    private fun setPixelValue(x: Int, y: Int, position: Int, filterImage: FilterImage) {
        val pixelView = pixelViews[getIndex(x, y)]
        // An out-of-image cell (position -1) shows the value at index 0 while its stored position
        // stays -1.
        val pixels = filterImage.getPixels()!!
        val maxPixelCount = pixels.size - 1
        pixelView.setPixelValue(pixels[MathUtils.clamp(position, 0, maxPixelCount)])
        pixelViews[getIndex(x, y)].position = position

        // Adjust highlighting
        pixelView.setHighlighted(position == selectedPixel)
    }

    private fun getIndex(x: Int, y: Int): Int {
        // Clamp values
        val xPos = max(0, min(x, columnCount))
        val yPos = max(0, min(y, rowCount))
        return columnCount * yPos + xPos
    }

    /**
     * Updates the grid according to the arguments. contentWidth is the amount of pixels which
     * are fit inside the grid.
     */
    fun updateValues(startX: Float, startY: Float, contentWidth: Int, filterImage: FilterImage) {
        // Both updates run, because or evaluates both operands; a change in grid size or start
        // point means the cells now show different pixels.
        var somethingChanged = updateGridSize(contentWidth)
        somethingChanged = updateGridValues(startX, startY, filterImage, somethingChanged) or somethingChanged

        if (somethingChanged) {
            // Clearing touchedPixel means a pending long press no longer matches the image pixel
            // it started on.
            touchedPixel = -1
        }
    }

    private fun updateGridValues(
        startX: Float,
        startY: Float,
        filterImage: FilterImage,
        gridSizeChanged: Boolean
    ): Boolean {
        // The start is a fraction of the unfiltered image size, e.g. 0.25 of a 400-pixel width is
        // column 100.
        val newStartXPos = (startX * filterImage.imageWithoutFilter.width).toInt()
        val newStartYPos = (startY * filterImage.imageWithoutFilter.height).toInt()
        // Only a change of start point is reported here; updateValues combines it with the grid
        // size result.
        val startChanged = newStartXPos != startXPos || newStartYPos != startYPos

        startXPos = newStartXPos
        startYPos = newStartYPos

        for (y in 0 until rowCount) {
            val yPos = startYPos + y
            for (x in 0 until columnCount) {
                val xPos = startXPos + x
                if (Helper.isXInRange(
                        xPos,
                        filterImage
                    ) && Helper.isYInRange(yPos, filterImage)
                ) {
                    // Row-major index into getPixels(), based on the image width.
                    val pos = yPos * filterImage.imageWithoutFilter.width + xPos
                    setPixelValue(x, y, pos, filterImage)
                } else {
                    // Cells past the image edge get position -1.
                    setPixelValue(x, y, -1, filterImage)
                }
            }
        }
        return startChanged
    }

    private fun updateGridSize(cellCountX: Int): Boolean {
        // With the same column count, the existing cells are kept.
        if (cellCountX == columnCount) {
            return false
        }
        val displaySize = Helper.displaySize(context)
        // Cells are square, e.g. a 1080 by 1920 display with 10 columns gives 108-pixel cells and
        // ceil(17.8) = 18 rows, rounded up so the full height is covered.
        val pixelViewSize = displaySize.x / cellCountX
        // Cells smaller than minPixelSize are refused and the grid keeps its old size, e.g. 30
        // columns on 1080 pixels would give 36.
        if (pixelViewSize < minPixelSize) {
            return false
        }
        val cellCountY = ceil((displaySize.y.toFloat() / pixelViewSize).toDouble()).toInt()
        // Views are detached before the new counts are set, then the needed views are added back
        // in order.
        updateGridDimensions(cellCountX, cellCountY)
        createMissingPixelViews(cellCountX * cellCountY)
        addPixelViews(cellCountX, cellCountY, pixelViewSize)
        return true
    }

    private fun updateHighlighted() {
        for (pixelView in pixelViews) {
            pixelView.setHighlighted(pixelView.position == selectedPixel)
        }
    }

    private fun updateGridDimensions(pixelColumnCount: Int, pixelRowCount: Int) {
        removeAllViews()
        columnCount = pixelColumnCount
        rowCount = pixelRowCount
    }

    private fun createMissingPixelViews(size: Int) {
        // Existing views are reused and only the shortfall is created; none are removed when the
        // grid shrinks.
        for (i in pixelViews.size until size) {
            createPixelView()
        }
    }

    private fun createPixelView() {
        val pixelView = PixelView(context, null, R.style.PixelView)
        pixelViews.add(pixelView)
    }

    /**
     * Arranges the PixelViews inside the GridLayout with the given pixelColumnCount,
     * pixelRowCount and pixelViewSize.
     */
    private fun addPixelViews(pixelColumnCount: Int, pixelRowCount: Int, viewSize: Int) {
        val count = pixelColumnCount * pixelRowCount
        for (i in 0 until count) {
            val params = LayoutParams()
            params.width = viewSize
            params.height = viewSize
            // UNDEFINED lets GridLayout place each view in the next free cell, filling rows of
            // columnCount.
            params.rowSpec = spec(UNDEFINED, 0f)
            params.columnSpec = spec(UNDEFINED, 0f)
            addView(pixelViews[i], params)
        }
    }

    fun maxContentWidth(): Float {
        return maxContentWidth
    }

    override fun onTouch(v: View?, event: MotionEvent): Boolean {
        // A copy: the framework recycles the event after dispatching it. The previous copy goes
        // back to the pool, as touches arrive on every move.
        if (this::_event.isInitialized) _event.recycle()
        _event = MotionEvent.obtain(event)
        // Long-press handling runs only while the parent is more than half opaque; the event is
        // still forwarded below either way.
        if ((parent as View).alpha > 0.5f) {
            when (event.action and MotionEvent.ACTION_MASK) {
                MotionEvent.ACTION_DOWN -> {
                    // Posted on every down and removed by scroll, up or cancel if they arrive
                    // before it fires.
                    handler.postDelayed(runnable, ViewConfiguration.getLongPressTimeout().toLong())
                    val pixelView = getPixelViewAtPosition(event.x, event.y)
                    touchedPixel = pixelView?.position ?: -1
                }
                // Scroll, up and cancel end a pending long press. A move does not, and the
                // runnable's same-cell check covers that case.
                MotionEvent.ACTION_SCROLL, MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    handler.removeCallbacks(runnable)
                }
            }
        }
        // The original event is forwarded and the touch is always consumed.
        EventDispatcher.instance.sendEvent(event)
        return true
    }

    private fun getPixelViewAtPosition(x: Float, y: Float): PixelView? {
        val displaySize = Helper.displaySize(context)
        // Cell size as in updateGridSize but as a float, e.g. 1080 / 10 = 108, so a touch at (250,
        // 330) maps to column 2, row 3, index 32.
        val cellSize = displaySize.x.toFloat() / columnCount
        val indexX = (x / cellSize).toInt()
        val indexY = (y / cellSize).toInt()
        // A finger outside the grid is on no cell.
        if (x < 0 || y < 0 || indexX >= columnCount || indexY >= rowCount) return null
        return pixelViews[columnCount * indexY + indexX]
    }
}
