package edu.welvario.bilesa.ui.screens.home

/**
 * The states MainActivity switches between.
 */
enum class ProcessState {
    SelectImage, ViewImage
}
