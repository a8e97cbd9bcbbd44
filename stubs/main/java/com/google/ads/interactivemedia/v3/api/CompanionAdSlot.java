// Stand-in for the Google IMA SDK's CompanionAdSlot. The stand-in serves no companion ads, so the
// slot keeps nothing.
package com.google.ads.interactivemedia.v3.api;

import android.view.ViewGroup;

public class CompanionAdSlot {
    public void setContainer(ViewGroup container) {
        // no companion ads in the stand-in
    }

    public void setSize(int width, int height) {
        // no companion ads in the stand-in
    }
}
