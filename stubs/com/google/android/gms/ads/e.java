package com.google.android.gms.ads;

/**
 * Stand-in for the ad SDK's ad request, built by its builder e.a.
 */
public class e {

    private e() {
    }

    public static class a {
        public e d() {
            return new e();
        }
    }
}
