// Stand-in for Google Mobile Ads' InterstitialAd: "loads" at once (no ad network is asked; an empty
// ad unit id fails) and shows a plain full-screen placeholder dialog that reports opening and
// closing.
package com.google.android.gms.ads;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class InterstitialAd {
    // AdRequest.ERROR_CODE_INVALID_REQUEST of the real SDK
    private static final int ERROR_CODE_INVALID_REQUEST = 1;

    private final Context mContext;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private String mAdUnitId;
    private AdListener mAdListener = new AdListener() { };
    private boolean mLoaded;

    public InterstitialAd(Context context) {
        mContext = context;
    }

    public void setAdUnitId(String adUnitId) {
        mAdUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        mAdListener = adListener;
    }

    public void loadAd(AdRequest adRequest) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // An unset or empty ad unit id is reported through onAdFailedToLoad here, while
                // the Google Mobile Ads InterstitialAd throws an IllegalStateException from loadAd
                // when no ad unit id was set.
                if (TextUtils.isEmpty(mAdUnitId)) {
                    mAdListener.onAdFailedToLoad(ERROR_CODE_INVALID_REQUEST);
                } else {
                    mLoaded = true;
                    mAdListener.onAdLoaded();
                }
            }
        });
    }

    public void show() {
        if (!mLoaded) {
            return;
        }
        mLoaded = false;
        final Dialog dialog = new Dialog(mContext, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        LinearLayout layout = new LinearLayout(mContext);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.setBackgroundColor(Color.DKGRAY);
        TextView text = new TextView(mContext);
        text.setText("Advertisement");
        text.setTextColor(Color.WHITE);
        text.setTextSize(32);
        layout.addView(text);
        Button close = new Button(mContext);
        close.setText("Close");
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        layout.addView(close);
        dialog.setContentView(layout);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                mAdListener.onAdClosed();
            }
        });
        dialog.show();
        mAdListener.onAdOpened();
    }
}
