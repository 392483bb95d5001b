package com.dorlezo.transplantbuddy.utils

import android.content.Context
import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.URLSpan
import android.view.View
import android.widget.TextView
import androidx.core.text.HtmlCompat

/**
 * Shows [html] (or, when it is null, the text the view already holds) with working links. Each
 * link click goes to [handleLinkClick] first; the link opens only when that returns true.
 */
fun Context.applyTextViewHTML(textView: TextView, html: String?, handleLinkClick: (URLSpan) -> Boolean) {
    val text = SpannableStringBuilder(
        if (html != null) HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_LEGACY) else textView.text
    )
    for (span in text.getSpans(0, text.length, URLSpan::class.java)) {
        val start = text.getSpanStart(span)
        val end = text.getSpanEnd(span)
        val flags = text.getSpanFlags(span)
        text.removeSpan(span)
        text.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                if (handleLinkClick(span)) {
                    span.onClick(widget)
                }
            }
        }, start, end, flags)
    }
    textView.text = text
    textView.movementMethod = LinkMovementMethod.getInstance()
}
