package edu.welvario.bilesa.components.settings.data

/**
 * Says which setting a SettingsData describes, separate from its stored data type.
 */
enum class SettingsType {
    /**
     * Get the max inputSize of the image
     */
    MaxImageSize
}
