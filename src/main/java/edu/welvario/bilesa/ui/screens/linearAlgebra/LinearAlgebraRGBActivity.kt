/*
 * Lets the user type a 3x3 matrix and two 3-component vectors into text fields, then packs them
 * into a LinearRGBFilter held by a LinearAlgebraRGBFilter. That packed filter is either returned
 * as JSON to the calling activity, followed by finishing this screen, or stored as JSON under one
 * SharedPreferences key. Loading reverses this: it rebuilds the wrapper from the stored JSON and
 * writes the values back into the fields. initViewRefs must run before any button handler, because
 * every handler reads the lateinit view arrays.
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
import edu.welvario.bilesa.components.filter.LinearAlgebraRGBFilter
import edu.welvario.bilesa.components.filter.LinearRGBFilter

class LinearAlgebraRGBActivity : AppCompatActivity() {


    private lateinit var textView: TextView
    private lateinit var vector1View: Array<TextView>
    private lateinit var vector2View: Array<TextView>
    private lateinit var matrixViews: Array<TextView>
    /**
     * There is one preferences file and one key, so each save overwrites the previously saved
     * filter.
     */
    private val SHARED_PREFS = "sharedPrefs"
    private val TEXT_FRAGMENT = "linearAlgebraFragmentFilter"

    companion object{
        var FILTER_REQUEST_ROTATION_RGB = 16
        /**
         * Passed to setResult as the result code in place of RESULT_OK, so the caller must check
         * for this value.
         */
        var FILTER_RESULT = 1

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_linear_algebra_rgb)
        // The view arrays are assigned before the listeners are registered, so no click can reach
        // an uninitialised lateinit field.
        initViewRefs()
        init()
    }

    private fun init()
    {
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

    /**
     * The EditText fields are stored in TextView arrays, which works because EditText extends
     * TextView. In matrixViews, index 1 holds f_10 and index 3 holds f_01.
     */
    fun initViewRefs() {
        textView = findViewById(R.id.infoPageText)

        vector1View = arrayOf(
            findViewById<EditText>(R.id.v1_00),
            findViewById<EditText>(R.id.v1_01),
            findViewById<EditText>(R.id.v1_02)
        )

        vector2View = arrayOf(
            findViewById<EditText>(R.id.v2_00),
            findViewById<EditText>(R.id.v2_01),
            findViewById<EditText>(R.id.v2_02)
        )

        // matrix fields in column-major order
        matrixViews = arrayOf(
            findViewById<EditText>(R.id.f_00),
            findViewById<EditText>(R.id.f_10),
            findViewById<EditText>(R.id.f_20),
            findViewById<EditText>(R.id.f_01),
            findViewById<EditText>(R.id.f_11),
            findViewById<EditText>(R.id.f_21),
            findViewById<EditText>(R.id.f_02),
            findViewById<EditText>(R.id.f_12),
            findViewById<EditText>(R.id.f_22)
        )
    }

    /**
     * Every field is parsed before anything is written. A blank or non-numeric field makes toFloat
     * throw, and then nothing is saved. apply() commits the write asynchronously.
     */
    private fun saveFilter() {
        val linear = LinearAlgebraRGBFilter()
        val sharedPreference = getSharedPreferences(SHARED_PREFS, MODE_PRIVATE)
        val editor = sharedPreference.edit()
        val filter = LinearRGBFilter()
        filter.floatArray = getMatrixData()
        filter.vector1 = getVector1Data()
        filter.vector2 = getVector2Data()
        linear.linearRGBFilter = filter
        editor.putString(TEXT_FRAGMENT, linear.toJson().toString()).apply()
        Toast.makeText(this, "Filter gespeichert", Toast.LENGTH_SHORT).show()


    }

    private fun loadFilter() {
        val sharedPreference = getSharedPreferences(SHARED_PREFS, MODE_PRIVATE)
        // The result is null only when nothing has been saved under the key yet.
        val jsonString = sharedPreference.getString(TEXT_FRAGMENT, null)

        if (jsonString == null) {
            Toast.makeText(this, "Keine gespeicherten Filter gefunden", Toast.LENGTH_SHORT).show()
            return
        }

        val linear = LinearAlgebraRGBFilter(jsonString)
        val filter = linear.linearRGBFilter

        // These loops run over the view array lengths (9, 3, 3), so the stored arrays must be at
        // least that long.
        for (i in matrixViews.indices) {
            matrixViews[i].text = filter.floatArray[i].toString()
        }
        for (i in vector1View.indices) {
            vector1View[i].text = filter.vector1[i].toString()
        }
        for (i in vector2View.indices) {
            vector2View[i].text = filter.vector2[i].toString()
        }
    }

    private fun loadExampleFilter() {
        // In column-major order, the 1.0 values at indices 1 and 3 sit at (row 1, column 0) and
        // (row 0, column 1). This swaps the first two components and keeps the third.
        val filter = doubleArrayOf(
            0.0, 1.0, 0.0,
            1.0, 0.0, 0.0,
            0.0, 0.0, 1.0
        )

        val vector1 = doubleArrayOf(
            0.0, 0.0, 0.0,
        )

        val vector2 = doubleArrayOf(
            0.0, 0.0, 0.0,
        )


        // Double.toString gives text such as "1.0", which the getters parse back with toFloat.
        for (i in matrixViews.indices) {
            matrixViews[i].text = filter[i].toString()
        }
        for (i in vector1View.indices) {
            vector1View[i].text = vector1[i].toString()
        }
        for (i in vector2View.indices) {
            vector2View[i].text = vector2[i].toString()
        }


        Toast.makeText(this, "Beispielfilter geladen", Toast.LENGTH_SHORT).show()
    }

    private fun runShader()
    {
        // The same packing as saveFilter is used here, but the JSON goes into the result intent
        // under "LinearAlgebraRGBJsonData".
        val linear = LinearAlgebraRGBFilter()
        val intent = Intent()
        val filter = LinearRGBFilter()
        filter.floatArray = getMatrixData()
        filter.vector1 = getVector1Data()
        filter.vector2 = getVector2Data()
        linear.linearRGBFilter = filter
        intent.putExtra("LinearAlgebraRGBJsonData", linear.toJson().toString())
        // setResult comes before finish so the result is attached when the activity closes. The
        // toast call after finish still runs, because finish does not return early from this
        // method.
        setResult(FILTER_RESULT, intent)
        finish()
        Toast.makeText(this, "Berechnung gestartet...", Toast.LENGTH_SHORT).show()
    }

    private fun getVector2Data(): FloatArray
    {
        // Reads the fields in index order. Text such as "" or "1,5" makes toFloat throw
        // NumberFormatException.
        return floatArrayOf(
            vector2View[0].text.toString().toFloat(),
            vector2View[1].text.toString().toFloat(),
            vector2View[2].text.toString().toFloat())
    }

    private fun getVector1Data(): FloatArray
    {
        return floatArrayOf(
            vector1View[0].text.toString().toFloat(),
            vector1View[1].text.toString().toFloat(),
            vector1View[2].text.toString().toFloat())
    }

    private fun getMatrixData(): FloatArray
    {
        // The output order follows matrixViews, so the array is column-major: element 3 is row 0,
        // column 1.
        return floatArrayOf(
            matrixViews[0].text.toString().toFloat(),
            matrixViews[1].text.toString().toFloat(),
            matrixViews[2].text.toString().toFloat(),
            matrixViews[3].text.toString().toFloat(),
            matrixViews[4].text.toString().toFloat(),
            matrixViews[5].text.toString().toFloat(),
            matrixViews[6].text.toString().toFloat(),
            matrixViews[7].text.toString().toFloat(),
            matrixViews[8].text.toString().toFloat())
    }
}
