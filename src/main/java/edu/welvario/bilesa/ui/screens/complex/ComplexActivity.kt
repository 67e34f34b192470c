/*
 * Lets the user enter two factors for a complex filter, checks that both are set and non-zero, and
 * returns them as JSON in a result Intent before closing. One filter can also be stored in and
 * read back from private SharedPreferences, or replaced by fixed example values. All these actions
 * go through the two EditText fields, which are the only state they share. Loading and the example
 * also swap the pager adapter for a new instance.
 */
package edu.welvario.bilesa.ui.screens.complex

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import edu.welvario.bilesa.R
import edu.welvario.bilesa.components.filter.ComplexFilter
import edu.welvario.bilesa.components.filter.ComplexNumberFilter

import unnamed.PageAdapter3x3NoFactor

class ComplexActivity : AppCompatActivity() {
    private lateinit var pagerAdapter: PageAdapter3x3NoFactor
    companion object {
        var FILTER_REQUEST: Int = 20
        /**
         * Result code that runShader passes to setResult together with the JSON extra.
         */
        var FILTER_RESULT: Int = 1
    }

    private val SHARED_PREFS = "sharedPrefs"
    /**
     * Single preference key: each save overwrites the previous value, so only one filter is kept.
     */
    private val TEXT = "complexFilter"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_complex)
        init()
    }

    private fun init() {

        val setFilter = findViewById<Button>(R.id.setFilter)
        setFilter.setOnClickListener { runShader() }


        val saveFilter = findViewById<Button>(R.id.saveFilter)
        saveFilter.setOnClickListener { saveFilter() }

        val loadFilter = findViewById<Button>(R.id.loadFilter)
        loadFilter.setOnClickListener { loadFilter() }

        val loadExampleFilter = findViewById<Button>(R.id.loadExampleFilter)
        loadExampleFilter.setOnClickListener { loadExampleFilter() }

        pagerAdapter = PageAdapter3x3NoFactor(supportFragmentManager)
        // The adapter starts with two fragments, and loadFilter rebuilds the same pair when
        // nothing is saved.
        pagerAdapter.addFragment()
        pagerAdapter.addFragment()
    }

    private fun saveFilter (){
        val sharedPreference = getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE)
        val editor = sharedPreference.edit()
        val filter = ComplexFilter()
        //save values from the input fields
        if (findViewById<EditText>(R.id.complexFactor1).text.isEmpty() || findViewById<EditText>(R.id.complexFactor2).text.isEmpty()) {
            Toast.makeText(this, "Bitte geben Sie alle Werte ein", Toast.LENGTH_SHORT).show()
            return
        }

        val p1 = findViewById<EditText>(R.id.complexFactor1)
        filter.factor1 = p1.text.toString().toDouble()
        val p2 = findViewById<EditText>(R.id.complexFactor2)
        filter.factor2= p2.text.toString().toDouble()

        // apply writes in the background, so the toast may appear before the value reaches
        // storage.
        editor.putString(TEXT, filter.toJson().toString()).apply()
        Toast.makeText(this, "Filter gespeichert", Toast.LENGTH_SHORT).show()
    }

    private fun loadFilter (){
        // Clears the old adapter's fragments before replacing it with a new instance.
        pagerAdapter.clearFragmentList()
        pagerAdapter = PageAdapter3x3NoFactor(supportFragmentManager)
        val sharedPreference = getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE)
        val FilterJson = sharedPreference.getString(TEXT, null)
        //if null-> use default autofilled matrix
        if (FilterJson == null) {
            Toast.makeText(this, "Keine gespeicherten Filter gefunden", Toast.LENGTH_SHORT).show()

            pagerAdapter.addFragment()
            pagerAdapter.addFragment()
            pagerAdapter.notifyDataSetChanged()

        }
        //found filter -> load to input fields
        else {
            // ComplexNumberFilter parses the stored JSON back. The factors only fill the fields,
            // and the user must still press setFilter to send them.
            val complexData = ComplexNumberFilter(FilterJson)
            val filter = complexData.complexFilter
            val p1 = findViewById<EditText>(R.id.complexFactor1)
            p1.setText(filter.factor1.toString())
            val p2 = findViewById<EditText>(R.id.complexFactor2)
           p2.setText(filter.factor2.toString())
            pagerAdapter.notifyDataSetChanged()
        }
    }

    private fun loadExampleFilter() {
        // Clear the viewpager
        pagerAdapter.clearFragmentList()
        pagerAdapter = PageAdapter3x3NoFactor(supportFragmentManager)
        // Fixed example factors: they only fill the fields and are not saved.
        val Factor1 = 1.2
        val Factor2 = 0.8
        //set the example text
        val p1 = findViewById<EditText>(R.id.complexFactor1)
        p1.setText(Factor1.toString())
        val p2 = findViewById<EditText>(R.id.complexFactor2)
        p2.setText(Factor2.toString())

        // Notify the adapter about the changes
        pagerAdapter.notifyDataSetChanged()

        Toast.makeText(this, "Beispielfilter geladen", Toast.LENGTH_SHORT).show()

    }

    private fun runShader() {
        val complex = ComplexFilter()
        val intent = Intent()

        if (findViewById<EditText>(R.id.complexFactor1).text.isEmpty() || findViewById<EditText>(R.id.complexFactor1).text.toString() == "0" || findViewById<EditText>(R.id.complexFactor1).text.toString().toDouble()== 0.0) {
            Toast.makeText(this, "Bitte geben Sie einen Wert für p1 ein", Toast.LENGTH_SHORT).show()
            return
        }
        if (findViewById<EditText>(R.id.complexFactor2).text.isEmpty() || findViewById<EditText>(R.id.complexFactor2).text.toString() == "0" || findViewById<EditText>(R.id.complexFactor2).text.toString().toDouble()== 0.0) {
            Toast.makeText(this, "Bitte geben Sie einen Wert für p2 ein", Toast.LENGTH_SHORT).show()
            return
        }

            complex.factor1 =  findViewById<EditText>(R.id.complexFactor1).text.toString().toDouble()
            complex.factor2 =  findViewById<EditText>(R.id.complexFactor2).text.toString().toDouble()

        intent.putExtra("ComplexJsonData", complex.toJson().toString())
        // The result is set before finish, so the caller receives the JSON under the key
        // ComplexJsonData.
        setResult(FILTER_RESULT, intent)
        finish()
        Toast.makeText(this, "Berechnung gestartet...", Toast.LENGTH_SHORT).show()

    }

}
