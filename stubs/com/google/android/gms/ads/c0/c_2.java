package com.google.android.gms.ads.c0;

/**
 * Stand-in for the ad SDK's full-screen content callback; only the app overrides it.
 */
public abstract class c_2 {
    public void a() {
    }

    public void e(a adError) {
    }

    public void b(int errorCode) {
    }

    public void d() {
    }
}
