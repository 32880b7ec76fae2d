package com.google.android.gms.ads.c0;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.e;

/**
 * Stand-in for the ad SDK's interstitial ad. No ad ever loads: a() is always false, and
 * neither the load callback nor the full-screen callback is ever called.
 */
public class b_2 {

    public b_2(Context context, String adUnitId) {
    }

    /** Load request: nothing is loaded. */
    public void b(e request, d_2 loadCallback) {
    }

    /** Whether an ad is loaded and can be shown. */
    public boolean a() {
        return false;
    }

    /** Show: there is never a loaded ad to show. */
    public void c(Activity activity, c_2 callback) {
    }
}
