/*
 * Has two roles set by its constructor. Around an n0.l_2, h wraps in place each extractor whose
 * c() is a u1.e0_2 in a PreRollExtractor, and a, c and g return this. Built by PreRollExtractor
 * around an n0.q_2, k wraps its argument in a PreRollSeekMap before forwarding, and H and f pass
 * through. Each method casts wrapped to its role's type, so a method of the other role throws
 * ClassCastException.
 */
package com.brironor.xuperfreedom;

import android.net.Uri;

import java.util.Map;

import n0.r_2;

public final class ExtractorFactoryWrapper implements n0.q_2, r_2 {
    public final Object wrapped;

    public ExtractorFactoryWrapper(n0.l_2 wrapped) {
        this.wrapped = wrapped;
    }

    @Override
    public n0.o_2[] h(Uri uri, Map responseHeaders) {
        n0.o_2[] extractors = ((n0.l_2) wrapped).h(uri, responseHeaders);
        // Wrap only extractors whose underlying implementation is u1.e0_2
        for (int index = 0; index < extractors.length; index++) {
            if (extractors[index].c() instanceof u1.e0_2) {
                extractors[index] = new PreRollExtractor(extractors[index]);
            }
        }
        return extractors;
    }

    @Override
    public r_2 a(int flags) {
        return this;
    }

    @Override
    public r_2 c(c0.b0_2 params) {
        ((n0.l_2) wrapped).c(params);
        return this;
    }

    @Override
    public r_2 g(boolean disableSubtitles) {
        ((n0.l_2) wrapped).g(disableSubtitles);
        return this;
    }

    @Override
    public void k(n0.b0_2 output) {
        n0.b0_2 adjusted = new PreRollSeekMap(this, output);
        ((n0.q_2) wrapped).k(adjusted);
    }

    @Override
    public n0.i0_2 H(int index, int type) {
        return ((n0.q_2) wrapped).H(index, type);
    }

    @Override
    public void f() {
        ((n0.q_2) wrapped).f();
    }

    public ExtractorFactoryWrapper(PreRollExtractor extractor, n0.q_2 wrapped) {
        this.wrapped = wrapped;
    }
}
