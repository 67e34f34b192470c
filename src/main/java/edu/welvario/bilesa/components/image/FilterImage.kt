/*
 * Wraps a GPUImage that holds a source bitmap, applies GPU filters to it, caches the filtered
 * result as an ARGB int array, and builds two warped "complex" images from that cache. setImage
 * and setFilter mark the cache stale, and getPixels rebuilds it lazily through getImage.
 * setRotationFilter pads the source onto a square once, until resetBorder clears the flag.
 * setComplexFilter maps each output pixel back to a source pixel and installs the result through
 * setImage. Koord2Pic writes complexBorder and pixleshuffle reads it right after, so each pixel
 * needs that call order.
 */
package edu.welvario.bilesa.components.image

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import edu.welvario.bilesa.components.filter.ComplexNumberFilter
import edu.welvario.bilesa.helper.Helper
import jp.co.cyberagent.android.gpuimage.GPUImage
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

class FilterImage(val context: Context) {

    private val gpuImage = GPUImage(context)
    /**
     * Cached filtered pixels, null until the first getPixels; valid only while updatePixels is
     * false.
     */
    private var pixels: IntArray? = null
    private var updatePixels = true
    private var border = false
    /**
     * Tells whether the last Koord2Pic point fell outside the pixel grid before clamping.
     */
    private var complexBorder = false
    var imageWithoutFilter: Bitmap =
        Bitmap.createBitmap(10, 10, Bitmap.Config.RGB_565)
            private set
    private var imageComplexWithCircle: Bitmap = Bitmap.createBitmap(10, 10, Bitmap.Config.RGB_565)
    private var imageComplexWithoutCircle: Bitmap = Bitmap.createBitmap(10, 10, Bitmap.Config.RGB_565)

    fun getImageComplexWithCircle(): Bitmap {
        return imageComplexWithCircle
    }

    fun getImageComplexWithoutCircle(): Bitmap{
        return imageComplexWithoutCircle
    }


    /**
     * Until a real image is set, getImage returns a 10x10 magenta bitmap.
     */
    init {
        imageWithoutFilter.eraseColor(Color.MAGENTA)
        imageComplexWithCircle.eraseColor(Color.MAGENTA)
        imageComplexWithoutCircle.eraseColor(Color.MAGENTA)
        setImage(imageWithoutFilter)
    }

    /**
     * Return the pixels of the image with all filters applied
     */

    fun getPixels(): IntArray? {
        if (updatePixels) {
            updateCachedPixelsWithFilter()
        }
        return pixels
    }

    fun setImage(newImage: Bitmap) {
        gpuImage.deleteImage()
        imageWithoutFilter = newImage
        try{
            gpuImage.setImage(newImage)
        }catch(e: Exception){
            e.printStackTrace()
        }
        updatePixels = true
    }

    fun delImage() {
        gpuImage.deleteImage()
    }

    /**
     * Set a GPUFilter
     */
    fun setFilter(filter: GPUImageFilter) {
        gpuImage.setFilter(filter)
        updatePixels = true
    }

    fun resetComplexImage() {
        imageComplexWithCircle = Bitmap.createBitmap(10, 10, Bitmap.Config.RGB_565)
        imageComplexWithoutCircle = Bitmap.createBitmap(10, 10, Bitmap.Config.RGB_565)
    }

    /**
     * Is needed for the rotation of the images. Borders will be created
     */
    fun setRotationFilter(filter: GPUImageFilter) {
        // Example: a 300x400 image has a diagonal of 500, so it is drawn at (50,50) on a
        // transparent 500x500 square. Any rotation about the centre then stays inside the square.
        // The guard stops repeated calls from padding the already padded image again.
        if (!border) {
            val imWidth = imageWithoutFilter.width.toDouble()
            val imHeight = imageWithoutFilter.height.toDouble()
            val imageSize = sqrt(imWidth * imWidth + imHeight * imHeight).toInt()
            var temp = Bitmap.createBitmap(imageSize, imageSize, Bitmap.Config.ARGB_8888, false)
            val canvas = Canvas(temp)
            canvas.density = Bitmap.DENSITY_NONE
            val xPos = (imageSize - imageWithoutFilter.width) / 2
            val yPos = (imageSize - imageWithoutFilter.height) / 2
            canvas.drawBitmap(imageWithoutFilter, xPos.toFloat(), yPos.toFloat(), null)
            setImage(temp)
            // After setImage(temp), imageWithoutFilter is the padded bitmap, so this density
            // applies to it.
            imageWithoutFilter.density = Bitmap.DENSITY_NONE
            border = true
        }
        gpuImage.setFilter(filter)
        updatePixels = true
    }

    fun resetBorder(){
        border = false
    }



    /**
     * Map the image through the complex power transform (radius^(1/p1), angle/p2)
     * and create versions with and without the marked unit circle
     */
    fun setComplexFilter(filter: ComplexNumberFilter) {
        // The filtered pixels are indexed with imageWithoutFilter's width and height, so the
        // filtered bitmap must have the same size.
        val image_array = getPixels()!!
        val len = image_array.size

        val working_imagearray = IntArray(len)
        val working_imagearray_without_circle = IntArray(len)
        val p1 = filter.factor1
        val p2 = filter.factor2
        val width = imageWithoutFilter.width
        val height: Int = imageWithoutFilter.height
        // Columns map to x and rows map to y, both across [-2, 2], so the unit circle sits halfway
        // to each edge.
        val Ix = doubleArrayOf(-2.0, +2.0)
        val Iy = doubleArrayOf(-2.0, +2.0)

        for (i in 0 until height) {
            for (j in 0 until width) {
                val xy = Pic2Koord(i, j, height, width, Iy, Ix)
                val r = norm(xy)
                val coord = i * width + j
                // Each output pixel pulls from the source point with radius r^(1/p1) and angle
                // phi/p2. Example: with p1 = p2 = 2, r = 2 and phi = pi/2 give radius sqrt(2) and
                // angle pi/4, which is the source point (1, 1).
                val r_new = r.pow(1.0 / p1)
                val phi = atan2(xy.second, xy.first)
                val phi_new = phi / p2
                val xy_new = Pair(
                    r_new * cos(phi_new),
                    r_new * sin(phi_new)
                )
                // This call sets complexBorder, which both pixleshuffle calls below read; outside
                // points become black.
                val isizexy = Koord2Pic(xy_new, height, width, Iy, Ix)
                val iback = isizexy.first
                val jback = isizexy.second
                val coord2 = iback * width + jback
                pixleshuffle(coord, coord2, working_imagearray_without_circle)
                pixleshuffle(coord, coord2, working_imagearray)
                // color circle and center red
                if (abs(r - 1) < 0.02 || abs(r) < 0.1) {
                    working_imagearray[coord] = Color.RED
                }
            }
        }
        imageComplexWithCircle =
            Bitmap.createBitmap(working_imagearray, imageWithoutFilter.width, imageWithoutFilter.height, Bitmap.Config.ARGB_8888)
        imageComplexWithoutCircle =
            Bitmap.createBitmap(working_imagearray_without_circle, imageWithoutFilter.width, imageWithoutFilter.height, Bitmap.Config.ARGB_8888)
        // The unmarked result becomes the new source. Later getPixels calls therefore see the
        // warped image with the current GPU filter applied.
        setImage(imageComplexWithoutCircle)
    }

    fun pixleshuffle(coord: Int, coord2: Int, image_array: IntArray) {
        if (complexBorder) {
            image_array[coord] = Color.BLACK
        } else {
            // After the first call in setComplexFilter the cache is fresh, so this returns the
            // same array without recomputing it.
            val pixels = getPixels()!!
            image_array[coord] = pixels[coord2]
        }
    }

    fun norm(v: Pair <Double, Double>): Double {
        return sqrt(v.first * v.first + v.second * v.second)
    }

    private fun Koord2Pic(
        xy: Pair <Double, Double>,
        M: Int,
        N: Int,
        Iy: DoubleArray,
        Ix: DoubleArray
    ): Pair<Int, Int> {
        // This inverts Pic2Koord. With N = 5, x = 1 gives (3/4)*4 = 3, so j = 3, and Pic2Koord
        // maps j = 3 back to -2 + 3*1 = 1.
        var j = ((xy.first - Ix[0]) / (Ix[1] - Ix[0]) * (N - 1)).roundToInt()
        var i = ((xy.second - Iy[0]) / (Iy[1] - Iy[0]) * (M - 1)).roundToInt()
        complexBorder = false
        if (j > N - 1 || j < 0) {
            complexBorder = true
        }
        if (i > M - 1 || i < 0) {
            complexBorder = true
        }
        j = min(max(0, j), N - 1)
        i = min(max(0, i), M - 1)
        return Pair(i, j)
    }

    private fun Pic2Koord(
        i: Int, j: Int, M: Int, N: Int,
        Iy: DoubleArray, Ix: DoubleArray
    ): Pair <Double, Double> {
        // Grid spacing between neighbouring pixel centres; the first and last pixels land exactly
        // on the interval ends.
        val hx = (Ix[1] - Ix[0]) / (N - 1)
        val hy = (Iy[1] - Iy[0]) / (M - 1)
        val x = Ix[0] + j * hx
        val y = Iy[0] + i * hy
        return Pair(x, y)
    }

    fun getImage(): Bitmap {
        // Falls back to the unfiltered bitmap when GPUImage returns no filtered result.
        return if(gpuImage.bitmapWithFilterApplied != null) gpuImage.bitmapWithFilterApplied!!
        else imageWithoutFilter
    }

    /**
     * Update the cached pixels from the image with all filters applied.
     */
    private fun updateCachedPixelsWithFilter() {
        pixels = Helper.getPixels(getImage())
        updatePixels = false
    }
    fun deleteGPUImage(){
        gpuImage.deleteImage()
    }

}
