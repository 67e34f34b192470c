/*
 * Configures the OverlayMotionLayout base class through three overrides: the closed-state load
 * image menu layout, the id of its swipe area for touches and its arrow for clicks.
 */
package edu.welvario.bilesa.ui.views

import android.content.Context
import android.util.AttributeSet
import edu.welvario.bilesa.R

class LoadImageMenu @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0,
) : OverlayMotionLayout(context, attrs, defStyleAttr) {
    override fun layoutId(): Int {
        return R.layout.view_load_image_menu_state_1_closed
    }

    override fun touchableAreaId(): Int {
        return R.id.swipe_area_load_image
    }

    override fun clickableAreaId(): Int {
        return R.id.swipe_arrow_load_image
    }
}
