/*
 * A SeekBar that draws its current value as white centred text on the thumb, once the user has
 * first touched it. It registers itself as its own change listener. The first touch turns the
 * label on and switches to the active thumb drawable. reset restores the untouched state for
 * reuse.
 */
package com.dorlezo.transplantbuddy.home.card_view.adapter

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.text.TextPaint
import android.util.AttributeSet
import android.widget.SeekBar
import androidx.appcompat.widget.AppCompatSeekBar
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import com.dorlezo.transplantbuddy.R

class TextThumbSeekBar : AppCompatSeekBar, SeekBar.OnSeekBarChangeListener {

    /**
     * Gates the drawn label: until it is true, onDraw draws an empty string.
     */
    var hasBeenInteractedWith = false
    var offset = 0
    private val thumbSize = resources.getDimensionPixelSize(R.dimen.margin_sides)
    private val textPaint = TextPaint()
    private val bounds = Rect()

    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, android.R.attr.seekBarStyle)
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        textPaint.color = Color.WHITE
        textPaint.textSize = resources.getDimensionPixelSize(R.dimen.normal_font_size).toFloat()
        textPaint.typeface = ResourcesCompat.getFont(context, R.font.biryani_regular)
        textPaint.textAlign = Paint.Align.CENTER
        // A SeekBar holds one listener, so setting another elsewhere would replace this one and
        // stop the touch handling below.
        setOnSeekBarChangeListener(this)
    }

    /**
     * The number drawn on the thumb; with offset at its default 0 it equals progress.
     */
    val offsetProgress: Int
        get() = progress + offset

    @Synchronized
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val text = offsetProgress.toString()

        textPaint.getTextBounds(text, 0, text.length, bounds)
        val startDrawableOffset = paddingLeft - thumbOffset
        val endDrawableOffset = paddingRight - thumbOffset
        val fillWidth = width - startDrawableOffset - endDrawableOffset
        val scale = progress.toFloat() / max

        // Places the text at the thumb centre along the track. With width 1000, padding 32 on each
        // side, thumbOffset 16 and max 10, fillWidth is 968. At progress 5 the scale is 0.5, so dx
        // = 484 + 16 + 0 = 500. The thumbSize term adds half a thumb at 0 and subtracts half a
        // thumb at max.
        val dx: Float = scale * fillWidth + startDrawableOffset + thumbSize * (0.5f - scale)
        // Baseline at half the height plus half the text height centres the glyphs vertically.
        val dy: Float = (height / 2.0f + bounds.height() / 2.0f)

        canvas.drawText(
            if(!hasBeenInteractedWith) ""
            else
            "$text"
            , dx, dy, textPaint)
    }

    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
    }

    /**
     * The first touch enables the label and switches to the active thumb.
     */
    override fun onStartTrackingTouch(seekBar: SeekBar?) {
        hasBeenInteractedWith = true

        thumb = ContextCompat.getDrawable(context, R.drawable.seekbar_thumb_active)
    }

    override fun onStopTrackingTouch(seekBar: SeekBar?) {
    }

    /**
     * Makes the bar look untouched again: no label, progress 0, inactive thumb.
     */
    fun reset() {
        hasBeenInteractedWith = false
        progress = 0
        thumb = ContextCompat.getDrawable(context, R.drawable.seekbar_thumb_inactive)
    }

}
