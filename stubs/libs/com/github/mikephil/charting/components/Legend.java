// Stand-in for MPAndroidChart 3.0.x (com.github.PhilJay:MPAndroidChart): not served by any registry here; its renderers are not rebuilt.
package com.github.mikephil.charting.components;

/** The legend; the stand-in draws none, enabled or not. */
public class Legend {

    public void setEnabled(boolean enabled) {
    }
}
