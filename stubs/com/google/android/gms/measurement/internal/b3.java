package com.google.android.gms.measurement.internal;

/**
 * Stand-in for the measurement SDK's flag value supplier.
 */
interface b3 {
    Object a();
}
