package com.google.android.gms.measurement.a;

/**
 * Stand-in for the measurement SDK's API. It keeps the data-collection setting it is given.
 */
public class a {

    /** The last value given to t, or null before any. */
    public Boolean dataCollectionEnabled;

    /** Sets whether measurement data is collected. */
    public void t(boolean enabled) {
        dataCollectionEnabled = enabled;
    }
}
