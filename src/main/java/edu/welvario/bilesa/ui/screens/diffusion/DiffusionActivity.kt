package edu.welvario.bilesa.ui.screens.diffusion

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Typeface
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager.widget.ViewPager

import edu.welvario.bilesa.R
import edu.welvario.bilesa.components.filter.DiffusionFilter
import edu.welvario.bilesa.components.filter.Filter
import edu.welvario.bilesa.helper.Helper

import unnamed.PageAdapter3x3

/**
 * Aktivität, die die GUI des Diffusionsfilters verwaltet
 */
class DiffusionActivity : AppCompatActivity(){

    /** PadingAddon für schöneres Erscheinungsbild bei Fragment-Slide */
    private val PADDING_DP :Float = 15f

    /** Referenz auf den verwendeten PageListener */
    private var pageListener = PageListener()


    /** PagerAdapter um weitere Fragmente verwalten zu können */
    private lateinit var pagerAdapter: PageAdapter3x3
    /** Referenzierungen für den Mülleimer */
    private lateinit var garbageImage :Bitmap
    private lateinit var garbageBtn :ImageView

    /** TextView für die PunkteAnzeige */
    private lateinit var textView: TextView

    /** Name und Schlüssel der SharedPreferences für das Speichern des Filters */
    private val SHARED_PREFS = "sharedPrefs"
    private val TEXT = "diffusionFilter"
    private val LOOPS_MISSING = "Bitte geben Sie die Anzahl der Durchläufe ein"

    /** Request- und Resultcode für den Filter */
    companion object {
        var FILTER_RESULT = 1
        var FILTER_REQUEST = 5
    }

    /** speichert das Zu löschende Fragment */
    private var deletePage = -1

    var currentPage = 0


    override fun onCreate(savedInstanceState: Bundle?) {


        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_diffusion)

        init()

    }

    /**
     * Initieren aller notwendigen Komponenten, die letztlich auch die App verwendet
     */
    private fun init(){

        garbageImage = BitmapFactory.decodeResource(resources,R.raw.garbage)

        garbageBtn = findViewById(R.id.garbageBtn)
        garbageBtn.setImageBitmap(garbageImage)
        garbageBtn.visibility = View.VISIBLE
        garbageBtn.isEnabled = true

        textView = findViewById(R.id.pointsView)


        findViewById<Button>(R.id.setFilter)
            .setOnClickListener {
                runShader()
            }

        findViewById<Button>(R.id.saveFilter)
            .setOnClickListener {
                saveFilter()
            }

        findViewById<Button>(R.id.loadFilter)
            .setOnClickListener {
                loadFilter()
            }

        findViewById<Button>(R.id.loadExampleFilter)
            .setOnClickListener {
                loadExampleFilter()
            }

        garbageBtn.setOnClickListener{
            removeFragment()
        }


        // initialisiert den PagerAdapter
        pagerAdapter = PageAdapter3x3(this.supportFragmentManager)
        pagerAdapter.addFragment()
        pagerAdapter.addFragment(isAddFragment = true)


        // Setzt Abstand zwischen den Fragmenten SlideView
        findViewById<ViewPager>(R.id.pageViewerMatrix).clipToPadding = false
        // The padding on both sides lets the neighbouring pages show at the edges. The margin is
        // half the padding under integer division, e.g. 45 px padding gives a 22 px margin.
        val pageOverlap :Int = Helper.dpToPx(PADDING_DP, applicationContext).toInt()
        findViewById<ViewPager>(R.id.pageViewerMatrix).setPadding(pageOverlap, 0, pageOverlap,0)
        findViewById<ViewPager>(R.id.pageViewerMatrix).pageMargin = pageOverlap/2


        // Set PagerViewer für Fragmentleiste
        findViewById<ViewPager>(R.id.pageViewerMatrix).adapter = pagerAdapter

        //Referenz auf unsere Aktivität
        pageListener.refDiffusionActivity = this
        pagerAdapter.setRefDiff(this)

        //PageListener startet
        findViewById<ViewPager>(R.id.pageViewerMatrix).addOnPageChangeListener(pageListener)


        setViewPoints()
    }

    /**
     * entfernt ein Fragment aus dem PagerAdapter
     */
    private fun removeFragment() {
        // A count of 1 means only the add page is left, so there is nothing to delete.
        if(pagerAdapter.count == 1){
            garbageBtn.visibility = View.INVISIBLE
            garbageBtn.isEnabled = false
            return
        }

        // deletePage stays -1 whenever no deletion is pending; PageListener checks for that value.
        deletePage = this.currentPage


        // entfernen des 1. Fragments
        if(this.currentPage == 0){
            pagerAdapter.deleteFragment(deletePage)

            // The message numbers matrices from 1, while page indices start at 0.
            showMessage("Matrix ${deletePage+1} erfolgreich gelöscht")

            deletePage = -1
            setViewPoints()
        }

        // sonst erst zur vorherigen Seite sliden, gelöscht wird im PageListener
        else {
            setFragment(deletePage - 1)
        }


    }

    /**
     * Setzt das Fragment auf eine bestimmte Position
     */

    private fun setFragment(fragNumber :Int){
        findViewById<ViewPager>(R.id.pageViewerMatrix).setCurrentItem(fragNumber, true)
    }


    // Ein Punkt je Matrix, die aktuelle Seite wird fett dargestellt
    fun setViewPoints() {

        val builder: SpannableStringBuilder = SpannableStringBuilder()

        // The adapter always ends with the add page, so count-1 is the number of matrices and only
        // indices 0..count-2 hold matrix data. One dot is drawn per matrix; with count 3 the text
        // is "..".
        if(pagerAdapter.count-1 > 0){
            for(i in 0..(pagerAdapter.count-2))
                builder.append(".")
        }

        // The add page has no dot, so it is never made bold. With count 3 and currentPage 1, the
        // span covers character 1 to 2.
        if(this.currentPage != pagerAdapter.count-1){
            val boldSpannable = StyleSpan(Typeface.BOLD)
            builder.setSpan(boldSpannable, currentPage, (this.currentPage+1), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }

        val bigSpannable = RelativeSizeSpan(5f)

        builder.setSpan(bigSpannable, 0 , (pagerAdapter.count -1), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        textView.text = builder
    }



    private fun saveFilter(){

        val filter = DiffusionFilter()
        if (findViewById<EditText>(R.id.loopCounter).text.toString().toIntOrNull() == null) return showMessage(LOOPS_MISSING)

        val sharedPreference =  getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE)

        val text = sharedPreference.getString(TEXT, null)

        var editor = sharedPreference.edit()


        val dialogClickListener = DialogInterface.OnClickListener { dialog, which ->
            when (which) {
                DialogInterface.BUTTON_POSITIVE -> {


                    overrideSavedFilter(filter)


                    // apply() writes the preferences asynchronously, so the toast can appear
                    // before the write has finished.
                    editor.putString(TEXT, filter.toJson().toString()).apply()


                    showMessage("Filter gespeichert")
                }
                DialogInterface.BUTTON_NEGATIVE -> {
                    // Abbrechen
                }
            }
        }

        // Only one filter is stored, under the key TEXT. If a filter already exists, it is
        // overwritten only after the user confirms, and the matrices are read at the moment Yes is
        // pressed.
        if(text == null){
            overrideSavedFilter(filter)

            editor.putString(TEXT, filter.toJson().toString()).apply()

            showMessage("Filter gespeichert")
        } else {

            val builder = AlertDialog.Builder(this)
            builder.setMessage("Filter bereits vorhanden, überschreiben?").setPositiveButton(
                "Yes",
                dialogClickListener
            )
                .setNegativeButton("No", dialogClickListener).show()


        }

    }


    private fun overrideSavedFilter(filter :DiffusionFilter){

        val loops = findViewById<EditText>(R.id.loopCounter)
        // saveFilter has checked that loopCounter holds an integer.
        filter.loopCount = loops.text.toString().toInt()


        //Füge selektierte Matrizen hinzu
        for (index in 0..(pagerAdapter.count-2))
        {
            // speichere Daten ab
            var matrix = Filter()
            matrix.factor = pagerAdapter.getFactorData(index)
            matrix.floatArray = pagerAdapter.getMatrixData(index)

            filter.addFilter(matrix)
        }
    }


    private fun loadFilter(){

        // The old fragments are cleared before the new adapter is set. Otherwise the old pages
        // would still be held by the fragment manager.
        pagerAdapter.clearFragmentList()
        pagerAdapter = PageAdapter3x3(this.supportFragmentManager)

        // Setzt Abstand zwischen den Fragmenten SlideView
        findViewById<ViewPager>(R.id.pageViewerMatrix).clipToPadding = false
        val pageOverlap :Int = Helper.dpToPx(PADDING_DP, applicationContext).toInt()
        findViewById<ViewPager>(R.id.pageViewerMatrix).setPadding(pageOverlap, 0, pageOverlap,0)
        findViewById<ViewPager>(R.id.pageViewerMatrix).pageMargin = pageOverlap/2

        findViewById<ViewPager>(R.id.pageViewerMatrix).adapter = pagerAdapter



        val sharedPreference =  getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE)

        val savedFilter = sharedPreference.getString(TEXT, null)

        // With no saved filter, the pager falls back to the same start layout as init(): one empty
        // matrix plus the add page.
        if(savedFilter == null){

            showMessage("Keine gespeicherten Filter gefunden")


            pagerAdapter.setRefDiff(this)
            pagerAdapter.addFragment()
            pagerAdapter.addFragment(isAddFragment = true)

            pagerAdapter.notifyDataSetChanged()
            // The new adapter starts on page 0 without calling the listener.
            pageListener.onPageSelected(0)

            return
        }

        val filter = DiffusionFilter(savedFilter)


        // Each stored matrix becomes one page in stored order, and the add page is appended last
        // to keep the adapter invariant.
        for(index in 0 until filter.filterCount){
            val data = filter.filterList[index]


            pagerAdapter.addFragment(data.floatArray, data.factor)
        }
        pagerAdapter.addFragment(isAddFragment = true)

        findViewById<EditText>(R.id.loopCounter).setText(filter.loopCount.toString())

        //Referenz auf unsere Aktivität
        pageListener.refDiffusionActivity = this
        pagerAdapter.setRefDiff(this)

        //PageListener startet
        findViewById<ViewPager>(R.id.pageViewerMatrix).addOnPageChangeListener(pageListener)

        pagerAdapter.notifyDataSetChanged()
        // The new adapter starts on page 0 without calling the listener.
        pageListener.onPageSelected(0)

    }


    /**
     *Fügt als Startfilter einen Beispielfilter hinzu um etwas schnelles zu haben
     */
    private fun loadExampleFilter(){
        pagerAdapter.clearFragmentList()
        pagerAdapter = PageAdapter3x3(this.supportFragmentManager)

        // Setzt Abstand zwischen den Fragmenten SlideView
        findViewById<ViewPager>(R.id.pageViewerMatrix).clipToPadding = false
        val pageOverlap :Int = Helper.dpToPx(PADDING_DP, applicationContext).toInt()
        findViewById<ViewPager>(R.id.pageViewerMatrix).setPadding(pageOverlap, 0, pageOverlap,0)
        findViewById<ViewPager>(R.id.pageViewerMatrix).pageMargin = pageOverlap/2

        findViewById<ViewPager>(R.id.pageViewerMatrix).adapter = pagerAdapter

        // Init Filter
        val matrices = mutableListOf<FloatArray>()

        val FilterLoopCount = 50


        // Examplary Filter
        matrices.add(floatArrayOf(0f, 0f, 0f, 1f, -2f, 1f, 0f, 0f, 0f))
        matrices.add(floatArrayOf(0f, 0f, 0f, 1f, -2f, 1f, 0f, 0f, 0f))


        val FilterFactor = 0.1f
        // Each matrix in the list is added FilterCounter times, so a value of 1 adds each example
        // matrix exactly once.
        val FilterCounter = 1

        repeat(FilterCounter){
            matrices.forEach {
                pagerAdapter.addFragment(it, FilterFactor)
            }
        }


        pagerAdapter.addFragment(isAddFragment = true)

        findViewById<EditText>(R.id.loopCounter).setText(FilterLoopCount.toString())

        //Referenz auf unsere Aktivität
        pageListener.refDiffusionActivity = this
        pagerAdapter.setRefDiff(this)

        //PageListener startet
        findViewById<ViewPager>(R.id.pageViewerMatrix).addOnPageChangeListener(pageListener)

        pagerAdapter.notifyDataSetChanged()
        // The new adapter starts on page 0 without calling the listener.
        pageListener.onPageSelected(0)

        showMessage("Beispielfilter geladen")
    }




    private fun runShader(){

        val filter = DiffusionFilter()
        val intent = Intent()

        // wandle parameter in Filter um
        val loops = findViewById<EditText>(R.id.loopCounter)
        filter.loopCount = loops.text.toString().toIntOrNull() ?: return showMessage(LOOPS_MISSING)


        //Füge selektierte Matrizen hinzu
        for (index in 0..(pagerAdapter.count-2))
        {
            // speichere Daten ab
            var matrix = Filter()
            matrix.factor = pagerAdapter.getFactorData(index)
            matrix.floatArray = pagerAdapter.getMatrixData(index)

            filter.addFilter(matrix)
        }



        // Filter als JSON an die aufrufende Aktivität zurückgeben
        intent.putExtra("DiffusionJsonData", filter.toJson().toString())
        // The result code is FILTER_RESULT (1), not RESULT_OK, so the calling activity has to
        // compare against FILTER_RESULT to read "DiffusionJsonData".
        setResult(FILTER_RESULT,intent)
        finish()

        showMessage("Berechnung gestartet...")
    }


    /**
     * Der PageListener ermittelt die aktuelle Seite auf der wir uns befinden, um den Mülleimer
     * zu steuern und vorgemerkte Fragmente zu löschen.
     *
     */
    private class PageListener : ViewPager.SimpleOnPageChangeListener(){

        private var currentPage :Int = 0

        public lateinit var refDiffusionActivity :DiffusionActivity

        override fun onPageSelected(position: Int) {

            // The activity's copy of the page index is what removeFragment uses to decide which
            // page to delete.
            refDiffusionActivity.currentPage = position

            currentPage = position

            val arraySize :Int = refDiffusionActivity.pagerAdapter.count

            // The first page can be deleted only if at least one matrix exists besides the add
            // page.
            if (currentPage == 0 && arraySize > 1){ // unsere erste Seite
                refDiffusionActivity.garbageBtn.visibility = View.VISIBLE
                refDiffusionActivity.garbageBtn.isEnabled = true
            }

            else if(currentPage != 0 && currentPage < (arraySize - 1)) { // Normale Seite -> Löschbar
                refDiffusionActivity.garbageBtn.visibility = View.VISIBLE
                refDiffusionActivity.garbageBtn.isEnabled = true


            } else {  // Alle Falls Keine Matrizen existieren oder eine letzte Seite -> Nicht Löschbar
                refDiffusionActivity.garbageBtn.visibility = View.INVISIBLE
                refDiffusionActivity.garbageBtn.isEnabled = false
            }

            refDiffusionActivity.setViewPoints()

        }

        // Löscht das vorgemerkte Fragment, sobald der Slide beendet ist
        override fun onPageScrollStateChanged(state: Int) {


            // Scroll state changes with no pending deletion are ignored. After a deletion the
            // marker is reset to -1, so each page is removed once.
            if (refDiffusionActivity.deletePage != -1 && state == ViewPager.SCROLL_STATE_IDLE) {
                refDiffusionActivity.pagerAdapter.deleteFragment(refDiffusionActivity.deletePage)

                refDiffusionActivity.showMessage("Matrix ${refDiffusionActivity.deletePage +1} erfolgreich gelöscht")

                refDiffusionActivity.deletePage = -1
                refDiffusionActivity.setViewPoints()

            }
        }
    }
    private fun showMessage(msg :String){
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }
}
