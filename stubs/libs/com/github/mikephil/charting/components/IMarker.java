// Stand-in for MPAndroidChart 3.0.x (com.github.PhilJay:MPAndroidChart): not served by any registry here; its renderers are not rebuilt.
package com.github.mikephil.charting.components;

import android.graphics.Canvas;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.MPPointF;

/** What the chart shows at a tapped point. */
public interface IMarker {

    /** Called with the tapped entry before the marker is drawn. */
    void refreshContent(Entry e, Highlight highlight);

    /** Where the marker is drawn relative to the point, in pixels. */
    MPPointF getOffset();

    void draw(Canvas canvas, float posX, float posY);
}
