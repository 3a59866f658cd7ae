package com.bralatix.app;

import android.text.style.ForegroundColorSpan;

/**
 * Colours the text it covers with the given colour, alpha channel included, so a title can be
 * drawn faded.
 */
public class AlphaForegroundColorSpan extends ForegroundColorSpan {

    public AlphaForegroundColorSpan(int color) {
        super(color);
    }
}
