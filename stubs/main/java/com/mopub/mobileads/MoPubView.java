// Stand-in for MoPub's MoPubView: a banner that, once loaded, shows a plain placeholder with its
// ad unit id.
package com.mopub.mobileads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class MoPubView extends FrameLayout {
    private String mAdUnitId;

    public MoPubView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        mAdUnitId = adUnitId;
    }

    /**
     * Shows a fixed coloured placeholder with the ad unit id instead of requesting an ad over the
     * network as MoPub's view does.
     */
    public void loadAd() {
        removeAllViews();
        TextView placeholder = new TextView(getContext());
        placeholder.setText("Ad (MoPub) " + mAdUnitId);
        placeholder.setGravity(Gravity.CENTER);
        placeholder.setTextColor(Color.WHITE);
        placeholder.setBackgroundColor(Color.rgb(0x1E, 0x88, 0xE5));
        addView(placeholder, new LayoutParams(LayoutParams.MATCH_PARENT,
                (int) (50 * getResources().getDisplayMetrics().density)));
    }

    public void destroy() {
        removeAllViews();
    }
}
