package com.google.android.gms.measurement.internal;

/**
 * Stand-in for the measurement SDK's flag, with its default value.
 */
public final class d3<V> {

    private final V defaultValue;

    d3(V defaultValue) {
        this.defaultValue = defaultValue;
    }

    /** The flag's value; with no server configuration, its default. */
    public V a() {
        return defaultValue;
    }
}
