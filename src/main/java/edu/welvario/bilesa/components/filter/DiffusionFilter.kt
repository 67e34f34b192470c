package edu.welvario.bilesa.components.filter

import org.json.JSONArray
import org.json.JSONObject

/**
 * Diff manager that delegate complex Filter to some atomic ones
 */
class DiffusionFilter {
    /**
     * Read back from JSON without any range check.
     */
    var loopCount = 1
    private val filters: ArrayList<Filter>

    constructor() {
        filters = ArrayList()
    }

    constructor(jsonString: String) {
        filters = ArrayList()
        fromJson(jsonString)
    }

    val filterCount: Int
        get() = filters.size

    fun addFilter(filter: Filter) {
        filters.add(filter)
    }

    /**
     * This is the internal list, not a copy. Adding or removing entries through it changes this
     * filter.
     */
    val filterList: ArrayList<Filter>
        get() = filters

    val matrix: FloatArray
        get() {
            // The kernel is the factor-weighted sum of all filters. Example: factors 0.5 and 2
            // with entry 0 values 4 and 1 give 0.5*4 + 2*1 = 4. With no filters, every entry is 0.
            val floatArray = FloatArray(9)
            for (element in filters) {
                for (i in floatArray.indices) floatArray[i] += element.floatArray[i] * element.factor
            }
            return floatArray
        }

    /**
     * Make it possible to get a DiffusionFilter as JSON
     *
     * @return json object
     * @throws JSONException
     */
    fun toJson(): JSONObject {
        val diffusionAsJson = JSONObject()
        val filtersAsJson = JSONArray()
        diffusionAsJson.put("loopCount", loopCount)
        for (element in filters) {
            filtersAsJson.put(element.toJson())
        }
        diffusionAsJson.put("filters", filtersAsJson)
        return diffusionAsJson
    }

    /**
     * Setup Diffusion Filter from JSON
     *
     * @param jsonString the json string
     * @throws JSONException
     */
    private fun fromJson(jsonString: String) {
        val jsonObject = JSONObject(jsonString)
        loopCount = jsonObject.getInt("loopCount")
        // Loaded filters replace any existing ones instead of being appended.
        filters.clear()
        val jsonFilters = jsonObject.getJSONArray("filters")
        for (i in 0 until jsonFilters.length()) {
            val filterJson = jsonFilters.getJSONObject(i)
            // Each entry must carry the "filter" and "factor" keys that Filter.toJson writes.
            filters.add(Filter(filterJson.toString()))
        }
    }
}
