/*
 * Sliding drawer that draws a vertical progress line in the overlay passed to drawOverlay whenever
 * it is not closed. It also claims touches inside its drag zone before its children can handle
 * them. The line's x is progress scaled against maxProgress across the canvas width, and setting
 * progress redraws the view.
 */
package com.torvatec.closer.ui

import android.annotation.TargetApi
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.os.Build
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.core.content.ContextCompat
import app.core.sheet.SlidingDrawerView
import com.richiehawtin.closer.R

class TracklistDrawerView : SlidingDrawerView {
    private val linePaint: Paint = Paint().apply {
        style = Paint.Style.STROKE
        strokeWidth = this@TracklistDrawerView.context.resources.getDimensionPixelSize(R.dimen.line_width).toFloat()
        color = ContextCompat.getColor(this@TracklistDrawerView.context, R.color.progress)
    }

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes)


    var progress: Float = if (isInEditMode) 40f else 0f
        set(value) {
            field = value
            invalidate()
        }

    var maxProgress: Float = 100f

    override fun drawOverlay(canvas: Canvas, startX: Float) {
        if (getState() != DrawerState.CLOSED) {
            // Progress 30 with maxProgress 120 on a 400 px canvas gives x = 100; the line runs
            // from the top down to the startX value.
            val x = progress * canvas.width / maxProgress
            canvas.drawLine(x, 0f, x, startX, linePaint)
        }
    }

    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        if (isInDragZone(event.x, event.y)) {
            // Returning true intercepts the gesture, so its remaining events go to this view's own
            // onTouchEvent and not to its children.
            return true
        }
        return super.onInterceptTouchEvent(event)
    }
}
