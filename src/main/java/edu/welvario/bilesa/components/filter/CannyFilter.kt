/*
 * Holds the state of a Canny filter, which is two nine-entry float arrays plus three factors and
 * beta, all starting at zero. It writes this state to JSON under the same key names that
 * CannyEdgeFilter.fromJson reads.
 */
package edu.welvario.bilesa.components.filter

import org.json.JSONArray
import org.json.JSONObject

class CannyFilter {
    var filter1: FloatArray
    var filter2: FloatArray
    var factor1 = 0f
    var factor2 = 0f
    var factor3 = 0f
    var beta = 0f

    init {
        filter1 = FloatArray(9)
        filter2 = FloatArray(9)
    }

    fun toJson(): JSONObject {
        val filter = JSONObject()
        val matrixJsonF1 = JSONArray()
        val matrixJsonF2 = JSONArray()
        for (f in filter1) {
            matrixJsonF1.put(f)
        }
        for (f in filter2) {
            matrixJsonF2.put(f)
        }
        filter.put("filter1", matrixJsonF1)
        filter.put("filter2", matrixJsonF2)
        filter.put("beta", beta)
        filter.put("factor1", factor1)
        filter.put("factor2", factor2)
        filter.put("factor3", factor3)
        return filter
    }
}
