// Stand-in for the Google IMA SDK's AdDisplayContainer: which player shows the ads. The stand-in
// serves only linear ads, which the player shows, so the container views are not drawn into.
package com.google.ads.interactivemedia.v3.api;

import android.view.ViewGroup;

import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;

import java.util.Collection;

public class AdDisplayContainer {
    private VideoAdPlayer mPlayer;

    public void setPlayer(VideoAdPlayer player) {
        mPlayer = player;
    }

    VideoAdPlayer getPlayer() {
        return mPlayer;
    }

    public void setAdContainer(ViewGroup adContainer) {
        // linear ads only: nothing is drawn into the container
    }

    public void setCompanionSlots(Collection<CompanionAdSlot> companionSlots) {
        // no companion ads in the stand-in
    }
}
