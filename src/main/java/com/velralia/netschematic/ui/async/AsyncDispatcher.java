package com.velralia.netschematic.ui.async;

/**
 * The two thread boundaries the UI's async work needs. View logic that might
 * block uses this instead of touching a platform directly, which keeps it
 * testable. Unit tests can just run things inline.
 */
public interface AsyncDispatcher
{
    /** Run off the client thread. */
    void background(Runnable task);

    /** Run on the client thread; for result ingestion. */
    void toClientThread(Runnable task);

    /** Runs both boundaries inline for deterministic unit tests. */
    static AsyncDispatcher immediate()
    {
        // Both boundaries run the task on the calling thread before returning, so tests see
        // results at once.
        return new AsyncDispatcher()
        {
            @Override
            public void background(final Runnable task)
            {
                task.run();
            }

            @Override
            public void toClientThread(final Runnable task)
            {
                task.run();
            }
        };
    }
}
