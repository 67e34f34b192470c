package edu.welvario.bilesa.components.settings.data

/**
 * Holds all needed Infos of a setting
 * @param nameRes Name of settings
 * @param settingsType the type of a settings
 * @param dataType the data type
 * @param keyRes String key of settings
 * @param defaultRes Int value for settings, if not set
 *
 */
class SettingsData(val nameRes: Int, val settingsType: SettingsType, val dataType: SettingsDataType, val keyRes: Int, val defaultRes:Int)
