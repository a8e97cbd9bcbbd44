package com.jalnovia.showcaseview.drawing;

import android.content.Context;
import android.widget.RelativeLayout;

/**
 * Specially tweaked LayoutParams to support placing the menu button in the
 * correct position. The button wraps its content and is aligned to the
 * bottom of the parent.
 */
public class ButtonPlacer extends RelativeLayout.LayoutParams {
    /**
     * Defaults to the bottom-right corner.
     */
    public ButtonPlacer(Context context) {
        /* Default to bottom right */
        this(context, RelativeLayout.ALIGN_PARENT_RIGHT);
    }

    /**
     * Only left, horizontal-center or right alignment is accepted. The button always sits on the
     * parent's bottom edge.
     */
    public ButtonPlacer(Context context, int buttonAlignment) {
        super(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        if (context == null) {
            throw new IllegalArgumentException(
                    "Specified context may not be null!");
        }
        if (buttonAlignment != RelativeLayout.ALIGN_PARENT_LEFT
                && buttonAlignment != RelativeLayout.CENTER_HORIZONTAL
                && buttonAlignment != RelativeLayout.ALIGN_PARENT_RIGHT) {
            throw new IllegalArgumentException("Unsupported alignment!");
        }

        addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        addRule(buttonAlignment);

        // The margin is 12dp converted to pixels and truncated. For example, density 1.5 gives
        // 18px on every side.
        final float scale = context.getResources().getDisplayMetrics().density;
        final Float margin = Float.valueOf(12 * scale);
        setMargins(margin.intValue(), margin.intValue(), margin.intValue(),
                margin.intValue());
    }
}
