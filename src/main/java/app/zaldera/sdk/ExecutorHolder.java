/*
 * Shared pool of four scheduled threads that runs receiver tasks and database opening.
 */
package app.zaldera.sdk;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public abstract class ExecutorHolder
{
    public static ScheduledExecutorService executor = Executors.newScheduledThreadPool(4);
}
