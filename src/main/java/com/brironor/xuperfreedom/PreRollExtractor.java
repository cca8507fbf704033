/*
 * Forwards every call to one extractor except two: init hands it an ExtractorFactoryWrapper in
 * place of the output, and seek moves the seek time back by up to 15 seconds.
 */
package com.brironor.xuperfreedom;

import java.io.IOException;
import java.util.List;

import androidx.media3.extractor.Extractor;
import androidx.media3.extractor.ExtractorInput;
import androidx.media3.extractor.ExtractorOutput;
import androidx.media3.extractor.PositionHolder;

public final class PreRollExtractor implements Extractor {
    private static final long PRE_ROLL_US = 15_000_000L;

    public final Extractor delegate;

    public PreRollExtractor(Extractor delegate) {
        this.delegate = delegate;
    }

    @Override
    public final int read(ExtractorInput input, PositionHolder positionHolder) throws IOException {
        return delegate.read(input, positionHolder);
    }

    @Override
    public final void init(ExtractorOutput output) {
        ExtractorOutput adjusted = new ExtractorFactoryWrapper(this, output);
        delegate.init(adjusted);
    }

    @Override
    public final Extractor getUnderlyingImplementation() {
        // Returning the delegate's underlying implementation lets ExtractorFactoryWrapper's type
        // check see through this wrapper.
        return delegate.getUnderlyingImplementation();
    }

    @Override
    public final List getSniffFailureDetails() {
        return delegate.getSniffFailureDetails();
    }

    @Override
    public final void release() {
        delegate.release();
    }

    @Override
    public final boolean sniff(ExtractorInput input) throws IOException {
        return delegate.sniff(input);
    }

    @Override
    public final void seek(long position, long timeUs) {
        // Seek up to 15 s before the requested time, never to 0 for a positive time
        long adjustedTimeUs = timeUs > 0 ? Math.max(1, timeUs - PRE_ROLL_US) : 0;
        delegate.seek(position, adjustedTimeUs);
    }
}
