/*
 * Builds a new Setting for a SettingsType from the fixed map of SettingsData on each call, and
 * getInt reads that Setting's stored value through its SettingsEditor each time, with nothing
 * cached here.
 */
package edu.welvario.bilesa.components.settings

import android.content.Context
import edu.welvario.bilesa.R
import edu.welvario.bilesa.components.settings.data.SettingsData
import edu.welvario.bilesa.components.settings.data.SettingsDataType
import edu.welvario.bilesa.components.settings.data.SettingsType

/**
 * Knows the SettingsData of each SettingsType; its Setting reads and writes the stored value.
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
        return getSetting(settingsType).valueInt
    }

    fun getSetting(settingsType: SettingsType): Setting {
        // Map.getValue throws NoSuchElementException for a type not in the map, and the map holds
        // only MaxImageSize.
        return Setting(context, settingsData.getValue(settingsType))
    }
}
