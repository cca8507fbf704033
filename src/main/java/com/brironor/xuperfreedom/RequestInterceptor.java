/*
 * Implements w2.x_2 for two owners: kind 0 treats owner as a File and passes the chain to
 * ArtworkCache.applyCachePolicy, any other kind treats owner as a Network and calls
 * Network.interceptMedia.
 */
package com.brironor.xuperfreedom;

import java.io.File;

import w2.x_2;

public final class RequestInterceptor implements x_2 {
    public final int kind;
    public final Object owner;

    public RequestInterceptor(Object owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final w2.e0_2 a(b3.g_2 chain) {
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
