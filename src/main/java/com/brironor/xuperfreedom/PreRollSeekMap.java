/*
 * Wraps the seek map passed to ExtractorFactoryWrapper.seekMap so each position lookup is taken
 * from up to 15 seconds before the requested time; isSeekable and getDurationUs pass through,
 * isEstimated always answers false.
 */
package com.brironor.xuperfreedom;

import androidx.media3.extractor.SeekMap;
import androidx.media3.extractor.SeekPoint;

public final class PreRollSeekMap implements SeekMap {
    private static final long PRE_ROLL_US = 15_000_000L;
    public final SeekMap delegate;

    public PreRollSeekMap(ExtractorFactoryWrapper wrapper, SeekMap delegate) {
        this.delegate = delegate;
    }

    @Override
    public final boolean isSeekable() {
        return delegate.isSeekable();
    }

    @Override
    public final SeekPoints getSeekPoints(long timeUs) {
        // Take the position from a point up to 15 s earlier, but report the requested time
        long fetchAtUs = Math.max(0, timeUs - PRE_ROLL_US);
        SeekPoint fetchPoint = delegate.getSeekPoints(fetchAtUs).first;
        SeekPoint displayPoint = new SeekPoint(timeUs, fetchPoint.position);
        return new SeekPoints(displayPoint, displayPoint);
    }

    @Override
    public final boolean isEstimated() {
        return false;
    }

    @Override
    public final long getDurationUs() {
        return delegate.getDurationUs();
    }
}
