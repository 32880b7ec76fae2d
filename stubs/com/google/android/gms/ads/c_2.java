package com.google.android.gms.ads;

/**
 * Stand-in for the ad SDK's ad listener. Only the app overrides these callbacks; the
 * stand-in SDK never calls them.
 */
public abstract class c_2 {
    public void y() {
    }

    public void H(int errorCode) {
    }

    public void M() {
    }

    public void N() {
    }

    public void V() {
    }
}
