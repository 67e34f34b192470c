package edu.welvario.bilesa.components.settings

import android.content.Context
import edu.welvario.bilesa.R
import edu.welvario.bilesa.components.settings.data.SettingsData
import edu.welvario.bilesa.components.settings.data.SettingsDataType
import edu.welvario.bilesa.components.settings.data.SettingsEditor
import edu.welvario.bilesa.components.settings.data.SettingsType

/**
 * Knows the SettingsData of each SettingsType and reads the stored values through SettingsEditor.
 */
class Settings(private val context: Context) {
    private val settingsData = mapOf(
        SettingsType.MaxImageSize to SettingsData(
            R.string.maxImageSizeName,
            SettingsType.MaxImageSize,
            SettingsDataType.Int,
            R.string.maxImageSizeKey,
            R.integer.maxImageSizeDefault
        )
    )

    fun getInt(settingsType: SettingsType): Int {
        return SettingsEditor(context).getInt(settingsData.getValue(settingsType))
    }

    fun getSetting(settingsType: SettingsType): Setting {
        return Setting(context, settingsData.getValue(settingsType))
    }
}
