/*
 * Bounded map from Pattern to a reusable Matcher that drops its eldest entry once a size limit,
 * set per kind, is passed.
 */
package com.brironor.xuperfreedom;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class MatcherCache extends LinkedHashMap {
    /**
     * Each call for a pattern returns the same Matcher reset to the new text, so the previous
     * caller's match state is overwritten and must be read first.
     */
    public static Matcher cachedMatcher(MatcherCache cache, String text, Pattern pattern) {
        Matcher matcher = (Matcher) cache.get(pattern);
        if (matcher == null) {
            matcher = pattern.matcher(text);
            cache.put(pattern, matcher);
        } else matcher.reset(text);
        return matcher;
    }

    public final int kind;

    public MatcherCache(int initialCapacity, float loadFactor, boolean accessOrder, int kind) {
        // With accessOrder true, the get in cachedMatcher refreshes an entry, so kind 2 keeps four
        // patterns and a fifth drops the one unused longest.
        super(initialCapacity, loadFactor, accessOrder);
        this.kind = kind;
    }

    // Each cache kind has its own size limit; the eldest entry is dropped past it.
    @Override
    public boolean removeEldestEntry(Map.Entry entry) {
        switch (kind) {
            case 0:
                return size() > 48;
            case 1:
                return size() > 8;
            case 2:
                return size() > 4;
            default:
                return size() > 32;
        }
    }
}
