/*
 * Robolectric tests for the static factory b_2.a. They expect it to return one shared instance
 * across calls, to register exactly one handler on the given subscriber when the first c_2 value
 * is true and none when it is false, to copy each published flag into dataCollectionEnabled, and
 * to throw on a null subscriber.
 */
package com.google.firebase.analytics.a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Context;

import d.a.d.c_2;
import d.a.d.f.d_2;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * アナリティクスのコネクタ（ジョブ 25）
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsConnectorTest {

    /** 購読されたハンドラーを保持し、発行されたイベントを渡す購読者 */
    private static class Subscriber implements d_2 {
        /**
         * Every handler passed to a, in order; publish delivers to all of them.
         */
        final List<d.a.d.f.b<d.a.d.a>> handlers = new ArrayList<>();

        @Override
        @SuppressWarnings("unchecked")
        public <T> void a(Class<T> type, Executor executor, d.a.d.f.b<T> handler) {
            // Fails the test if a subscription is made for any type but d.a.d.a.
            assertEquals(d.a.d.a.class, type);
            handlers.add((d.a.d.f.b<d.a.d.a>) (d.a.d.f.b<?>) handler);
        }

        void publish(boolean enabled) {
            for (d.a.d.f.b<d.a.d.a> h : handlers) {
                h.a(new d.a.d.f.a<>(new d.a.d.a(enabled)));
            }
        }
    }

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void resetInstance() {
        // Clearing b before each test stops an instance from an earlier test being returned, which
        // would break the handler counts.
        ReflectionHelpers.setStaticField(b_2.class, "b", null);
    }

    @Test
    public void oneInstanceForwardsDataCollectionChanges() {
        Subscriber subscriber = new Subscriber();
        a first = b_2.a(new c_2(true, true), context, subscriber);
        // A second call with other c_2 values and a new subscriber still gets the first instance
        // and adds no handler.
        assertSame(first, b_2.a(new c_2(true, false), context, new Subscriber()));
        assertEquals(1, subscriber.handlers.size());

        subscriber.publish(false);
        assertEquals(Boolean.FALSE, ((b_2) first).a.dataCollectionEnabled);
        subscriber.publish(true);
        assertEquals(Boolean.TRUE, ((b_2) first).a.dataCollectionEnabled);
    }

    @Test
    public void nothingIsSubscribedWhenAppDoesNotForward() {
        Subscriber subscriber = new Subscriber();
        a connector = b_2.a(new c_2(false, true), context, subscriber);
        assertEquals(0, subscriber.handlers.size());
        assertNull(((b_2) connector).a.dataCollectionEnabled);
    }

    @Test(expected = NullPointerException.class)
    public void nullArgumentIsRefused() {
        b_2.a(new c_2(true, true), context, null);
    }
}
