/*
 * Text view whose glyphs show progress in two colors: glyphs left of the progress point use
 * progressColor and the rest use textColor. onDraw paints that split into an offscreen bitmap the
 * size of the view. It installs the bitmap as a clamped BitmapShader on the text paint, then lets
 * TextView draw the text through it. Setting progress drops the shader, so the next draw repaints
 * the bitmap, and a size change also rebuilds the bitmap.
 */
package com.torvatec.closer.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Shader
import android.util.AttributeSet
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.richiehawtin.closer.R

class ProgressTextView(context: Context,attrs: AttributeSet) : TextView(context, attrs) {
    private lateinit var paint: Paint
    private var shader: Shader? = null
    private var bitmap: Bitmap? = null
    private var canvas: Canvas? = null
    private var textColor = ContextCompat.getColor(context, R.color.textPrimary)
    private var progressColor = ContextCompat.getColor(context, R.color.progress)

    var progress: Float = 0f
        set(value){
            field = value
            shader = null
            invalidate()
        }

    init {
        paint = Paint().apply {
            style = Paint.Style.FILL
            isAntiAlias = true
            color = textColor
        }

        setLayerType(LAYER_TYPE_SOFTWARE, null)

        progress = if (isInEditMode) 50f else 0f


        // Theme attributes override the default colors. They are read after the paint is built but
        // still take effect, because onDraw sets paint.color each time it repaints the bitmap.
        var a = context.theme.obtainStyledAttributes(attrs, R.styleable.ProgressTextView, 0, 0)

        try {
            textColor = a.getColor(R.styleable.ProgressTextView_textColor, textColor)
            progressColor = a.getColor(R.styleable.ProgressTextView_progressColor, progressColor)
        } finally {
            a.recycle()
        }

    }

    override fun onDraw(canvas: Canvas) {
        var c = this.canvas
        // The bitmap is created on the first draw and rebuilt whenever the view size changes; the
        // old one is recycled and the shader cleared so it gets repainted.
        if (c == null || c.width != width || c.height != height) {
            shader = null
            bitmap?.recycle()

            val b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            this@ProgressTextView.canvas = Canvas(b)
            bitmap = b
        }

        if (shader == null) {
            // Progress is a percentage of the bitmap width, shifted left by paddingLeft: progress
            // 50, width 200 and padding 10 give a split at x = 90.
            bitmap?.let { bmp ->
                val pr = (progress * bmp.width / 100) - paddingLeft

                paint.color = textColor
                this@ProgressTextView.canvas?.drawRect(pr, 0f,
                        bmp.width.toFloat(), bmp.height.toFloat(), paint)

                paint.color = progressColor
                this@ProgressTextView.canvas?.drawRect(0f, 0f,
                        pr, bmp.height.toFloat(), paint)

                shader = BitmapShader(bmp, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
                // getPaint() is TextView's text paint, not this class's paint field, so the text
                // drawn by super.onDraw samples the two-colored bitmap.
                getPaint().shader = shader
            }

        }
        super.onDraw(canvas)
    }
}
