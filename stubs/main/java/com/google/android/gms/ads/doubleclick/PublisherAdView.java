// Stand-in for Google Mobile Ads' DFP PublisherAdView: a banner that, once loaded, shows a plain
// placeholder of its first ad size with its ad unit id.
package com.google.android.gms.ads.doubleclick;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdSize;

public class PublisherAdView extends FrameLayout {
    private String mAdUnitId;
    private AdSize mAdSize = AdSize.BANNER;

    public PublisherAdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        mAdUnitId = adUnitId;
    }

    public void setAdSizes(AdSize... adSizes) {
        // Only the first size is kept, while DFP can serve a creative of any of the sizes given.
        mAdSize = adSizes[0];
    }

    public void loadAd(PublisherAdRequest request) {
        removeAllViews();
        float density = getResources().getDisplayMetrics().density;
        TextView placeholder = new TextView(getContext());
        placeholder.setText("Ad (DFP) " + mAdUnitId);
        placeholder.setGravity(Gravity.CENTER);
        placeholder.setTextColor(Color.BLACK);
        placeholder.setBackgroundColor(Color.rgb(0xFF, 0xE0, 0x82));
        addView(placeholder, new LayoutParams((int) (mAdSize.getWidth() * density),
                (int) (mAdSize.getHeight() * density), Gravity.CENTER));
    }

    public void destroy() {
        removeAllViews();
    }
}
