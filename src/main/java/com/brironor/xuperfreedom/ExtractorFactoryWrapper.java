/*
 * Has two roles set by its constructor. Around a DefaultExtractorsFactory, createExtractors wraps in
 * place each extractor whose underlying implementation is a TsExtractor in a PreRollExtractor, and
 * the three setters return this. Built by PreRollExtractor around an ExtractorOutput, seekMap wraps
 * its argument in a PreRollSeekMap before forwarding, and track and endTracks pass through. Each
 * method casts wrapped to its role's type, so a method of the other role throws
 * ClassCastException.
 */
package com.brironor.xuperfreedom;

import android.net.Uri;

import java.util.Map;

import androidx.media3.extractor.DefaultExtractorsFactory;
import androidx.media3.extractor.Extractor;
import androidx.media3.extractor.ExtractorOutput;
import androidx.media3.extractor.ExtractorsFactory;
import androidx.media3.extractor.SeekMap;
import androidx.media3.extractor.TrackOutput;
import androidx.media3.extractor.text.SubtitleParser;
import androidx.media3.extractor.ts.TsExtractor;

public final class ExtractorFactoryWrapper implements ExtractorOutput, ExtractorsFactory {
    public final Object wrapped;

    public ExtractorFactoryWrapper(DefaultExtractorsFactory wrapped) {
        this.wrapped = wrapped;
    }

    @Override
    public Extractor[] createExtractors() {
        return ((DefaultExtractorsFactory) wrapped).createExtractors();
    }

    @Override
    public Extractor[] createExtractors(Uri uri, Map responseHeaders) {
        Extractor[] extractors = ((DefaultExtractorsFactory) wrapped).createExtractors(uri, responseHeaders);
        // Wrap only extractors whose underlying implementation is TsExtractor
        for (int index = 0; index < extractors.length; index++) {
            if (extractors[index].getUnderlyingImplementation() instanceof TsExtractor) {
                extractors[index] = new PreRollExtractor(extractors[index]);
            }
        }
        return extractors;
    }

    @Override
    public ExtractorsFactory experimentalSetCodecsToParseWithinGopSampleDependencies(int flags) {
        return this;
    }

    @Override
    public ExtractorsFactory setSubtitleParserFactory(SubtitleParser.Factory factory) {
        ((DefaultExtractorsFactory) wrapped).setSubtitleParserFactory(factory);
        return this;
    }

    @Override
    public ExtractorsFactory experimentalSetTextTrackTranscodingEnabled(boolean enabled) {
        ((DefaultExtractorsFactory) wrapped).experimentalSetTextTrackTranscodingEnabled(enabled);
        return this;
    }

    @Override
    public void seekMap(SeekMap seekMap) {
        SeekMap adjusted = new PreRollSeekMap(this, seekMap);
        ((ExtractorOutput) wrapped).seekMap(adjusted);
    }

    @Override
    public TrackOutput track(int index, int type) {
        return ((ExtractorOutput) wrapped).track(index, type);
    }

    @Override
    public void endTracks() {
        ((ExtractorOutput) wrapped).endTracks();
    }

    public ExtractorFactoryWrapper(PreRollExtractor extractor, ExtractorOutput wrapped) {
        this.wrapped = wrapped;
    }
}
