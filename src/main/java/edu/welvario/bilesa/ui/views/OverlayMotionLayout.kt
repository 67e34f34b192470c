package edu.welvario.bilesa.ui.views

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import androidx.constraintlayout.motion.widget.MotionLayout

/**
 * A MotionLayout laid over the image that shows layoutId()'s content. A swipe that starts in the
 * touchable area drives its transition, a tap on the clickable area toggles it, and every other
 * touch passes through to the views below.
 */
abstract class OverlayMotionLayout(context: Context, attrs: AttributeSet?, defStyleAttr: Int) :
    MotionLayout(context, attrs, defStyleAttr) {

    private var touchStartedInMenu = false

    init {
        inflate(context, layoutId(), this)
        findViewById<View>(clickableAreaId()).setOnClickListener {
            if (progress > 0.5f) transitionToStart() else transitionToEnd()
        }
    }

    abstract fun layoutId(): Int

    abstract fun touchableAreaId(): Int

    abstract fun clickableAreaId(): Int

    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        if (event.actionMasked == MotionEvent.ACTION_DOWN) {
            touchStartedInMenu = isInside(touchableAreaId(), event) || isInside(clickableAreaId(), event)
        }
        // false on ACTION_DOWN hands the whole gesture to the views below
        return touchStartedInMenu && super.dispatchTouchEvent(event)
    }

    private fun isInside(id: Int, event: MotionEvent): Boolean {
        val rect = Rect()
        findViewById<View>(id).getHitRect(rect)
        return rect.contains(event.x.toInt(), event.y.toInt())
    }
}
