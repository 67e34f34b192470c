/*
 * Wraps a CannyFilter so that its two nine-value arrays, three factors and beta can be read, beta
 * can be changed, and the filter can be loaded from or saved to JSON. The string constructor fills
 * a new CannyFilter through fromJson.
 */
package edu.welvario.bilesa.components.filter

import org.json.JSONException
import org.json.JSONObject

/**
 * Canny Edge Filter
 */
class CannyEdgeFilter {
    val cannyFilter: CannyFilter

    constructor() {
        cannyFilter = CannyFilter()
    }

    constructor(jsonString: String) {
        cannyFilter = CannyFilter()
        fromJson(jsonString)
    }

    /**
     * Returns the array held by cannyFilter rather than a new one, so writes by the caller change
     * the filter.
     */
    fun getFilter1(): FloatArray {
        val matrix = cannyFilter.filter1
        for (i in matrix.indices) {
            matrix[i] = cannyFilter.filter1[i]
        }
        return matrix
    }

    fun getFilter2(): FloatArray {
        val matrix = cannyFilter.filter2
        for (i in matrix.indices) {
            matrix[i] = cannyFilter.filter2[i]
        }
        return matrix
    }

    val factor1: Float
        get() = cannyFilter.factor1

    val factor2: Float
        get() = cannyFilter.factor2

    val factor3: Float
        get() = cannyFilter.factor3

    var beta: Float
        get() = cannyFilter.beta
        set(beta) {
            cannyFilter.beta = beta
        }

    @Throws(JSONException::class)
    fun toJson(): JSONObject {
        val cannyAsJson = JSONObject()
        cannyAsJson.put("cannyFilter", cannyFilter.toJson())
        return cannyAsJson
    }

    /**
     * Reads every key from the top level of the string, and a missing key or a non-numeric value
     * throws JSONException. An array longer than nine entries throws
     * ArrayIndexOutOfBoundsException, and a shorter one leaves the later entries at their earlier
     * values.
     */
    private fun fromJson(jsonString: String) {
        val jsonObject = JSONObject(jsonString)
        val f1 = jsonObject.getJSONArray("filter1")
        val f2 = jsonObject.getJSONArray("filter2")
        cannyFilter.factor1 = jsonObject.getDouble("factor1").toFloat()
        cannyFilter.factor2 = jsonObject.getDouble("factor2").toFloat()
        cannyFilter.factor3 = jsonObject.getDouble("factor3").toFloat()
        cannyFilter.beta = jsonObject.getDouble("beta").toFloat()
        for (i in 0 until f1.length()) {
            cannyFilter.filter1[i] = f1.getDouble(i).toFloat()
        }
        for (i in 0 until f2.length()) {
            cannyFilter.filter2[i] = f2.getDouble(i).toFloat()
        }
    }
}
