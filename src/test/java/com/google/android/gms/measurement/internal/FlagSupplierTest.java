/*
 * One JUnit check that f3.b.a() and l1.a.a() return equal values.
 */
package com.google.android.gms.measurement.internal;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * フラグの値の供給（ジョブ 25）
 */
public class FlagSupplierTest {

    @Test
    public void suppliesTheFlagValue() {
        assertEquals(f3.b.a(), l1.a.a());
    }
}
