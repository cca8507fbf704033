/*
 * Lets one ThreadFactory class serve two pools: kind 0 builds threads through
 * PortalEngine.createProtocolThread, any other kind through PortalEngine.createHttpThread.
 */
package com.brironor.xuperfreedom;

import java.util.concurrent.ThreadFactory;

public final class EngineThreadFactory implements ThreadFactory {
    public final int kind;

    public EngineThreadFactory(int kind) {
        this.kind = kind;
    }

    @Override
    public final Thread newThread(Runnable task) {
        switch (kind) {
            default -> {
                return PortalEngine.createHttpThread(task);
            }
            case 0 -> {
                return PortalEngine.createProtocolThread(task);
            }
        }
    }
}
