package com.google.android.gms.ads.c0;

/**
 * Stand-in for the ad SDK's ad error, handed to a full-screen callback.
 */
public class a {
}
