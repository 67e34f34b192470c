/*
 * Holds two double factors and writes them to a JSONObject under the keys factor1 and factor2.
 */
package edu.welvario.bilesa.components.filter

import org.json.JSONObject

class ComplexFilter {
    var factor1 = 0.0
    var factor2 = 0.0

    fun toJson(): JSONObject {
        val filter = JSONObject()
        filter.put("factor1", factor1)
        filter.put("factor2", factor2)
        return filter
    }
}
