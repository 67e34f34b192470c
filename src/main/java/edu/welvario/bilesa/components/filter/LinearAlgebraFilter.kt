package edu.welvario.bilesa.components.filter

import org.json.JSONArray
import org.json.JSONObject

/**
 * Linear Filter
 */
class LinearAlgebraFilter {
    private var filter: LinearFilter

    constructor() {
        filter = LinearFilter()
    }

    constructor(jsonString: String) {
        filter = LinearFilter()
        fromJson(jsonString)
    }

    /**
     * Returns the live array of the current LinearFilter, not a copy.
     */
    val matrix: FloatArray
        get() = filter.floatArray

    /**
     * The setter keeps the current LinearFilter object and takes over the other filter's array
     * reference. Afterwards both filters share one array.
     */
    var linearFilter: LinearFilter
        get() = filter
        set(linear) {
            filter.floatArray = linear.floatArray
        }

    /**
     * Make it possible to get a LinearAlgebraFilter as JSON
     *
     * @return json object
     * @throws JSONException
     */
    fun toJson(): JSONObject {
        val linearAlgebraAsJson = JSONObject()
        val filtersAsJson = JSONArray()
        // The single filter is wrapped in a one-element array, which is the shape fromJson reads
        // back.
        filtersAsJson.put(filter.toJson())
        linearAlgebraAsJson.put("linearFilter", filtersAsJson)
        return linearAlgebraAsJson
    }

    /**
     * Setup Linear Algebra Filter from JSON
     *
     * @param jsonString the json string
     * @throws JSONException
     */
    private fun fromJson(jsonString: String) {
        val jsonObject = JSONObject(jsonString)
        val jsonFilters = jsonObject.getJSONArray("linearFilter")
        // Each element replaces filter, so only the last one remains. An empty array keeps the
        // default filter.
        for (i in 0 until jsonFilters.length()) {
            val filterJson = jsonFilters.getJSONObject(i)
            filter = LinearFilter(filterJson.toString())
        }
    }
}
