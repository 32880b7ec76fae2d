package com.google.android.gms.ads.c0;

/**
 * Stand-in for the ad SDK's interstitial load callback; only the app overrides it.
 */
public abstract class d_2 {
    public void c() {
    }

    public void a(int loadAdError) {
    }
}
