/*
 * Keeps one shared list of touch listeners and passes each MotionEvent given to sendEvent to all
 * of them, in the order they were added, with no view.
 */
package edu.welvario.bilesa.components.events

import android.view.MotionEvent
import android.view.View

class EventDispatcher {
    private val listeners: MutableCollection<View.OnTouchListener>

    init {
        listeners = ArrayList()
    }

    fun addListener(l: View.OnTouchListener) {
        listeners.add(l)
    }

    fun removeListener(l: View.OnTouchListener) {
        listeners.remove(l)
    }

    fun sendEvent(m: MotionEvent) {
        for (l in listeners) {
            l.onTouch(null, m)
        }
    }

    companion object {
        var instance = EventDispatcher()
            private set
    }
}
