/*
 * Provides the real thread boundaries by forwarding background work to the platform's executor and
 * client-thread work to the platform.
 */
package com.velralia.netschematic.ui.async;

import com.velralia.netschematic.core.platform.Platform;

/**
 * Real {@link AsyncDispatcher} delegating both boundaries to the active {@link Platform}.
 */
public final class PlatformDispatcher implements AsyncDispatcher
{
    private final Platform platform;

    public PlatformDispatcher(final Platform platform)
    {
        // A null platform fails here, at construction, rather than on the first dispatch.
        if (platform == null)
        {
            throw new NullPointerException("platform");
        }
        this.platform = platform;
    }

    @Override
    public void background(final Runnable task)
    {
        this.platform.backgroundExecutor().execute(task);
    }

    @Override
    public void toClientThread(final Runnable task)
    {
        this.platform.executeOnClientThread(task);
    }
}
