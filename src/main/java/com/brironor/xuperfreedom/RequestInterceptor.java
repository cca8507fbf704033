/*
 * Implements Interceptor for two owners: kind 0 treats owner as a File and passes the chain to
 * ArtworkCache.applyCachePolicy, any other kind treats owner as a Network and calls
 * Network.interceptMedia.
 */
package com.brironor.xuperfreedom;

import java.io.File;
import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

public final class RequestInterceptor implements Interceptor {
    public final int kind;
    public final Object owner;

    public RequestInterceptor(Object owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final Response intercept(Interceptor.Chain chain) throws IOException {
        switch (kind) {
            default -> {
                return Network.interceptMedia((Network) owner, chain);
            }
            case 0 -> {
                return ArtworkCache.applyCachePolicy((File) owner, chain);
            }
        }
    }
}
