/*
 * Toolbar whose own touch handling can be switched off: while blocked, onTouchEvent reports every
 * event as unhandled; otherwise it runs the normal Toolbar handling and always reports the event
 * as consumed.
 */
package com.torvatec.closer.ui

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.appcompat.widget.Toolbar

class CloserToolbar(context: Context, attrs: AttributeSet) : Toolbar(context, attrs) {
    private var touchBlocked = false

    fun setTouchBlocked(blocked: Boolean) {
        touchBlocked = blocked
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        if (touchBlocked) {
            return false
        } else {
            super.onTouchEvent(ev)
            return true
        }
    }
}
