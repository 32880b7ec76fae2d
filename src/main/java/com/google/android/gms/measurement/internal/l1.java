/*
 * Stateless singleton b3 whose a() returns the value of fa.c().
 */
package com.google.android.gms.measurement.internal;

final class l1
    implements b3
{
	static final b3 a = new l1();

	private l1() {}

	@Override
	public final Object a()
	{
		return d.a.b.a.c.c.fa.c();
	}
}
