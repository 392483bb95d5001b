// Stand-in for android-pdf-viewer 2.x's OnRenderListener: that version is not served by any registry here.
package com.github.barteksc.pdfviewer.listener;

/**
 * Replaces the served viewer's interface of the same name (compiled over it in the class output),
 * keeping the viewer's one-argument call and adding the form with page sizes that the app
 * implements. The served viewer reports only the page count, so the sizes come as 0 (not known).
 */
public interface OnRenderListener {

    void onInitiallyRendered(int nbPages, float pageWidth, float pageHeight);

    /** Called by the served viewer once the document is first shown. */
    default void onInitiallyRendered(int nbPages) {
        onInitiallyRendered(nbPages, 0f, 0f);
    }
}
