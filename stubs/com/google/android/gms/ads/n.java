package com.google.android.gms.ads;

import android.content.Context;

/**
 * Stand-in for the ad SDK's initializer. There is no ad service here, so it does nothing.
 */
public class n {
    public static void a(Context context, String appId) {
    }
}
