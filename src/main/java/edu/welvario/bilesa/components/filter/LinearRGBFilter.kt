/*
 * Holds a nine-value float array and two three-value float vectors and converts them to and from a
 * JSON object keyed "filter", "vector1" and "vector2". toJson writes each array in index order.
 * The string constructor parses that same shape back into the fields, so the text of toJson() can
 * be read again by that constructor.
 */
package edu.welvario.bilesa.components.filter

import org.json.JSONArray
import org.json.JSONObject

class LinearRGBFilter() {

    var floatArray = FloatArray(9)
    var vector1 = FloatArray(3)
    var vector2 = FloatArray(3)

    /**
     * Deserialize JSON
     */
    constructor(jsonString: String) : this() {
        fromJson(jsonString)
    }

    /**
     * Serialize this class to JSONObject
     * @return JSONObject
     */
    fun toJson(): JSONObject {
        val filter = JSONObject()
        val matrixJson = JSONArray()
        val vector1Json = JSONArray()
        val vector2Json = JSONArray()
        for(i1 in floatArray.indices){
            matrixJson.put(i1, floatArray[i1])
        }
        for(i1 in vector1.indices){
            vector1Json.put(i1, vector1[i1])
        }
        for(i1 in vector2.indices){
            vector2Json.put(i1, vector2[i1])
        }
        filter.put("filter", matrixJson)
        filter.put("vector1", vector1Json)
        filter.put("vector2", vector2Json)
        return filter
    }

    /**
     * Deserialize JSON to this class
     * @param jsonString String
     */
    private fun fromJson(jsonString: String) {
        val jsonObject = JSONObject(jsonString)
        val matrixJson = jsonObject.getJSONArray("filter")
        val vector1Json = jsonObject.getJSONArray("vector1")
        val vector2Json = jsonObject.getJSONArray("vector2")
        // Loops run over each JSON array's length: more entries than the fixed sizes (9 and 3)
        // throw an index exception. Fewer entries leave the rest of a field unchanged, which is
        // zero on a fresh instance.
        for(i1 in 0 until matrixJson.length()){
            floatArray[i1] = matrixJson.getDouble(i1).toFloat()
        }
        for(i1 in 0 until vector1Json.length()){
            vector1[i1] = vector1Json.getDouble(i1).toFloat()
        }
        for(i1 in 0 until vector2Json.length()){
            vector2[i1] = vector2Json.getDouble(i1).toFloat()
        }
    }
}
