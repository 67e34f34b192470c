package edu.welvario.bilesa.components.settings

import android.content.Context
import edu.welvario.bilesa.components.settings.data.SettingsData
import edu.welvario.bilesa.components.settings.data.SettingsEditor

/**
 * One setting: its name, and its stored value read and written through SettingsEditor.
 */
class Setting(context: Context, private val settingsData: SettingsData) {
    private val editor = SettingsEditor(context)

    val name: String = context.getString(settingsData.nameRes)

    val valueInt: Int
        get() = editor.getInt(settingsData)

    fun setValue(value: Int) {
        editor.putInt(settingsData, value)
    }
}
