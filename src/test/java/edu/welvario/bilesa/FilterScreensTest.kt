/*
 * Opens each filter screen from the main screen under Robolectric, fills or loads its fields, and
 * presses its buttons. It then checks the toasts, the JSON the screen finishes with, and what the
 * main screen builds once returnResult hands that JSON back. Clicks go through click, which
 * settles after each one. Refused input is checked by the latest toast and by the screen staying
 * open.
 */
package edu.welvario.bilesa

import android.app.AlertDialog
import android.content.DialogInterface
import android.graphics.Color
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import edu.welvario.bilesa.components.shader.fragment.cannyEdge.CannyEdgeFragmentShader
import edu.welvario.bilesa.components.shader.fragment.diffusion.FilterFragmentShader
import edu.welvario.bilesa.components.shader.groups.CannyEdgeFragmentShaderGroup
import edu.welvario.bilesa.components.shader.groups.FilterFragmentShaderGroup
import edu.welvario.bilesa.components.shader.groups.RGBRotationFragmentShaderGroup
import edu.welvario.bilesa.components.shader.groups.RotationFragmentShaderGroup
import edu.welvario.bilesa.ui.screens.canny.CannyActivity
import edu.welvario.bilesa.ui.screens.complex.ComplexActivity
import edu.welvario.bilesa.ui.screens.diffusion.DiffusionActivity
import edu.welvario.bilesa.ui.screens.linearAlgebra.LinearAlgebraActivity
import edu.welvario.bilesa.ui.screens.linearAlgebra.LinearAlgebraRGBActivity
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilterGroup
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * NATIVE graphics mode gives real bitmap pixels, so the getPixel checks below compare actual
 * colours.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FilterScreensTest {

    private fun android.app.Activity.click(id: Int) {
        findViewById<Button>(id).performClick()
        settle()
    }

    private fun android.app.Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    /**
     * Parses the JSON string the finished screen left under key in its result intent; the !! fails
     * the test when that extra is missing.
     */
    private fun json(screen: android.app.Activity, key: String) = JSONObject(shadowOf(screen).resultIntent.getStringExtra(key)!!)

    @Test
    fun cannyExampleAppliedPutsTheEdgeShaderGroupOnTheImage() {
        val main = startMain()
        val (canny, request) = openFilterScreen(main, R.id.canny, CannyActivity::class.java)
        // Loading the example is confirmed by a toast, and its values stay in place except
        // factor2, which is overwritten with 1.5.
        canny.click(R.id.loadExampleFilter)
        assertEquals("Beispielfilter geladen", ShadowToast.getTextOfLatestToast())
        canny.type(R.id.cannyFactor2, "1.5")
        canny.click(R.id.setFilter)
        // setFilter ends the screen with a result rather than leaving it open, and json reads that
        // result.
        assertTrue(canny.isFinishing)
        val result = json(canny, "CannyJsonData")
        assertEquals(1.5, result.getDouble("factor2"), 0.0)
        assertEquals(-1.0, result.getJSONArray("filter1").getDouble(1), 0.0)

        // Handing the result back with its request makes the main screen build the Canny group,
        // whose filters[1] is the edge shader carrying the screen's values.
        returnResult(main, canny, request)
        val group = gpuFilter(main) as CannyEdgeFragmentShaderGroup
        val shader = group.filters[1] as CannyEdgeFragmentShader
        assertEquals(1.5f, field<Float>(shader, "mFactor2"))
        // The product is -1 only when element 7 of mmatrixFilter2 holds 1.
        assertEquals(-1f, field<FloatArray>(shader, "mmatrixFilter2")[7] * -1)
    }

    @Test
    fun diffusionPagesAreAddedAndDeletedAndTheFilterRunsOnTheImage() {
        val main = startMain()
        val (diffusion, request) = openFilterScreen(main, R.id.diffusion, DiffusionActivity::class.java)
        val pager = diffusion.findViewById<ViewPager>(R.id.pageViewerMatrix)
        val points = diffusion.findViewById<TextView>(R.id.pointsView)
        // The dot line shows one dot fewer than the pager has pages, so 3 pages after the add
        // below show two dots.
        assertEquals(".", points.text.toString())

        pager.setCurrentItem(1, false)
        settle()
        diffusion.findViewById<ImageView>(R.id.addButton).performClick()
        settle()
        assertEquals(3, pager.adapter!!.count)
        assertEquals("..", points.text.toString())

        pager.setCurrentItem(0, false)
        settle()
        // Deleting while page 0 is current names it Matrix 1 in the toast, so the toast counts
        // matrices from 1 while the pager counts from 0.
        diffusion.findViewById<ImageView>(R.id.garbageBtn).performClick()
        settle()
        assertEquals(2, pager.adapter!!.count)
        assertEquals("Matrix 1 erfolgreich gelöscht", ShadowToast.getTextOfLatestToast())

        // With an empty run count neither setFilter nor saveFilter closes the screen, and the
        // latest toast asks for the count.
        diffusion.type(R.id.loopCounter, "")
        diffusion.click(R.id.setFilter)
        diffusion.click(R.id.saveFilter)
        assertEquals("Bitte geben Sie die Anzahl der Durchläufe ein", ShadowToast.getTextOfLatestToast())
        assertFalse(diffusion.isFinishing)
        diffusion.type(R.id.loopCounter, "3")
        diffusion.click(R.id.setFilter)
        val result = json(diffusion, "DiffusionJsonData")
        assertEquals(3, result.getInt("loopCount"))
        assertEquals(1, result.getJSONArray("filters").length())

        returnResult(main, diffusion, request)
        val group = gpuFilter(main) as FilterFragmentShaderGroup
        assertTrue(group.filters[1] is FilterFragmentShader)
    }

    @Test
    fun diffusionSaveAsksBeforeOverwritingAndLoadRestoresThePages() {
        // The first save writes the example without asking. The second save, with run count 7,
        // opens a confirmation dialog, and its positive button overwrites the stored filter.
        val (diffusion, _) = openFilterScreen(startMain(), R.id.diffusion, DiffusionActivity::class.java)
        diffusion.click(R.id.loadExampleFilter)
        diffusion.click(R.id.saveFilter)
        assertEquals("Filter gespeichert", ShadowToast.getTextOfLatestToast())
        diffusion.type(R.id.loopCounter, "7")
        diffusion.click(R.id.saveFilter)
        val confirm = ShadowDialog.getLatestDialog() as AlertDialog
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle()

        // A page added after saving, here one past page 2, is dropped again by loadFilter, which
        // restores 3 pages and the run count 7 from the overwritten save.
        val pager = diffusion.findViewById<ViewPager>(R.id.pageViewerMatrix)
        pager.setCurrentItem(2, false)
        settle()
        diffusion.findViewById<ImageView>(R.id.addButton).performClick()
        pager.setCurrentItem(3, false)
        settle()
        diffusion.click(R.id.loadFilter)
        assertEquals("7", diffusion.findViewById<EditText>(R.id.loopCounter).text.toString())
        assertEquals(3, pager.adapter!!.count)
    }

    @Test
    fun linearAlgebraR2ExampleRotatesThePaddedImage() {
        val main = startMain()
        // Read before the filter, because after it the same property yields the padded square.
        val before = filterImage(main).imageWithoutFilter
        val (linear, request) = openFilterScreen(main, R.id.lineareAlgebraR2, LinearAlgebraActivity::class.java)
        linear.click(R.id.loadExampleFilter)
        linear.click(R.id.setFilter)
        returnResult(main, linear, request)

        assertTrue(gpuFilter(main) is RotationFragmentShaderGroup)
        val padded = filterImage(main).imageWithoutFilter
        // The square's side is the original's diagonal, truncated: a 300 by 400 picture gives
        // sqrt(90000 + 160000) = 500.
        val side = Math.sqrt((before.width * before.width + before.height * before.height).toDouble()).toInt()
        assertEquals(side, padded.width)
        assertEquals(side, padded.height)
        // The original sits centred by integer halves, so in the 500 square a 300 by 400 picture's
        // pixel (0, 0) lands at (100, 50).
        assertEquals(before.getPixel(0, 0), padded.getPixel((side - before.width) / 2, (side - before.height) / 2))
    }

    @Test
    fun linearAlgebraR3ExampleHandsItsMatrixAndVectorsToTheShader() {
        val main = startMain()
        val (linear, request) = openFilterScreen(main, R.id.lineareAlgebraR3, LinearAlgebraRGBActivity::class.java)
        linear.click(R.id.loadExampleFilter)
        linear.type(R.id.v2_01, "0.25")
        linear.click(R.id.setFilter)
        // The JSON nests the matrix under linearFilter, and index 1 of the example's filter is 1.
        val result = json(linear, "LinearAlgebraRGBJsonData").getJSONObject("linearFilter")
        assertEquals(1.0, result.getJSONArray("filter").getDouble(1), 0.0)
        returnResult(main, linear, request)

        val shader = (gpuFilter(main) as RGBRotationFragmentShaderGroup).filters[0]
        // The shader's FloatArray fields are read by reflection without naming them. One of them
        // must be 0, 0.25, 0, so the typed 0.25 reached the shader with its neighbours at 0.
        val vectors = shader.javaClass.declaredFields.filter { it.type == FloatArray::class.java }
            .map { it.isAccessible = true; it.get(shader) as FloatArray }
        assertTrue(vectors.any { it.contentEquals(floatArrayOf(0f, 0.25f, 0f)) })
    }

    @Test
    fun complexFilterMapsThePixelsAndRefusesZeroOrEmptyFactors() {
        val main = startMain()
        // copy gives a separate ARGB_8888 bitmap, so the reference pixels keep their values from
        // before the filter.
        val original = filterImage(main).imageWithoutFilter.copy(android.graphics.Bitmap.Config.ARGB_8888, false)
        val (complex, request) = openFilterScreen(main, R.id.komplexeZahlen, ComplexActivity::class.java)
        // A factor of 0 is refused like an empty one: p1 = 0 brings the p1 toast, and an empty p2
        // brings the p2 toast.
        complex.type(R.id.complexFactor1, "0")
        complex.type(R.id.complexFactor2, "1")
        complex.click(R.id.setFilter)
        assertEquals("Bitte geben Sie einen Wert für p1 ein", ShadowToast.getTextOfLatestToast())
        complex.type(R.id.complexFactor1, "0.5")
        complex.type(R.id.complexFactor2, "")
        complex.click(R.id.setFilter)
        assertEquals("Bitte geben Sie einen Wert für p2 ein", ShadowToast.getTextOfLatestToast())
        // saveFilter refuses the empty p2 with a general toast, and none of these refusals closes
        // the screen.
        complex.click(R.id.saveFilter)
        assertEquals("Bitte geben Sie alle Werte ein", ShadowToast.getTextOfLatestToast())
        assertFalse(complex.isFinishing)

        complex.type(R.id.complexFactor2, "1")
        complex.click(R.id.setFilter)
        returnResult(main, complex, request)
        // With p1 = 0.5 and p2 = 1, pixel (0, 0) turns black and the centre keeps its original
        // colour, while the variant with the unit circle paints the centre red.
        val image = filterImage(main)
        val without = image.getImageComplexWithoutCircle()
        assertEquals(Color.BLACK, without.getPixel(0, 0))
        assertEquals(original.getPixel(original.width / 2, original.height / 2), without.getPixel(original.width / 2, original.height / 2))
        assertEquals(Color.RED, image.getImageComplexWithCircle().getPixel(original.width / 2, original.height / 2))
    }

    @Test
    fun eachScreenSavesOneFilterAndLoadsItBack() {
        val main = startMain()
        val (canny, _) = openFilterScreen(main, R.id.canny, CannyActivity::class.java)
        // Loading before any save only shows a toast that nothing is stored.
        canny.click(R.id.loadFilter)
        assertEquals("Keine gespeicherten Filter gefunden", ShadowToast.getTextOfLatestToast())
        canny.click(R.id.loadExampleFilter)
        canny.click(R.id.saveFilter)
        // setFilter and saveFilter both refuse an empty beta, so the stored example survives and
        // loadFilter brings back its beta 0.2.
        canny.type(R.id.beta, "")
        canny.click(R.id.setFilter)
        assertEquals("Bitte geben Sie einen Wert für beta ein", ShadowToast.getTextOfLatestToast())
        canny.click(R.id.saveFilter)
        assertEquals("Bitte geben Sie alle Werte ein", ShadowToast.getTextOfLatestToast())
        canny.click(R.id.loadFilter)
        assertEquals("0.2", canny.findViewById<EditText>(R.id.beta).text.toString())

        val (complex, _) = openFilterScreen(main, R.id.komplexeZahlen, ComplexActivity::class.java)
        complex.click(R.id.loadExampleFilter)
        complex.click(R.id.saveFilter)
        // The unsaved factor 3 is replaced by the saved 1.2 from the example.
        complex.type(R.id.complexFactor1, "3")
        complex.click(R.id.loadFilter)
        assertEquals("1.2", complex.findViewById<EditText>(R.id.complexFactor1).text.toString())

        val (r2, _) = openFilterScreen(main, R.id.lineareAlgebraR2, LinearAlgebraActivity::class.java)
        r2.click(R.id.loadExampleFilter)
        // Loaded values come back formatted as floats, so the saved 2 reads back as 2.0.
        r2.type(R.id.f_10, "2")
        r2.click(R.id.saveFilter)
        r2.type(R.id.f_10, "5")
        r2.click(R.id.loadFilter)
        assertEquals("2.0", r2.findViewById<EditText>(R.id.f_10).text.toString())

        val (r3, _) = openFilterScreen(main, R.id.lineareAlgebraR3, LinearAlgebraRGBActivity::class.java)
        r3.click(R.id.loadExampleFilter)
        r3.type(R.id.v1_02, "4")
        r3.click(R.id.saveFilter)
        // Both edits made after the save are undone: v1_02 returns to the saved 4.0, and f_20
        // returns to the example's 0.0.
        r3.type(R.id.v1_02, "1")
        r3.type(R.id.f_20, "9")
        r3.click(R.id.loadFilter)
        assertEquals("4.0", r3.findViewById<EditText>(R.id.v1_02).text.toString())
        assertEquals("0.0", r3.findViewById<EditText>(R.id.f_20).text.toString())
    }
}
