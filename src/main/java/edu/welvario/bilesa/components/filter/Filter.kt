/*
 * Holds one nine-entry matrix with its weight and converts it to and from JSON using the keys
 * filter and factor. DiffusionFilter rebuilds each of its filters through the string constructor.
 */
package edu.welvario.bilesa.components.filter

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Atomic Filter
 */
class Filter {
    var floatArray = FloatArray(9)
    var factor = 0f

    constructor()
    @Throws(JSONException::class)
    constructor(jsonString: String) {
        fromJson(jsonString)
    }

    @Throws(JSONException::class)
    fun toJson(): JSONObject {
        val filter = JSONObject()
        val matrixJson = JSONArray()
        for (f in floatArray) {
            matrixJson.put(f)
        }
        filter.put("filter", matrixJson)
        filter.put("factor", factor)
        return filter
    }

    /**
     * More than nine array entries throw ArrayIndexOutOfBoundsException; fewer leave the remaining
     * entries at zero.
     */
    @Throws(JSONException::class) private fun fromJson(jsonString: String) {
        val jsonObject = JSONObject(jsonString)
        factor = jsonObject.getDouble("factor").toFloat()
        val matrixJson = jsonObject.getJSONArray("filter")
        for (i in 0 until matrixJson.length()) {
            floatArray[i] = matrixJson.getDouble(i).toFloat()
        }
    }
}
