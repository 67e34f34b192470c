/*
 * Lists the value kinds a setting can hold; each typed accessor checks for one.
 */
package edu.welvario.bilesa.components.settings.data

enum class SettingsDataType {
    String,Int,Float
}
