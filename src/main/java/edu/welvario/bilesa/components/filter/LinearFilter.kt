/*
 * Holds four floats, zero by default, and writes them as a JSON array under linearFilter. fromJson
 * reads back the same key, so toJson output rebuilds an equal filter.
 */
package edu.welvario.bilesa.components.filter

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class LinearFilter {
    var floatArray: FloatArray = FloatArray(4)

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
        filter.put("linearFilter", matrixJson)
        return filter
    }

    @Throws(JSONException::class)
    private fun fromJson(jsonString: String) {
        val jsonObject = JSONObject(jsonString)
        val matrixJson = jsonObject.getJSONArray("linearFilter")
        // A source array longer than four entries throws ArrayIndexOutOfBoundsException; a shorter
        // one leaves the remaining entries at zero.
        for (i in 0 until matrixJson.length()) {
            floatArray[i] = matrixJson.getDouble(i).toFloat()
        }
    }
}
