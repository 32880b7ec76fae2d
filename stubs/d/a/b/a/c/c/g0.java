package d.a.b.a.c.c;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.measurement.a.a;

/**
 * Stand-in for the measurement SDK's client. There is no measurement service here: the client
 * only hands out its API object.
 */
public class g0 {

    private final a api = new a();

    private g0() {
    }

    /** Creates a client for the context, the app ids and the start-up options. */
    public static g0 t(Context context, String appId, String origin, String appIdOrigin, Bundle options) {
        return new g0();
    }

    /** The client's API. */
    public a u() {
        return api;
    }
}
