/*
 * Button that shows its text turned a quarter turn. onMeasure measures with the width and height
 * specs swapped and then swaps the result, so the text is laid out horizontally while the view
 * takes the rotated size. onDraw rotates the canvas and draws that layout. Init turns bottom
 * gravity into top gravity and records it, which selects clockwise rotation; any other gravity
 * rotates counterclockwise.
 */
package com.torvatec.closer.ui

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.Gravity
import android.widget.Button

class VerticalButton(context: Context, attrs: AttributeSet) : Button(context, attrs) {

    val bottomGravity: Boolean

    init {
        val gravity = gravity

        if (Gravity.isVertical(gravity) && gravity and Gravity.VERTICAL_GRAVITY_MASK == Gravity.BOTTOM) {
            setGravity(Gravity.TOP or (gravity and Gravity.HORIZONTAL_GRAVITY_MASK))
            bottomGravity = true
        } else {
            bottomGravity = false
        }
    }

    override fun onDraw(canvas: Canvas) {
        paint.color = currentTextColor
        paint.drawableState = drawableState
        canvas.save()

        if (bottomGravity) {
            // Moving the origin to the top-right corner before the clockwise turn keeps the
            // rotated text inside the view.
            canvas.translate(width.toFloat(), 0f)
            canvas.rotate(90f)
        } else {
            canvas.translate(0f, height.toFloat())
            canvas.rotate(-90f)
        }

        canvas.translate(compoundPaddingLeft.toFloat(), extendedPaddingTop.toFloat())
        layout.draw(canvas)
        canvas.restore()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(heightMeasureSpec, widthMeasureSpec)
        setMeasuredDimension(measuredHeight, measuredWidth)
    }
}
