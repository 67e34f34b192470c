/*
 * Checks, under Robolectric with native graphics, the imprint and image-source pages and the
 * GPUImage test screen. Each page must carry its title and an up arrow, open a browser when its
 * image is tapped, and finish on the home item; the test screen must show its heading.
 */
package edu.welvario.bilesa

import android.content.Intent
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import edu.welvario.bilesa.ui.screens.impressum.BildquellenActivity
import edu.welvario.bilesa.ui.screens.impressum.ImprintActivity
import edu.welvario.bilesa.ui.screens.testing.SetGetGPUImageTest
import androidx.appcompat.app.AppCompatActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.fakes.RoboMenuItem

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class OtherScreensTest {

    @Test
    fun imprintAndImageSourcesShowTheirPageOpenTheLinkAndGoBack() {
        // Both pages get the same checks, so each pair holds the screen class and the title it
        // must set.
        for ((screen, title) in listOf(ImprintActivity::class.java to "Impressum", BildquellenActivity::class.java to "Bildquellen")) {
            val page: AppCompatActivity = Robolectric.buildActivity(screen).setup().get()
            assertEquals(title, page.title)
            assertTrue(page.supportActionBar!!.displayOptions and androidx.appcompat.app.ActionBar.DISPLAY_HOME_AS_UP != 0)
            page.findViewById<ImageView>(R.id.imageView).performClick()
            // The click launches nothing here: Robolectric records the intent, and
            // nextStartedActivity takes it.
            val browser = shadowOf(page).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, browser.action)
            assertEquals("http://www.university.example", browser.dataString)
            // RoboMenuItem with android.R.id.home stands for a tap on the up arrow, and true means
            // the page handled it.
            assertTrue(page.onOptionsItemSelected(RoboMenuItem(android.R.id.home)))
            assertTrue(page.isFinishing)
        }
    }

    @Test
    fun gpuImageTestScreenShowsItsLayout() {
        val screen = Robolectric.buildActivity(SetGetGPUImageTest::class.java).setup().get()
        // The layout's root is the first child of the content frame, and its own first child must
        // be the heading.
        val content = screen.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
        assertEquals("GPUImage-Test", (content.getChildAt(0) as TextView).text)
    }
}
