/*
 * Shows a dialog with a seek bar that edits the MaxImageSize setting. onCreateDialog inflates the
 * view, and when a context is attached initDialog loads the setting, sizes the seek bar and
 * installs a listener that writes each change back through setValue and refreshes the label
 * through updateText. Seek bar progress is an offset from the maxImageSizeMin integer resource.
 * The track runs seekbarMaxSettingRange steps past the maxImageSizeMax resource, and that upper
 * stretch is shown as unlimited.
 */
package edu.welvario.bilesa.ui.views

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import edu.welvario.bilesa.R
import edu.welvario.bilesa.components.settings.Setting
import edu.welvario.bilesa.components.settings.Settings
import edu.welvario.bilesa.components.settings.data.SettingsType

/**
 * A popup which allows to adjust the image settings. 
 */
class ImageSettingsPopup : DialogFragment() {
    /**
     * Extra seek bar steps beyond maxImageSizeMax; progress in that stretch maps to values at or
     * above the maximum, which are labelled unlimited.
     */
    private val seekbarMaxSettingRange = 10
    private var settings: Settings? = null
    private var seekbar: SeekBar? = null
    private var setting: Setting? = null
    private var text: TextView? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(activity)
        val inflater = activity?.layoutInflater
        val view = inflater?.inflate(R.layout.view_image_settings, null)
        if (context != null) {
            initDialog(view)
        }
        builder.setView(view)
        return builder.create()
    }

    private fun initDialog(view: View?) {
        if (context == null) return
        // Reading the setting needs a context, so initDialog returns early when the fragment is
        // not attached.
        settings = Settings(context!!)
        setting = settings?.getSetting(SettingsType.MaxImageSize)
        text = view?.findViewById(R.id.text)
        seekbar = view?.findViewById(R.id.seekBar)
        // Progress counts up from maxImageSizeMin, e.g. a range of 100 to 2000 gives a max of 1900
        // + 10 = 1910.
        seekbar?.max = (getSeekbarMaxValue() - getSeekbarMinValue()) + seekbarMaxSettingRange
        // A stored value above maxImageSizeMax pins the thumb at the end of the track; otherwise
        // the value becomes an offset from the minimum.
        if (setting!!.valueInt > getSeekbarMaxValue()) {
            seekbar?.progress = seekbar?.max!!
        } else {
            seekbar?.progress = setting!!.valueInt - getSeekbarMinValue()
        }

        seekbar?.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // only even values are allowed
                if (progress % 2 == 0) {
                    setting!!.setValue(getSeekbarMinValue() + progress)
                } else {
                    // Odd progress is rounded up, e.g. progress 5 with a minimum of 100 stores
                    // 106.
                    setting!!.setValue(getSeekbarMinValue() + progress + 1)
                }
                updateText()
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })

        updateText()
    }

    private fun updateText() {
        // At or above maxImageSizeMax the label shows the unlimited string in place of the number.
        if (setting?.valueInt!! < getSeekbarMaxValue()) {
            text?.text = getString(R.string.settingDisplayInt, setting!!.name, setting!!.valueInt)
        } else {
            text?.text = getString(R.string.settingDisplayString, setting!!.name, getString(R.string.maxImageSizeUnlimited))
        }
    }

    private fun getSeekbarMaxValue(): Int = resources.getInteger(R.integer.maxImageSizeMax)
    private fun getSeekbarMinValue(): Int = resources.getInteger(R.integer.maxImageSizeMin)

}
