// Stand-in for Google Mobile Ads' AdMobAdapter: only names the network its extras are meant for.
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
}
