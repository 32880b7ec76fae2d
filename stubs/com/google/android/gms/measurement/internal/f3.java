package com.google.android.gms.measurement.internal;

/**
 * Stand-in for the measurement SDK's flag list.
 */
public final class f3 {

    private f3() {
    }

    public static final d3<Long> b = new d3<>(0L);
}
