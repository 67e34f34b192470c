/*
 * Lets the user edit a 2x2 matrix in four text fields and turn it into a linear algebra filter.
 * getMatrixData reads the fields, wraps them in a LinearFilter inside a LinearAlgebraFilter, and
 * serializes that to JSON. The JSON is either stored in shared preferences by saveFilter or
 * returned to the calling activity by runShader. loadFilter and loadExampleFilter only write
 * values back into the fields.
 */
package edu.welvario.bilesa.ui.screens.linearAlgebra

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import edu.welvario.bilesa.R
import edu.welvario.bilesa.components.filter.LinearAlgebraFilter
import edu.welvario.bilesa.components.filter.LinearFilter

class LinearAlgebraActivity : AppCompatActivity() {

    private lateinit var textView: TextView

    private lateinit var matrixViews: Array<TextView>
    private val SHARED_PREFS = "sharedPrefs"
    /**
     * There is only this one key, so each save replaces the filter stored before it.
     */
    private val TEXT_VERTEX = "linearAlgebraVertexFilter"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_linear_algebra)

        initViewRefs()
        init()
    }

    private fun init() {
        findViewById<Button>(R.id.setFilter).setOnClickListener {
            runShader()
        }

        findViewById<Button>(R.id.saveFilter).setOnClickListener {
            saveFilter()
        }

        findViewById<Button>(R.id.loadFilter).setOnClickListener {
            loadFilter()
        }

        findViewById<Button>(R.id.loadExampleFilter).setOnClickListener {
            loadExampleFilter()
        }
    }

    fun initViewRefs() {
        textView = findViewById(R.id.infoPageText);

        // The order f_00, f_01, f_10, f_11 matches getMatrixData, so index i of a stored array
        // always maps back to the same field.
        matrixViews = arrayOf(
                findViewById<EditText>(R.id.f_00),
                findViewById<EditText>(R.id.f_01),
                findViewById<EditText>(R.id.f_10),
                findViewById<EditText>(R.id.f_11)
        )
    }

    /**
     * Saving while any field holds text that is not a number fails in getMatrixData before
     * anything is written; apply() stores the value asynchronously.
     */
    private fun saveFilter() {
        val linearAlgebraFilter = LinearAlgebraFilter()
        val sp = getSharedPreferences(SHARED_PREFS, MODE_PRIVATE)

        val editor = sp.edit()

        val linearFilter = LinearFilter()
        linearFilter.floatArray = getMatrixData()
        linearAlgebraFilter.linearFilter = linearFilter

        editor.putString(TEXT_VERTEX, linearAlgebraFilter.toJson().toString()).apply()

        Toast.makeText(this, "Filter gespeichert", Toast.LENGTH_SHORT).show()
    }

    /**
     * A missing key yields null, so the user gets a toast and the fields stay unchanged.
     */
    private fun loadFilter() {
        val sp = getSharedPreferences(SHARED_PREFS, MODE_PRIVATE)
        val json = sp.getString(TEXT_VERTEX, null)

        if (json == null) {
            Toast.makeText(this, "Keine gespeicherten Filter gefunden", Toast.LENGTH_SHORT).show()
        } else {
            val linearAlgebraFilter = LinearAlgebraFilter(json)
            val linearFilter = linearAlgebraFilter.linearFilter

            for (i in matrixViews.indices) {
                // The stored array holds one value per field.
                matrixViews[i].text = linearFilter.floatArray[i].toString()
            }
            Toast.makeText(this, "Filter geladen", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Puts 0.0, -1.0, -1.0, 0.0 into the fields as text, without saving or returning them.
     */
    private fun loadExampleFilter() {
        val matrixData = doubleArrayOf(0.0, -1.0, -1.0, 0.0)
        for (i in matrixViews.indices) {
            matrixViews[i].text = matrixData[i].toString()
        }
        Toast.makeText(this, "Beispielfilter geladen", Toast.LENGTH_SHORT).show()
    }

    /**
     * The caller receives result code FILTER_RESULT, with the JSON under the key
     * "LinearAlgebraJsonData". finish() only schedules closing, so the toast after it still
     * appears.
     */
    private fun runShader() {
        val linearAlgebraFilter = LinearAlgebraFilter()
        val returnIntent = Intent()
        val linearFilter = LinearFilter()
        linearFilter.floatArray = getMatrixData()
        linearAlgebraFilter.linearFilter = linearFilter
        returnIntent.putExtra("LinearAlgebraJsonData", linearAlgebraFilter.toJson().toString())
        setResult(FILTER_RESULT, returnIntent)
        finish()
        Toast.makeText(this, "Berechnung gestartet...", Toast.LENGTH_SHORT).show()
    }

    /**
     * Each field must hold text that String.toFloat accepts, for example "-1.0"; empty or other
     * text throws NumberFormatException.
     */
    private fun getMatrixData(): FloatArray {
        return floatArrayOf(
                findViewById<EditText>(R.id.f_00).text.toString().toFloat(),
                findViewById<EditText>(R.id.f_01).text.toString().toFloat(),
                findViewById<EditText>(R.id.f_10).text.toString().toFloat(),
                findViewById<EditText>(R.id.f_11).text.toString().toFloat()
        )
    }

    companion object {
        var FILTER_REQUEST_ROTATION = 15
        var FILTER_RESULT = 1
    }
}
