/*
 * Text view that ignores its own text and draws lines as a vertically centered block moving left
 * like a marquee. Each onDraw shifts the block by 0.1 px per millisecond since the previous
 * onDraw. Once the block has moved past the left edge by the first line's width, it restarts at
 * the right edge.
 */
package com.torvatec.closer.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.os.Handler
import android.util.AttributeSet
import android.widget.TextView

class ScrollTextView(context: Context, attrs: AttributeSet) : TextView(context, attrs) {

    private var offset = 0f
    private var lastFrameTime: Long = 0
    private var textBounds: Rect? = null

    var lines: List<String>

    init {
        Handler()
        lines = emptyList()
        clipToOutline = false
    }

    override fun onDraw(canvas: Canvas) {
        if (!lines.isEmpty()) {

            var rect = textBounds
            if (rect == null) {
                rect = Rect()
                textBounds = rect
                // The bounds of the first line are measured once and cached; they set both the
                // wrap distance and the line spacing.
                paint.getTextBounds(lines[0], 0, lines[0].length, rect)
            }

            // On the first draw lastFrameTime is 0, so diff is huge and the wrap check below sends
            // the block straight to the right edge.
            val diff = System.currentTimeMillis() - lastFrameTime

            offset -= diff * 0.1f

            if (-offset > width + rect.width()) {
                offset = width.toFloat()
            }

            canvas.save()
            canvas.translate(offset, 0f)

            val lineHeight = rect.height() * 1.5f
            val full = lineHeight * lines.size.toFloat()
            // Bounds 20 px tall give a line height of 30; three lines in a 150 px view start at
            // 30, so the baselines fall at 30, 60 and 90.
            val start = (height.toFloat() - full) * 0.5f
            for ((i, line) in lines.withIndex()) {
                canvas.drawText(line, 0f, i * lineHeight + start, paint)
            }
            canvas.restore()
        }
        lastFrameTime = System.currentTimeMillis()

    }
}
