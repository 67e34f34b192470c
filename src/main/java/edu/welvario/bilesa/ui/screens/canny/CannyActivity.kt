/*
 * Lets the user edit two 3x3 matrices on two pager pages and four numeric fields, then returns
 * them as JSON in a result intent. init wires the buttons and installs an adapter with two empty
 * pages, and PageListener keeps currentPage and the arrow buttons in step with the pager.
 * saveFilter and loadFilter store and restore the same values in private shared preferences under
 * one key, while loadExampleFilter fills in preset values. Both loaders replace the adapter, so
 * they must reset the page state and arrows themselves.
 */
package edu.welvario.bilesa.ui.screens.canny

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager.widget.ViewPager

import edu.welvario.bilesa.R
import edu.welvario.bilesa.components.filter.CannyEdgeFilter
import edu.welvario.bilesa.components.filter.CannyFilter
import edu.welvario.bilesa.helper.Helper

import unnamed.PageAdapter3x3NoFactor

class CannyActivity : AppCompatActivity() {
    companion object {
        var FILTER_REQUEST: Int = 10
        /**
         * Result code that runShader passes to setResult along with the JSON intent.
         */
        var FILTER_RESULT = 1
    }

    /**
     * One listener instance lives as long as the activity; the loaders call it directly after
     * swapping adapters.
     */
    private var pageListener = PageListener()
    /**
     * Index of the visible page; the arrow handlers compute their target from it, so it must match
     * the pager.
     */
    var currentPage = 0
    private lateinit var pagerAdapter: PageAdapter3x3NoFactor

    private lateinit var nextImage: Bitmap
    private lateinit var previousImage: Bitmap
    private lateinit var nextBtn: ImageView
    private lateinit var previousBtn: ImageView

    /**
     * Side padding of the pager in dp; after conversion to pixels, half of it becomes the page
     * margin.
     */
    private val PADDING_DP = 15f
    private val SHARED_PREFS = "sharedPrefs"
    /**
     * The only preference key used by both save and load, so each save overwrites the previous
     * one.
     */
    private val TEXT = "cannyFilter"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_canny)
        init()
    }

    private fun init(){

        // The arrow images are decoded once here and then only set on the two ImageViews.
        this.nextImage =
                BitmapFactory.decodeResource(this.resources, R.raw.next)
        this.previousImage =
                BitmapFactory.decodeResource(
                        this.resources,
                        R.raw.prevoius
                )

        nextBtn = findViewById(R.id.nextBtn)
        previousBtn = findViewById(R.id.previousBtn)
        nextBtn.setImageBitmap(nextImage)
        previousBtn.setImageBitmap(previousImage)
        // The pager starts on page 0, so only the next arrow is shown, matching PageListener's
        // state for position 0.
        previousBtn.visibility = View.INVISIBLE
        previousBtn.isEnabled = false
        nextBtn.visibility = View.VISIBLE
        nextBtn.isEnabled = true

        findViewById<Button>(R.id.setFilter).setOnClickListener {
            runShader()
        }

        findViewById<Button>(R.id.saveFilter).setOnClickListener{
            saveFilter()
        }

        findViewById<Button>(R.id.loadFilter).setOnClickListener {
            loadFilter()
        }
        findViewById<Button>(R.id.loadExampleFilter).setOnClickListener {
            loadExampleFilter()
        }


        // Arrows are hidden at the ends, so with two pages these targets stay within 0 and 1.
        nextBtn.setOnClickListener{setFragment(currentPage+1)}
        previousBtn.setOnClickListener{setFragment(currentPage-1)}


        pagerAdapter =
            PageAdapter3x3NoFactor(this.supportFragmentManager)
        // Two empty pages; page 0 feeds filter1 and page 1 feeds filter2 via getMatrixData.
        pagerAdapter.addFragment()
        pagerAdapter.addFragment()


        var vp = findViewById<ViewPager>(R.id.pageViewerMatrix)
        // Without clipping, the side padding lets neighbouring pages peek in; if dpToPx yields 30,
        // padding is 30 px and the margin 15 px.
        vp.clipToPadding = false

        val pageOverlap =
                Helper.dpToPx(
                        PADDING_DP,
                        this.applicationContext
                )
                        .toInt()
        vp.setPadding(
                pageOverlap,
                0,
                pageOverlap,
                0
        )
        vp.pageMargin = pageOverlap / 2
        vp.adapter = pagerAdapter

        // refCannyActivity is lateinit, so it is set before the listener is registered and can
        // fire.
        pageListener.refCannyActivity = this
        vp.addOnPageChangeListener(pageListener)

    }
    private fun setFragment(fragmentNumber: Int){
        // Smooth-scrolls; PageListener later sets currentPage to the same value and updates the
        // arrows.
        findViewById<ViewPager>(R.id.pageViewerMatrix).setCurrentItem(fragmentNumber, true)
        currentPage = fragmentNumber
    }

    private fun saveFilter(){

        val sharedPreference =
            getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE)

        val editor = sharedPreference.edit()

        var f: CannyFilter = CannyFilter()

        // As in runShader, an empty field is refused before toFloat below.
        if (listOf(R.id.cannyFactor1, R.id.cannyFactor2, R.id.cannyFactor3, R.id.beta).any { findViewById<EditText>(it).text.isEmpty() }) {
            Toast.makeText(this, "Bitte geben Sie alle Werte ein", Toast.LENGTH_SHORT).show()
            return
        }
        // Both matrices are read by index, whichever page is currently visible.
        f.filter1 = this.pagerAdapter.getMatrixData(0)
        f.filter2 = this.pagerAdapter.getMatrixData(1)
        f.factor1 = findViewById<EditText>(R.id.cannyFactor1).text.toString().toFloat()
        f.factor2 = findViewById<EditText>(R.id.cannyFactor2).text.toString().toFloat()
        f.factor3 = findViewById<EditText>(R.id.cannyFactor3).text.toString().toFloat()
        f.beta = findViewById<EditText>(R.id.beta).text.toString().toFloat()

        // Stored as a JSON string; loadFilter parses it back with CannyEdgeFilter.
        editor.putString(TEXT,f.toJson().toString()).apply()


        Toast.makeText(this,"Filter gespeichert", Toast.LENGTH_SHORT).show()
    }

    private fun loadFilter(){

        // The old adapter's fragments are cleared before a new adapter is installed, so the pager
        // builds fresh pages.
        this.pagerAdapter.clearFragmentList()
        this.pagerAdapter =
            PageAdapter3x3NoFactor(this.supportFragmentManager)

        var vp = findViewById<ViewPager>(R.id.pageViewerMatrix)
        vp.clipToPadding = false

        val pageOverlap =
            Helper.dpToPx(
                PADDING_DP,
                this.applicationContext
            )
                .toInt()
        vp.setPadding(
            pageOverlap,
            0,
            pageOverlap,
            0
        )
        vp.pageMargin = pageOverlap / 2
        vp.adapter = this.pagerAdapter
        // The new adapter starts on page 0 without calling the listener.
        pageListener.onPageSelected(0)

        val sharedPreference =
            getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE)

        // Null when nothing has been saved under this key yet.
        var savedFilter: String? = sharedPreference.getString(TEXT,null)

        // With nothing saved, two empty pages are added so the pager still has both matrices; the
        // number fields keep their current text.
        if(savedFilter == null){
            Toast.makeText(this,"Keine gespeicherten Filter gefunden", Toast.LENGTH_SHORT).show()
            this.pagerAdapter.addFragment()
            this.pagerAdapter.addFragment()
            this.pagerAdapter.notifyDataSetChanged()
            return
        }
        // Values go back to the same pages and fields that saveFilter read them from.
        var canny: CannyEdgeFilter = CannyEdgeFilter(savedFilter)
        var cannyFilter = canny.cannyFilter

        this.pagerAdapter.addFragment(cannyFilter.filter1)
        this.pagerAdapter.addFragment(cannyFilter.filter2)

        findViewById<EditText>(R.id.beta).setText(cannyFilter.beta.toString())
        findViewById<EditText>(R.id.cannyFactor1).setText(cannyFilter.factor1.toString())
        findViewById<EditText>(R.id.cannyFactor2).setText(cannyFilter.factor2.toString())
        findViewById<EditText>(R.id.cannyFactor3).setText(cannyFilter.factor3.toString())
        // Notifies the pager after the pages are added so it displays them.
        this.pagerAdapter.notifyDataSetChanged()
    }

    private fun loadExampleFilter()  {
        this.pagerAdapter.clearFragmentList()
        this.pagerAdapter = PageAdapter3x3NoFactor(this.supportFragmentManager)

        var vp = findViewById<ViewPager>(R.id.pageViewerMatrix)
        vp.clipToPadding = false

        val pageOverlap =
            Helper.dpToPx(
                PADDING_DP,
                this.applicationContext
            )
                .toInt()
        vp.setPadding(
            pageOverlap,
            0,
            pageOverlap,
            0
        )
        vp.pageMargin = pageOverlap / 2
        vp.adapter = this.pagerAdapter
        // The new adapter starts on page 0 without calling the listener.
        pageListener.onPageSelected(0)
        // Both presets are identical: each output pixel is the pixel below minus the pixel above.
        val Filter1 =
            floatArrayOf(
                0f ,-1f,0f,
                0f, 0f, 0f,
                0f, 1f, 0f
            )
        val Filter2 =
            floatArrayOf(
                0f ,-1f,0f,
                0f, 0f, 0f,
                0f, 1f, 0f
            )
        // Doubles are only used as text, e.g. 0.20 shows as "0.2", which runShader or saveFilter
        // later parse with toFloat.
        var Factor1 = 0.5
        var Factor2 = 0.0
        var Factor3 = 0.0
        var Beta    = 0.20

        this.pagerAdapter.addFragment(Filter1)
        this.pagerAdapter.addFragment(Filter2)
        findViewById<EditText>(R.id.beta).setText(Beta.toString())
        findViewById<EditText>(R.id.cannyFactor1).setText(Factor1.toString())
        findViewById<EditText>(R.id.cannyFactor2).setText(Factor2.toString())
        findViewById<EditText>(R.id.cannyFactor3).setText(Factor3.toString())
        this.pagerAdapter.notifyDataSetChanged()
        Toast.makeText(this, "Beispielfilter geladen", Toast.LENGTH_SHORT).show()
    }

    /**
     * Checks the fields in order and stops at the first empty one with its own message; parsing
     * starts only after all four pass.
     */
    private fun runShader() {
        var canny = CannyFilter()

        val resultIntent = Intent()
        canny.filter1 = this.pagerAdapter.getMatrixData(0)
        canny.filter2 = this.pagerAdapter.getMatrixData(1)

        if (findViewById<EditText>(R.id.cannyFactor1).text.isEmpty()) {
            Toast.makeText(this, "Bitte geben Sie einen Wert für Px ein", Toast.LENGTH_SHORT).show()
            return
        }
        if (findViewById<EditText>(R.id.cannyFactor2).text.isEmpty()) {
            Toast.makeText(this, "Bitte geben Sie einen Wert für Pxy ein", Toast.LENGTH_SHORT).show()
            return
        }
        if (findViewById<EditText>(R.id.cannyFactor3).text.isEmpty()) {
            Toast.makeText(this, "Bitte geben Sie einen Wert für Py ein", Toast.LENGTH_SHORT).show()
            return
        }
        if (findViewById<EditText>(R.id.beta).text.isEmpty()) {
            Toast.makeText(this, "Bitte geben Sie einen Wert für beta ein", Toast.LENGTH_SHORT).show()
            return
        }

        canny.factor1 = findViewById<EditText>(R.id.cannyFactor1).text.toString().toFloat()
        canny.factor2 = findViewById<EditText>(R.id.cannyFactor2).text.toString().toFloat()
        canny.factor3 = findViewById<EditText>(R.id.cannyFactor3).text.toString().toFloat()
        canny.beta = findViewById<EditText>(R.id.beta).text.toString().toFloat()

        // The caller reads the JSON under "CannyJsonData" together with the FILTER_RESULT code.
        resultIntent.putExtra("CannyJsonData",canny.toJson().toString())
        setResult(FILTER_RESULT, resultIntent)

        // Ends the activity; the result set above is delivered to the caller.
        finish()
        Toast.makeText(this, "Berechnung gestartet...", Toast.LENGTH_SHORT).show()
    }
    
        // Keeps the activity's page index and the arrow buttons in sync with the pager
        private class  PageListener : ViewPager.SimpleOnPageChangeListener() {
            /**
             * Private mirror of refCannyActivity.currentPage, updated on every selection.
             */
            private var currentPage = 0
            lateinit var refCannyActivity: CannyActivity

            override fun onPageSelected(position: Int) {
                refCannyActivity.currentPage = position
                currentPage = position
                // Page 0 hides the previous arrow; any other page hides the next arrow, which with
                // two pages means page 1.
                if (position == 0) {
                    refCannyActivity.previousBtn.visibility = View.INVISIBLE
                    refCannyActivity.previousBtn.isEnabled = false
                    refCannyActivity.nextBtn.visibility = View.VISIBLE
                    refCannyActivity.nextBtn.isEnabled = true
                } else {
                    refCannyActivity.previousBtn.visibility = View.VISIBLE
                    refCannyActivity.previousBtn.isEnabled = true
                    refCannyActivity.nextBtn.visibility = View.INVISIBLE
                    refCannyActivity.nextBtn.isEnabled = false
                }
            }
        }
}
