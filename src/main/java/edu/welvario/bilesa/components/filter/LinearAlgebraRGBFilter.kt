/*
 * Wraps one LinearRGBFilter and moves its matrix and two vectors in and out of JSON. The string
 * constructor fills a new LinearRGBFilter through fromJson.
 */
package edu.welvario.bilesa.components.filter

import org.json.JSONObject

/**
 * RGB Linear Filter
 */
class LinearAlgebraRGBFilter {
    private val filter: LinearRGBFilter

    constructor() {
        filter = LinearRGBFilter()
    }

    constructor(jsonString: String) {
        filter = LinearRGBFilter()
        fromJson(jsonString)
    }

    /**
     * The setter keeps the held object and assigns the given filter's floatArray, vector1 and
     * vector2 to it, so later reads through the getter see those arrays.
     */
    var linearRGBFilter: LinearRGBFilter
        get() = filter
        set(linear) {
            filter.floatArray = linear.floatArray
            filter.vector1 = linear.vector1
            filter.vector2 = linear.vector2
        }

    /**
     * Make it possible to get a LinearAlgebraRGBFilter as JSON
     *
     * @return json object
     * @throws JSONException
     */
    fun toJson(): JSONObject {
        val linearAlgebraAsJson = JSONObject()
        linearAlgebraAsJson.put("linearFilter", filter.toJson())
        return linearAlgebraAsJson
    }

    /**
     * Setup Linear Algebra Filter from JSON
     *
     * @param jsonString the json string
     * @throws JSONException
     */
    private fun fromJson(jsonString: String) {
        // Expects an object under linearFilter that holds the arrays filter, vector1 and vector2,
        // and a missing key throws JSONException. Each value is written into the array already
        // held, so a JSON array longer than its target throws ArrayIndexOutOfBoundsException.
        val jsonObject = JSONObject(jsonString)
        val linearFilterJson = jsonObject.getJSONObject("linearFilter")
        val jsonMatrix = linearFilterJson.getJSONArray("filter")
        val jsonVector1 = linearFilterJson.getJSONArray("vector1")
        val jsonVector2 = linearFilterJson.getJSONArray("vector2")
        for (i in 0 until jsonMatrix.length()) {
            filter.floatArray[i] = jsonMatrix.getDouble(i).toFloat()
        }
        for (i in 0 until jsonVector1.length()) {
            filter.vector1[i] = jsonVector1.getDouble(i).toFloat()
        }
        for (i in 0 until jsonVector2.length()) {
            filter.vector2[i] = jsonVector2.getDouble(i).toFloat()
        }
    }
}
