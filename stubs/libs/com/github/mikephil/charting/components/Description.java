// Stand-in for MPAndroidChart 3.0.x (com.github.PhilJay:MPAndroidChart): not served by any registry here; its renderers are not rebuilt.
package com.github.mikephil.charting.components;

/** The chart's description text; the code only clears it, and the stand-in draws none. */
public class Description {
}
