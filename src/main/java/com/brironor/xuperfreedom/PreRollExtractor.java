/*
 * Forwards every call to one extractor except two: e hands it an ExtractorFactoryWrapper in place
 * of the output, and b moves the seek time back by up to 15 seconds.
 */
package com.brironor.xuperfreedom;

import java.io.EOFException;
import java.io.IOException;
import java.util.List;

public final class PreRollExtractor implements n0.o_2 {
    private static final long PRE_ROLL_US = 15_000_000L;

    public final n0.o_2 delegate;

    public PreRollExtractor(n0.o_2 delegate) {
        this.delegate = delegate;
    }

    @Override
    public final int d(n0.p_2 input, n0.s_2 positionHolder) throws IOException {
        return delegate.d(input, positionHolder);
    }

    @Override
    public final void e(n0.q_2 output) {
        n0.q_2 adjusted = new ExtractorFactoryWrapper(this, output);
        delegate.e(adjusted);
    }

    @Override
    public final n0.o_2 c() {
        // Returning the delegate's c() lets ExtractorFactoryWrapper's type check see through this
        // wrapper.
        return delegate.c();
    }

    @Override
    public final List f() {
        return delegate.f();
    }

    @Override
    public final void a() {
        delegate.a();
    }

    @Override
    public final boolean g(n0.p_2 input) throws EOFException {
        return delegate.g(input);
    }

    @Override
    public final void b(long position, long timeUs) {
        // Seek up to 15 s before the requested time, never to 0 for a positive time
        long adjustedTimeUs = timeUs > 0 ? Math.max(1, Math.max(0, timeUs - PRE_ROLL_US)) : 0;
        delegate.b(position, adjustedTimeUs);
    }
}
