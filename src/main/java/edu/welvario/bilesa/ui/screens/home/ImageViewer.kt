package edu.welvario.bilesa.ui.screens.home

import android.content.Context
import android.graphics.Bitmap
import android.view.View
import android.widget.TextView

import edu.welvario.bilesa.components.filter.ComplexNumberFilter
import edu.welvario.bilesa.components.image.FilterImage
import edu.welvario.bilesa.helper.Helper
import edu.welvario.bilesa.ui.views.PixelGridView
import edu.welvario.bilesa.ui.views.ZoomableImageView

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter

/**
 * Contains all methods to manipulate a bitmap image in grid.
 *
 */
class ImageViewer(
    private val context: Context, // Activity in which the imageViewer is
    private val pixelGrid: View,
    private var filterImage: FilterImage, // The image to apply the filters to
    private val zoomableImageView: ZoomableImageView, // The view where the image is drawn
    private val pixelGridView: PixelGridView, // The view where the grid is drawn
    private val debugView: TextView // View to display some debug information
) {
    // The bitmap the zoomableImageView should show
    private var shownImage: Bitmap? = null

    /**
     * Initialize OnMatrixChanged listener (update the grid if zoom or translation changes)
     * and update the image view.
     */
    init {
        // Any zoom or pan on the image view triggers this, so the grid follows the image.
        zoomableImageView.addListener(object : ZoomableImageView.OnMatrixChangedListener {
            override fun OnMatrixChanged() {
                updateGridValues()
            }
        })
        // Draws the current filtered image at once, so the view is filled before any filter or
        // image change arrives.
        updateImageView()
    }


    /**
     * Update a the pixelGrid with the new values.
     */
    fun updateGridValues() {
        updatePixelGridFading()
        // Scroll offsets are fractions of the image size: translate divided by zoom gives image
        // pixels, divided by width gives the fraction. For example, translateX -500, zoom 10 and
        // width 100 give 0.5. zoomX is used for both axes.
        updatePixelGridValues(
            -1 * zoomableImageView.translateX / zoomableImageView.zoomX / filterImage.imageWithoutFilter.width,
            -1 * zoomableImageView.translateY / zoomableImageView.zoomX / filterImage.imageWithoutFilter.height,
            (Helper.displaySize(context).x / zoomableImageView.zoomX).toInt()
        )
    }

    /**
     * @return Whether the pixel grid is visible
     */
    private fun isShowingGrid(): Boolean {
        // The image width multiplies and divides out, leaving display width / zoom. For example,
        // 1080 / 20 = 54 image pixels across the screen.
        val pixels =
            Helper.displaySize(context).x / (zoomableImageView.zoomX * filterImage.imageWithoutFilter.width) * filterImage.imageWithoutFilter.width
        return pixels <= pixelGridView.maxContentWidth()
    }

    /**
     * Fade pixel grid
     */
    private fun updatePixelGridFading() {
        if (isShowingGrid()) {
            pixelGrid.alpha = 1f
        } else {
            pixelGrid.alpha = 0f
        }
    }

    /**
     * Update pixel grid, needs several parameters.
     */
    private fun updatePixelGridValues(xScrolled: Float, yScrolled: Float, contentWidth: Int) {
        updateDebugText()
        // Nothing is drawn when less than one image pixel spans the screen, when the grid is
        // hidden or when there is no pixel data.
        if (contentWidth < 1 || !isShowingGrid() || filterImage.getPixels() == null) return
        if (contentWidth > pixelGridView.maxContentWidth()) return
        pixelGridView.updateValues(xScrolled, yScrolled, contentWidth, filterImage)
    }

    /**
     * Update debug text, display the zoom and the selected pixel.
     */
    private fun updateDebugText() {
        // shownImage!! throws while no bitmap has been shown yet; the catch keeps that from reaching
        // the caller.
        try {
            val selected = pixelGridView.selectedPixel
            // A negative index means no pixel is selected, so only the zoom is shown.
            if (selected < 0) {
                debugView.text = "Zoom: %.2f".format(zoomableImageView.zoomX)
            } else {
                // The selection is a row-major index. For example, with width 100, index 250 gives
                // x = 50 and y = 2.
                val x = selected % shownImage!!.width
                val y = selected / shownImage!!.width
                debugView.text = ("Zoom: %.2f".format(zoomableImageView.zoomX)
                        + " | x = %d".format(x)
                        + " | y = %d".format(y))
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * An unchecked button shows the complex image without the circle, a checked one shows it with
     * the circle.
     */
    fun toggleComplex(button_was_checked: Boolean) {
        if(!button_was_checked) {
            this.image = filterImage.getImageComplexWithoutCircle()
        } else {
            this.image = filterImage.getImageComplexWithCircle()
        }
    }

    fun resetComplexImage(){
        filterImage.resetComplexImage();
    }

    /**
     * Sets new image.
     */
    var image: Bitmap
        get() = filterImage.getImage()
        set(newImage) {
            // Order matters: the debug text reads the bitmap width and the grid reads the image
            // size, so the view must hold the new image first.
            filterImage.setImage(newImage)
            updateImageView()
            updateDebugText()
            updateGridValues()
        }


    /**
     * Sets new filter.
     *
     */
    fun setFilter(filter: GPUImageFilter) {
        filterImage.setFilter(filter)
        updateImageView()
        updateGridValues()
    }

    fun getFilterImage() : FilterImage {
        return this.filterImage
    }

    /**
     * Sets a rotation filter
     */
    fun setRotationFilter(filter: GPUImageFilter) {
        filterImage.setRotationFilter(filter)
        updateImageView()
        updateGridValues()
    }

    /**
     * Sets a complex filter
     */
    fun setComplexFilter(filter: ComplexNumberFilter) {
        filterImage.setComplexFilter(filter)
        updateImageView()
        updateGridValues()
    }

    /**
     * Deletes the image.
     */
    fun delImage() {
        filterImage.delImage()
    }

    /**
     * Update the displayed image.
     */
    private fun updateImageView() {
        try {
            // The previous bitmap is recycled before it is replaced and must not be drawn or read
            // afterwards.
            if (shownImage != null) shownImage!!.recycle()
            shownImage = filterImage.getImage()
            zoomableImageView.setImageBitmap(shownImage)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun deleteGPUImage() {
        filterImage.deleteGPUImage()
    }
}
