/*
 * setAllCaps installs a transformation that is applied when the text is shown, so the stored text
 * keeps its case.
 */
package com.calvezo.view.util;

import android.widget.TextView;

/**
 * TextView helpers.
 */
public final class TextViewUtils {

    private TextViewUtils() {
    }

    /**
     * Shows the text in capital letters, whatever text is set later.
     */
    public static void setAllCaps(final TextView textView) {
        textView.setAllCaps(true);
    }
}
