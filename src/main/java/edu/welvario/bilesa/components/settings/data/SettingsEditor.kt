/*
 * Reads and writes settings in the default shared preferences, resolving a SettingsData's resource
 * ids into the preference key and default value. Each accessor first checks the setting's dataType
 * and bails out on a mismatch; writes go through one editor kept for the object's life.
 */
package edu.welvario.bilesa.components.settings.data

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager

class SettingsEditor (private val context: Context) {
    private val preferences: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
    private val editor: SharedPreferences.Editor = preferences.edit()

    init {
        editor.apply()
    }

    fun getInt(settingsData: SettingsData): Int {
        // A non-Int setting yields 0 rather than its default; the default comes from an integer
        // resource.
        if (settingsData.dataType != SettingsDataType.Int) return 0

        return preferences.getInt(getStringRes(settingsData.keyRes), getIntRes(settingsData.defaultRes))
    }

    fun getString(settingsData: SettingsData) : String? {
        if (settingsData.dataType != SettingsDataType.String) return null

        // Here defaultRes is read as a string resource, so a String setting needs a string
        // default.
        return preferences.getString(getStringRes(settingsData.keyRes), getStringRes(settingsData.defaultRes))
    }

    fun putInt(settingsData: SettingsData, value: Int) {
        if (settingsData.dataType != SettingsDataType.Int) return

        editor.putInt(getStringRes(settingsData.keyRes), value)
        // commit writes synchronously before returning.
        editor.commit()
    }

    fun putString(settingsData: SettingsData, value: String) {
        if(settingsData.dataType != SettingsDataType.String) return

        editor.putString(getStringRes(settingsData.keyRes), value)
        editor.commit()
    }


    private fun getStringRes(res: Int) : String {
        return context.resources.getString(res)
    }

    private fun getIntRes(res: Int) : Int {
        return context.resources.getInteger(res)
    }
}
