/*
 * Pins down rules of the app's parts under Robolectric: filters surviving a JSON round trip, and
 * how their parsers treat short or long arrays; the diffusion matrix sum; bitmap resizing against
 * the size setting; FilterImage's complex-number and rotation transforms; and Helper's clamps,
 * grey values and 4×4 products. It also covers saving only after a granted permission, the pixel
 * views' text and grid size, and the diffusion screen's dots and bin. Most tests build their own
 * objects from the application context. The permission and diffusion tests run whole activities
 * and call settle() so posted work runs before asserting.
 */
package edu.welvario.bilesa

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Environment
import android.text.Spanned
import android.text.style.StyleSpan
import android.widget.ImageView
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import edu.welvario.bilesa.components.filter.CannyEdgeFilter
import edu.welvario.bilesa.components.filter.CannyFilter
import edu.welvario.bilesa.components.filter.ComplexFilter
import edu.welvario.bilesa.components.filter.ComplexNumberFilter
import edu.welvario.bilesa.components.filter.DiffusionFilter
import edu.welvario.bilesa.components.filter.Filter
import edu.welvario.bilesa.components.filter.LinearAlgebraFilter
import edu.welvario.bilesa.components.filter.LinearAlgebraRGBFilter
import edu.welvario.bilesa.components.filter.LinearFilter
import edu.welvario.bilesa.components.filter.LinearRGBFilter
import edu.welvario.bilesa.components.image.FilterImage
import edu.welvario.bilesa.components.imageProvider.ImageProvider
import edu.welvario.bilesa.components.imageSaver.ImageSaver
import edu.welvario.bilesa.components.settings.Settings
import edu.welvario.bilesa.components.settings.data.SettingsType
import edu.welvario.bilesa.helper.Helper
import edu.welvario.bilesa.ui.screens.diffusion.DiffusionActivity
import edu.welvario.bilesa.ui.views.PixelGridView
import edu.welvario.bilesa.ui.views.PixelView
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import kotlin.math.roundToInt

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RulesTest {
    /**
     * A getter, so every use fetches the current application rather than one kept from
     * construction.
     */
    private val context get() = RuntimeEnvironment.getApplication()

    /**
     * Passes only if the block throws ArrayIndexOutOfBoundsException; the AssertionError for a
     * block that returns normally is not caught, and any other exception also escapes and fails
     * the test.
     */
    private fun assertThrowsIndex(block: () -> Unit) {
        try {
            block(); throw AssertionError("no exception")
        } catch (expected: ArrayIndexOutOfBoundsException) {
        }
    }

    @Test
    fun filtersSurviveTheirJsonRoundTrip() {
        // Each field is set away from its default, so a round trip that drops or mixes up a value
        // shows; CannyFilter's JSON must be readable by CannyEdgeFilter.
        val canny = CannyFilter().apply { filter1[4] = 2f; filter2[8] = -1f; factor1 = 1f; factor2 = 2f; factor3 = 3f; beta = 0.5f }
        val cannyBack = CannyEdgeFilter(canny.toJson().toString())
        assertArrayEquals(canny.filter2, cannyBack.getFilter2(), 0f)
        assertEquals(listOf(1f, 2f, 3f, 0.5f), listOf(cannyBack.factor1, cannyBack.factor2, cannyBack.factor3, cannyBack.beta))

        // ComplexFilter writes and ComplexNumberFilter reads, so the two must agree on the factor1
        // and factor2 keys.
        val complex = ComplexNumberFilter(ComplexFilter().apply { factor1 = 1.2; factor2 = -0.8 }.toJson().toString())
        assertEquals(Pair(1.2, -0.8), Pair(complex.factor1, complex.factor2))

        val diffusion = DiffusionFilter().apply {
            loopCount = 4
            addFilter(Filter().apply { floatArray[3] = 1f; factor = 0.5f })
        }
        // The sub-filters are not compared one by one; the loop count and the combined matrix
        // stand for them.
        val diffusionBack = DiffusionFilter(diffusion.toJson().toString())
        assertEquals(4, diffusionBack.loopCount)
        assertArrayEquals(diffusion.matrix, diffusionBack.matrix, 0f)

        // linearFilter gets a four-entry array of distinct values, which must come back in the
        // same order as the parsed filter's matrix.
        val linear = LinearAlgebraFilter().apply { linearFilter = LinearFilter().apply { floatArray = floatArrayOf(0f, -1f, 1f, 0f) } }
        assertArrayEquals(floatArrayOf(0f, -1f, 1f, 0f), LinearAlgebraFilter(linear.toJson().toString()).matrix, 0f)

        // One entry of floatArray and one of each vector is set, at different indices, so each
        // part must be read back into its own slot.
        val rgb = LinearAlgebraRGBFilter().apply { linearRGBFilter = LinearRGBFilter().apply { floatArray[8] = 1f; vector1[0] = 0.1f; vector2[2] = 0.3f } }
        val rgbBack = LinearAlgebraRGBFilter(rgb.toJson().toString()).linearRGBFilter
        assertEquals(Triple(1f, 0.1f, 0.3f), Triple(rgbBack.floatArray[8], rgbBack.vector1[0], rgbBack.vector2[2]))
    }

    @Test
    fun parsersKeepShortArraysAndRefuseLongOnes() {
        // A one-entry filter1 and an empty filter2 still parse: missing entries stay 0, so filter1
        // becomes 5 followed by eight zeros.
        val short = CannyEdgeFilter("""{"filter1":[5],"filter2":[],"factor1":0,"factor2":0,"factor3":0,"beta":1}""")
        assertArrayEquals(floatArrayOf(5f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f), short.getFilter1(), 0f)
        // Ten entries overrun the nine-slot array, and the parser lets the index exception out
        // instead of cutting the list.
        assertThrowsIndex { CannyEdgeFilter("""{"filter1":[0,0,0,0,0,0,0,0,0,0],"filter2":[],"factor1":0,"factor2":0,"factor3":0,"beta":1}""") }
        // LinearFilter holds four entries: [7] pads to 7, 0, 0, 0, while five entries throw.
        assertArrayEquals(floatArrayOf(7f, 0f, 0f, 0f), LinearFilter("""{"linearFilter":[7]}""").floatArray, 0f)
        assertThrowsIndex { LinearFilter("""{"linearFilter":[1,2,3,4,5]}""") }
        // A four-entry vector1 overruns, so each vector takes at most three values.
        assertThrowsIndex { LinearRGBFilter("""{"filter":[],"vector1":[1,2,3,4],"vector2":[]}""") }
        // Filter also has nine slots: ten values throw, while a single value fills slot 0.
        assertThrowsIndex { Filter("""{"factor":1,"filter":[0,0,0,0,0,0,0,0,0,0]}""") }
        assertEquals(2f, Filter("""{"factor":1,"filter":[2]}""").floatArray[0])
    }

    @Test
    fun diffusionMatrixIsTheFactorWeightedSumOfItsFilters() {
        val filter = DiffusionFilter()
        assertArrayEquals(FloatArray(9), filter.matrix, 0f)
        filter.addFilter(Filter().apply { floatArray[0] = 4f; floatArray[4] = 1f; factor = 0.5f })
        filter.addFilter(Filter().apply { floatArray[0] = 1f; factor = 2f })
        // Slot 0 is 4 × 0.5 + 1 × 2 = 4; slot 4 is 1 × 0.5 = 0.5, since the second filter leaves
        // it at 0.
        assertEquals(4f, filter.matrix[0])
        assertEquals(0.5f, filter.matrix[4])
    }

    @Test
    fun resizeBitmapFollowsTheSettingAndKeepsAnEvenWidth() {
        // Blank ARGB_8888 bitmaps are used because only the sizes matter.
        fun bitmap(w: Int, h: Int) = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val even = bitmap(100, 2000)
        // Under the default setting, 100 × 2000 comes back as the very same bitmap, not a copy.
        assertSame(even, ImageProvider.resizeBitmap(even, context))
        // 101 × 50 loses one column and becomes 100 × 50, with no scaling.
        val odd = ImageProvider.resizeBitmap(bitmap(101, 50), context)!!
        assertEquals(Pair(100, 50), Pair(odd.width, odd.height))
        // 2160 × 1000 halves to 1080 × 500, keeping the ratio.
        val wide = ImageProvider.resizeBitmap(bitmap(2160, 1000), context)!!
        assertEquals(Pair(1080, 500), Pair(wide.width, wide.height))
        val tall = ImageProvider.resizeBitmap(bitmap(2160, 2160), context)!!
        assertEquals(Pair(1080, 1080), Pair(tall.width, tall.height))
        // Scaling a height of 2000 to 1080 multiplies by 0.54: 1200 gives 648, and 1202 gives
        // about 649.1, yet both inputs must end at 648, an even width.
        for (width in listOf(1201, 1202)) {
            val narrowed = ImageProvider.resizeBitmap(bitmap(width, 2000), context)!!
            assertEquals(Pair(648, 1080), Pair(narrowed.width, narrowed.height))
        }

        // With MaxImageSize set to its resource maximum, the same 2160 × 1000 is no longer shrunk;
        // a null bitmap still gives null.
        Settings(context).getSetting(SettingsType.MaxImageSize).setValue(context.resources.getInteger(R.integer.maxImageSizeMax))
        val full = ImageProvider.resizeBitmap(bitmap(2160, 1000), context)!!
        assertEquals(Pair(2160, 1000), Pair(full.width, full.height))
        assertEquals(null, ImageProvider.resizeBitmap(null, context))
    }

    /**
     * Red grows with the column and green with the row, while blue stays at 128, so a moved pixel
     * shows; at size 101, pixel (75, 50) is rgb(189, 126, 128).
     */
    private fun gradient(size: Int): Bitmap {
        val colors = IntArray(size * size) { Color.rgb(it % size * 255 / size, it / size * 255 / size, 128) }
        return Bitmap.createBitmap(colors, size, size, Bitmap.Config.ARGB_8888)
    }

    @Test
    fun complexTransformKeepsTheUnitCircleAndBlackensWhatFallsOutside() {
        val image = FilterImage(context)
        val source = gradient(101)
        image.setImage(source)
        image.setComplexFilter(ComplexNumberFilter("""{"factor1":3,"factor2":1}"""))
        val without = image.getImageComplexWithoutCircle()
        // (75, 50) lies on the unit circle of the [-2, 2] grid: it maps onto itself
        assertEquals(source.getPixel(75, 50), without.getPixel(75, 50))
        // The variant with the circle paints that same pixel red.
        assertEquals(Color.RED, image.getImageComplexWithCircle().getPixel(75, 50))
        // With factor1 3, pixels off the circle move, so the corner no longer matches the source.
        assertTrue(without.getPixel(0, 0) != source.getPixel(0, 0))

        image.setImage(source)
        image.setComplexFilter(ComplexNumberFilter("""{"factor1":0.5,"factor2":1}"""))
        // With factor1 0.5, the corner turns black while the centre (50, 50) keeps its source
        // value.
        assertEquals(Color.BLACK, image.getImageComplexWithoutCircle().getPixel(0, 0))
        assertEquals(source.getPixel(50, 50), image.getImageComplexWithoutCircle().getPixel(50, 50))
    }

    @Test
    fun rotationPadsOnceOntoTheDiagonalSquareUntilTheBorderIsReset() {
        val image = FilterImage(context)
        // A 300 × 400 bitmap has a diagonal of √(300² + 400²) = 500, so the first rotation filter
        // pads it to a 500 × 500 square.
        image.setImage(Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888))
        image.setRotationFilter(jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter())
        assertEquals(Pair(500, 500), Pair(image.imageWithoutFilter.width, image.imageWithoutFilter.height))
        // A second rotation filter leaves that size, so padding happens only once.
        image.setRotationFilter(jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter())
        assertEquals(500, image.imageWithoutFilter.width)
        // After resetBorder, the 500 × 500 picture pads again to its own diagonal, 500 × √2 ≈
        // 707.1, giving 707.
        image.resetBorder()
        image.setRotationFilter(jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter())
        assertEquals(707, image.imageWithoutFilter.width)
    }

    @Test
    fun helperClampsGreysAndMultiplies() {
        assertEquals(255f, Helper.clamp(300f, 0f, 255f))
        assertEquals(5, Helper.clamp(1, 5, 3))
        // clampToInt drops the fraction (254.9 gives 254) and raises negatives to 0.
        assertEquals(254, Helper.clampToInt(254.9f))
        assertEquals(0, Helper.clampToInt(-3f))
        // Pure green must give 182 and white must stay 255.
        assertEquals(182, Helper.rgbToGrey(0xFF00FF00.toInt()))
        assertEquals(255, Helper.rgbToGrey(Color.WHITE))

        // a holds 0 to 15 row by row; identity has 1 at indices 0, 5, 10 and 15, the diagonal of a
        // 4×4 row-major matrix.
        val a = FloatArray(16) { it.toFloat() }
        val identity = FloatArray(16) { if (it % 5 == 0) 1f else 0f }
        assertArrayEquals(a, Helper.matrixMultiplicationOfVectors(a, identity), 0f)
        assertArrayEquals(a, Helper.matrixMultiplicationOfVectors(identity, a), 0f)
        // swap is the identity with its first two rows exchanged. On the left it swaps a's first
        // two rows, so row 0 becomes 4, 5, 6, 7; on the right it swaps the first two columns, so
        // row 0 becomes 1, 0, 2, 3. This fixes the order of the arguments.
        val swap = floatArrayOf(0f, 1f, 0f, 0f, 1f, 0f, 0f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 0f, 1f)
        val rowsSwapped = Helper.matrixMultiplicationOfVectors(swap, a)
        val columnsSwapped = Helper.matrixMultiplicationOfVectors(a, swap)
        assertArrayEquals(floatArrayOf(4f, 5f, 6f, 7f), rowsSwapped.copyOfRange(0, 4), 0f)
        assertArrayEquals(floatArrayOf(1f, 0f, 2f, 3f), columnsSwapped.copyOfRange(0, 4), 0f)
    }

    @Test
    fun permissionResultsSaveOnlyWhenGrantedForTheirCode() {
        val main = startMain()
        val pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
        // This save must not write yet: the folder stays empty until a grant for code 105 arrives.
        ImageSaver.saveImageToGallery(main, main.originalPicWithColor)
        // A denial, an empty result and a result for another request code must all leave the
        // Pictures folder empty.
        Helper.onRequestPermissionsResult(main, 105, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), intArrayOf(PackageManager.PERMISSION_DENIED))
        Helper.onRequestPermissionsResult(main, 105, arrayOf(), intArrayOf())
        Helper.onRequestPermissionsResult(main, 110, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertTrue(pictures.listFiles().isNullOrEmpty())
        // Only the grant for 105 writes, and it writes exactly one file.
        Helper.onRequestPermissionsResult(main, 105, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals(1, pictures.listFiles()!!.size)
    }

    @Test
    fun pixelViewShowsGreyAsOneNumberAndPicksAReadableTextColour() {
        val view = PixelView(context)
        val text = view.findViewById<TextView>(R.id.pixelValue)
        // Equal channels show one number; 80 is dark, so the text turns white.
        view.setPixelValue(Color.rgb(80, 80, 80))
        assertEquals("80", text.text.toString())
        assertEquals(Color.WHITE, text.currentTextColor)
        // Yellow shows all three channels, and being bright it takes black text.
        view.setPixelValue(Color.rgb(255, 255, 0))
        assertEquals("R: 255\nG: 255\nB: 0", text.text.toString())
        assertEquals(Color.BLACK, text.currentTextColor)
        // For greys, 150 already gets black text and 149 still gets white, so the switch lies
        // between them.
        view.setPixelValue(Color.rgb(150, 150, 150))
        assertEquals(Color.BLACK, text.currentTextColor)
        view.setPixelValue(Color.rgb(149, 149, 149))
        assertEquals(Color.WHITE, text.currentTextColor)
    }

    @Test
    fun pixelGridTakesTheRequestedColumnsUnlessCellsGetTooSmall() {
        val grid = PixelGridView(context)
        val width = Helper.displaySize(context).x
        val image = FilterImage(context)
        image.setImage(gradient(20))
        // Five columns across the screen make cells width / 5 wide, so the row count is the screen
        // height divided by that, rounded up.
        grid.updateValues(0f, 0f, 5, image)
        assertEquals(5, grid.columnCount)
        assertEquals(Math.ceil(Helper.displaySize(context).y / (width / 5.0)).toInt(), grid.rowCount)
        val first = grid.getChildAt(0) as PixelView
        assertEquals(0, first.position)
        // width / 40 columns would make cells about 40 pixels wide; the grid keeps its 5 columns
        // instead.
        grid.updateValues(0f, 0f, width / 40, image)
        assertEquals(5, grid.columnCount)
    }

    @Test
    fun diffusionDotsFollowTheMatricesAndTheBinLeavesTheAddPage() {
        // The screen is driven through its pager and buttons, with settle() after each step so
        // page changes and posted updates finish.
        val diffusion = Robolectric.buildActivity(DiffusionActivity::class.java).setup().get()
        settle()
        val pager = diffusion.findViewById<ViewPager>(R.id.pageViewerMatrix)
        val dots = diffusion.findViewById<TextView>(R.id.pointsView)
        pager.setCurrentItem(1, false)
        settle()
        // addButton is tapped on page 1; once page 1 is shown again, the dots must hold a single
        // bold span starting at index 1.
        diffusion.findViewById<ImageView>(R.id.addButton).performClick()
        settle()
        pager.setCurrentItem(1, false)
        settle()
        val bold = (dots.text as Spanned).getSpans(0, dots.text.length, StyleSpan::class.java).single()
        assertEquals(1, (dots.text as Spanned).getSpanStart(bold))

        pager.setCurrentItem(0, false)
        settle()
        val bin = diffusion.findViewById<ImageView>(R.id.garbageBtn)
        // Three taps of the bin on page 0 must leave one page, no dots and a hidden bin.
        repeat(3) { bin.performClick(); settle() }
        assertEquals(1, pager.adapter!!.count)
        assertEquals("", dots.text.toString())
        assertEquals(android.view.View.INVISIBLE, bin.visibility)
    }
}
