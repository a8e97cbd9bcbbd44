package com.calvezo.player.ads.googleima;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
