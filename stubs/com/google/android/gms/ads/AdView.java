package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for the ad SDK's banner view. It is a plain empty View that the layout can hold;
 * no ad is ever requested or shown, and the listener is never called.
 */
public class AdView extends View {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The stand-in never calls the listener. */
    public void setAdListener(c_2 listener) {
    }

    /** Load request: nothing is loaded. */
    public void b(e request) {
    }
}
