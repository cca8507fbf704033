/*
 * Wraps the object passed to ExtractorFactoryWrapper.k so each position lookup is taken from up to
 * 15 seconds before the requested time; d and g pass through, c always answers false.
 */
package com.brironor.xuperfreedom;

public final class PreRollSeekMap implements n0.b0_2 {
    private static final long PRE_ROLL_US = 15_000_000L;
    public final n0.b0_2 delegate;

    public PreRollSeekMap(ExtractorFactoryWrapper wrapper, n0.b0_2 delegate) {
        this.delegate = delegate;
    }

    @Override
    public final boolean d() {
        return delegate.d();
    }

    @Override
    public final n0.a0_2 e(long timeUs) {
        // Take the position from a point up to 15 s earlier, but report the requested time
        long fetchAtUs = Math.max(0, timeUs - PRE_ROLL_US);
        n0.c0_2 fetchPoint = delegate.e(fetchAtUs).a;
        n0.c0_2 displayPoint = new n0.c0_2(timeUs, fetchPoint.b);
        n0.a0_2 result = new n0.a0_2(displayPoint, displayPoint);
        return result;
    }

    @Override
    public final boolean c() {
        return false;
    }

    @Override
    public final long g() {
        return delegate.g();
    }
}
