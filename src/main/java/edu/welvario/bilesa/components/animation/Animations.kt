/*
 * Animates ConstraintLayout children: MoveTo sets one view to a fixed square size and slides it
 * sideways, while animateToLayout replaces a whole layout's constraints with those of a layout
 * resource and lets the transition framework animate the change.
 */
package edu.welvario.bilesa.components.animation

import android.animation.ObjectAnimator
import android.transition.AutoTransition
import android.transition.Transition
import android.transition.TransitionManager
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import edu.welvario.bilesa.helper.Helper

class Animations {
    companion object {
        /**
         * The view's parent must be a ConstraintLayout, or the casts throw ClassCastException.
         */
        fun MoveTo(view: View, vBias: Float, hBias: Float) {
            val layoutParams: ConstraintLayout.LayoutParams =
                view.layoutParams as ConstraintLayout.LayoutParams
            val constraintSet = ConstraintSet()
            // Starts from the parent's constraints, so applying the set keeps the view anchored.
            constraintSet.clone(view.parent as ConstraintLayout)

            constraintSet.constrainHeight(view.id, Helper.dpToPx(100f, view.context).toInt())
            constraintSet.constrainWidth(view.id, Helper.dpToPx(100f, view.context).toInt())

            constraintSet.applyTo(view.parent as ConstraintLayout)

            // translationX is in pixels; with one value given, the view moves from its current
            // offset to 100 px over two seconds.
            ObjectAnimator.ofFloat(view, "translationX", 100f).apply {
                duration = 2000
                start()
            }
        }


        fun animateToLayout(
            root: ConstraintLayout,
            resId: Int,
            listener: Transition.TransitionListener? = null
        ) {
            val constraint = ConstraintSet()
            constraint.clone(root.context, resId)

            val autoTransition = AutoTransition()
            if (listener != null) {
                autoTransition.addListener(listener)
            }
            // This must run before applyTo so the transition records the old positions; otherwise
            // the new constraints would take effect with no animation.
            TransitionManager.beginDelayedTransition(root, autoTransition)
            constraint.applyTo(root)
        }


    }
}
