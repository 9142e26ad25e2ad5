/*
 * Image view that paints a progress overlay on top of its image. The percentage property (0 to
 * 100) sets how far the half-transparent enabled overlay reaches, from the left edge when
 * horizontal or from the top otherwise. Changing percentage, either overlay color or the direction
 * redraws the view. In horizontal mode a zero percentage multiplies the inactive color over the
 * rest of the width, and an optional thin bar along the bottom edge marks the progress.
 */
package com.torvatec.closer.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.util.AttributeSet
import android.widget.ImageView
import com.richiehawtin.closer.R

class ProgressImageView : ImageView {
    private lateinit var enabledPaint: Paint
    private lateinit var disabledPaint: Paint

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    init {
        // Alpha is set after color because setting a color also replaces the paint's alpha; this
        // order keeps the enabled overlay at half opacity.
        enabledPaint = Paint().apply {
            style = Paint.Style.FILL
            color = context.getColor(R.color.overlay_image_enabled)
            alpha = 128
        }
        disabledPaint = Paint().apply {
            style = Paint.Style.FILL
            color = context.getColor(R.color.overlay_image_disabled)
            xfermode = PorterDuffXfermode(PorterDuff.Mode.MULTIPLY)
        }
    }

    var percentage = 0f
        set(value) {
            field = value
            invalidate()
        }


    private var barPaint: Paint? = null
        set(value) {
            field = value
        }

    /**
     * Enabling the bar builds its paint from overlayColor as it is at that moment, so a later
     * overlayColor change reaches the bar only when barEnabled is set again. The setter does not
     * invalidate, so the bar appears on the next redraw.
     */
    var barEnabled = false
        set(value) {
            val paint = if (value) {
                Paint().apply {
                    style = Paint.Style.FILL
                    color = overlayColor
                    isAntiAlias = true
                }
            } else null

            field = value
            barPaint = paint
        }


    private fun setOverlayMode(mode: PorterDuff.Mode) {
        enabledPaint.xfermode = PorterDuffXfermode(mode)
        disabledPaint.xfermode = PorterDuffXfermode(mode)
        invalidate()
    }

    var overlayColor: Int = context.getColor(R.color.overlay_image_enabled)
        set(color) {
            field = color
            enabledPaint.color = color
            invalidate()
        }

    var inactiveOverlayColor: Int = context.getColor(R.color.overlay_image_disabled)
        set(color) {
            field = color
            disabledPaint.color = color
            invalidate()
        }

    var horizontal: Boolean = true
        set(horiz) {
            field = horiz
            invalidate()
        }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (horizontal) {
            // Converts the percentage to pixels: 40 on a 300 px wide canvas gives d = 120. In the
            // layout editor the preview uses 25%.
            val d = (if (isInEditMode) 25f else percentage) * canvas.width / 100

            // progress indicator
            canvas.drawRect(0f, 0f, d, canvas.height.toFloat(), enabledPaint)

            if (percentage == 0f) {
                canvas.drawRect(d, 0f, canvas.width.toFloat(), canvas.height.toFloat(), disabledPaint)
            }

            barPaint?.let {
                // A strip 5 px tall along the bottom edge, as wide as the progress.
                canvas.drawRect(0f, height - 5f, d, height.toFloat(), it)
            }
        } else {
            val d = (if (isInEditMode) 25f else percentage) * canvas.height / 100
            canvas.drawRect(0f, 0f, canvas.width.toFloat(), d, enabledPaint)
        }
    }
}
