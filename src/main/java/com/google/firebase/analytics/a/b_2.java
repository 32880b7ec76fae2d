/*
 * Lazily builds one process-wide wrapper around the delegate returned by g0.t(...).u(), using
 * double-checked locking on the class monitor. When app.q() is true, p() goes into the creation
 * bundle under dataCollectionDefaultEnabled, and a subscriber callback passes each later event's
 * boolean to the delegate's t.
 */
package com.google.firebase.analytics.a;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.RecentlyNonNull;

import com.google.android.gms.common.internal.j;

import d.a.b.a.c.c.g0;
import d.a.d.c_2;
import d.a.d.f.d_2;

public class b_2
    implements a
{
	/**
	 * volatile lets the unlocked null test see a fully built instance.
	 */
	private static volatile a b;
	final com.google.android.gms.measurement.a.a a;

	b_2(final com.google.android.gms.measurement.a.a delegate)
	{
		j.h(delegate);
		this.a = delegate;
	}

	@RecentlyNonNull
	public static a a(@RecentlyNonNull final c_2 app, @RecentlyNonNull final Context context, @RecentlyNonNull final d_2 subscriber)
	{
		j.h(app);
		j.h(context);
		j.h(subscriber);
		j.h(context.getApplicationContext());
		if (b == null)
		{
			synchronized (b_2.class)
			{
				if (b == null)
				{
					final Bundle bundle = new Bundle(1);
					if (app.q())
					{
						// Forward changes of the data collection default to the delegate
						subscriber.a(d.a.d.a.class,  Runnable::run, event ->
						{
							final boolean enabled = ((d.a.d.a)event.a()).a;
							// Same monitor as creation, so an early event waits until b is
							// assigned.
							synchronized (b_2.class)
							{
								j.h(b);
								((b_2) b).a.t(enabled);
							}
						});
						bundle.putBoolean("dataCollectionDefaultEnabled", app.p());
					}
					b = new b_2(g0.t(context, null, null, null, bundle).u());
				}
			}
		}
		return b;
	}
}
