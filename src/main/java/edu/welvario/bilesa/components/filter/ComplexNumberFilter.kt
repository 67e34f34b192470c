package edu.welvario.bilesa.components.filter

import org.json.JSONException
import org.json.JSONObject

/**
 * Complex Filter
 */
class ComplexNumberFilter {
    val complexFilter: ComplexFilter

    constructor() {
        complexFilter = ComplexFilter()
    }

    /**
     * Expects the flat factor1/factor2 object written by ComplexFilter.toJson, not the
     * "complexFilter" wrapper from toJson. A missing key throws JSONException.
     */
    constructor(jsonString: String) {
        complexFilter = ComplexFilter()
        fromJson(jsonString)
    }

    /**
     * Read-only here. The value stays 0.0 unless it was loaded through the JSON constructor.
     */
    val factor1: Double
        get() = complexFilter.factor1

    val factor2: Double
        get() = complexFilter.factor2

    /**
     * Make it possible to get a ComplexFilter as JSON
     *
     * @return json object
     * @throws JSONException
     */
    @Throws(JSONException::class)
    fun toJson(): JSONObject {
        val complexAsJson = JSONObject()
        complexAsJson.put("complexFilter", complexFilter.toJson())
        return complexAsJson
    }

    /**
     * Setup complexFilter from JSON
     *
     * @param jsonString the json string
     * @throws JSONException
     */
    private fun fromJson(jsonString: String) {
        val jsonObject = JSONObject(jsonString)
        complexFilter.factor1 = jsonObject.getDouble("factor1")
        complexFilter.factor2 = jsonObject.getDouble("factor2")
    }
}
