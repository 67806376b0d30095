/*
 * Sets up a util.concurrent thread pool in which a task the pool cannot take fails at once with
 * RPRuntimeException instead of waiting, and every worker is a daemon thread. Each constructor
 * hands its arguments to the matching PooledExecutor constructor and then installs the same
 * handler and factory.
 */
package com.quaretec.rpbean;

import EDU.oswego.cs.dl.util.concurrent.Channel;
import EDU.oswego.cs.dl.util.concurrent.PooledExecutor;
import EDU.oswego.cs.dl.util.concurrent.ThreadFactory;

class RPPooledExecutor extends PooledExecutor
{
    private static final String ALL_BUSY = "All connection threads are busy. Condition possibly due to excessive load or slow server response";


    public RPPooledExecutor()
    {
        super();
        setBlockedExecutionHandler(new RPAbortWhenBlocked());
        setThreadFactory(new RPThreadFactory());
    }

    public RPPooledExecutor(int r)
    {
        super(r);
        setBlockedExecutionHandler(new RPAbortWhenBlocked());
        setThreadFactory(new RPThreadFactory());
    }

    public RPPooledExecutor(Channel c)
    {
        super(c);
        setBlockedExecutionHandler(new RPAbortWhenBlocked());
        setThreadFactory(new RPThreadFactory());
    }

    public RPPooledExecutor(Channel c, int r)
    {
        super(c, r);
        setBlockedExecutionHandler(new RPAbortWhenBlocked());
        setThreadFactory(new RPThreadFactory());
    }

    protected class RPAbortWhenBlocked implements PooledExecutor.BlockedExecutionHandler
    {
        public boolean blockedAction(Runnable command)
        {
            // Throwing here makes execute fail for the caller, so a saturated pool reports itself
            // instead of blocking the request thread.
            throw new RPRuntimeException(ALL_BUSY);
        }
    }

    protected static class RPThreadFactory implements ThreadFactory
    {
        public Thread newThread(Runnable command)
        {
            Thread t = new Thread(command);
            // Daemon workers don't keep the JVM running once the application's own threads end.
            t.setDaemon(true);
            return t;
        }
    }

    public synchronized void shutdownAndWait()
    {
        // Queued tasks still run before the pool stops. An interrupt during the wait is only
        // logged, so the method can return before every worker has ended.
        shutdownAfterProcessingCurrentlyQueuedTasks();
        try
        {
            awaitTerminationAfterShutdown();
        }
        catch (InterruptedException e)
        {
            if(RPManager._log.isInfoEnabled())
                RPManager._log.info("LOG_RTJCLIENT_MGR_EXCP3", "{0}", 4L, RPServerException.describe(e));
        }
    }
}
