/*
 * Fills the player area while output goes to a remote media route: a full-size, centre-cropped
 * background image and, near the top, a white caption naming the selected route. The caption is
 * read once from OutputDeviceManager while the view is built.
 */
package com.calvezo.player.core.view;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.media.MediaRouter;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calvezo.player.R;
import com.calvezo.player.output.OutputDeviceManager;

public class RemotePlayerSurfaceView extends RelativeLayout {
    private final Context mContext;
    private final TextView mRendererName;
    private final OutputDeviceManager mOutputDeviceManager;

    public RemotePlayerSurfaceView(Context context) {
        super(context);
        mContext = context;
        mRendererName = new TextView(context);
        mOutputDeviceManager = OutputDeviceManager.getInstance();
        init();
    }

    /**
     * The image is added before the text, so the caption draws above it.
     */
    private void init() {
        prepareLayout();
        prepareImageView();
        prepareTextView();
    }

    /**
     * Fills the parent; a parent that adds this view with its own params replaces these.
     */
    private void prepareLayout() {
        LayoutParams relativeLayoutParams =
                new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        setLayoutParams(relativeLayoutParams);
    }

    private void prepareImageView() {
        ImageView imageView = new ImageView(mContext);
        imageView.setImageResource(R.drawable.background_player_view_upnp);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        LayoutParams imageViewParams =
                new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        imageViewParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        imageView.setLayoutParams(imageViewParams);
        addView(imageView);
    }

    private void prepareTextView() {
        mRendererName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22);
        LayoutParams textViewParams =
                new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        textViewParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        textViewParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        // 75 dp converted with the display density; at density 2.0 the margin is 150 px.
        int marginTopDp = 75;
        int marginTopPx = (int) (marginTopDp * getResources().getDisplayMetrics().density);
        textViewParams.setMargins(0, marginTopPx, 0, 0);
        mRendererName.setLayoutParams(textViewParams);
        mRendererName.setGravity(Gravity.CENTER);
        mRendererName.setTextColor(Color.WHITE);
        addView(mRendererName);
        refreshRendererName();
    }

    /**
     * With no selected route the caption is cleared; otherwise the name is escaped before it goes
     * into the format string, since fromHtml then parses the whole result.
     */
    private void refreshRendererName() {
        MediaRouter.RouteInfo selectedRoute = mOutputDeviceManager.getSelectedRoute();
        if (selectedRoute == null) {
            mRendererName.setText("");
        } else {
            String playingOnDeviceString = mContext.getResources().getString(R.string.playing_on_tv,
                    TextUtils.htmlEncode(selectedRoute.getName()));
            // The string resource may contain HTML markup, which is rendered as styled spans. The
            // route name comes from a device on the network, so it is escaped and shown as text.
            Spanned playingOnDeviceSpanned = Html.fromHtml(playingOnDeviceString);
            mRendererName.setText(playingOnDeviceSpanned);
        }
    }
}
