package d.a.b.a.c.c;

import com.google.android.gms.measurement.internal.f3;

/**
 * Stand-in for the measurement SDK's flag store. With no server configuration, each flag has
 * its default value.
 */
public final class fa {

    private fa() {
    }

    /** The value of the flag f3.b. */
    public static Long c() {
        return f3.b.a();
    }
}
