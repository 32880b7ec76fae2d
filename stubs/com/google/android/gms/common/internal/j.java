package com.google.android.gms.common.internal;

/**
 * Stand-in for the services library's precondition checks.
 */
public final class j {

    private j() {
    }

    /** Returns the reference, or throws NullPointerException when it is null. */
    public static <T> T h(T reference) {
        if (reference == null) {
            throw new NullPointerException("null reference");
        }
        return reference;
    }
}
