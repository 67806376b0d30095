package com.quaretec.rpbean;

import java.util.LinkedList;
import java.util.ListIterator;

class RPPingThread extends Thread
{
    RPManager manager;
    private int serverAvailabilityPollingInterval;        // The minimum time to wait between doing pings.
    private boolean suicidal;                        // set when this thread should stop

    public RPPingThread(RPManager manager)
    {
        super(PING);
        this.manager = manager;
        serverAvailabilityPollingInterval = manager.getServerAvailabilityPollingIntervalMilli();
        setDaemon(true);
    }

    public void doSleep()
    {
        try
        {
            Thread.sleep(serverAvailabilityPollingInterval);
        }
        catch (InterruptedException e)
        {
            // An interrupt during sleep, as sent by suicide, stops the thread at its next check.
            suicidal = true;
            // interrupted -> stop the thread
        }
    }

    public void run()
    {
        /*
         * If the primary server is offline, tries to log in to it and then to the
         * backup servers in turn until one succeeds or an online backup is found.
         * Afterwards marks the remaining backups online and sleeps for the polling time.
         */

        if (suicidal)
        {
            return;
        }

        RPDispatchInfo dispatchInfo = manager.getDispatchInfo();
        LinkedList backups = dispatchInfo.getBackupServers();
        ListIterator it = backups.listIterator();

        try
        {
            boolean success;
            int i = 0;

            // The backups are tried only when the primary is offline and its login fails; the pass
            // stops at the first online backup or at the first successful login.
            if (!dispatchInfo.getPrimaryInfo().online)
            {
                success = manager.loginServer(0);
                if (!suicidal && !success)
                {
                    while (it.hasNext())
                    {
                        i++;
                        RPServerInfo onLineCheck = (RPServerInfo) it.next();
                        if (onLineCheck.online)
                        {
                            return;
                        }
                        success = manager.loginServer(i);
                        // Stops once a login succeeds or the thread is told to stop.
                        if (suicidal || success)
                        {
                            return;
                        }
                    }
                    return;
                }
                // After a successful primary login the iterator starts over so the finally block
                // marks every backup online.
                it = backups.listIterator(); // reset before continuing the loop
            }
        }
        finally // the backups not yet visited are marked online
        {
            // Backups the iterator has not reached yet are marked online, so they will be tried
            // again later.
            if (!suicidal)
            {
                while (it.hasNext())
                {
                    ((RPServerInfo) it.next()).online = true;
                }

                doSleep();
            }
        }
    }

    public void suicide()
    {
        suicidal = true;
        try
        {
            // Interrupting wakes the thread if it is sleeping in doSleep, so it stops without
            // waiting out the polling interval.
            interrupt();
        }
        catch (SecurityException e)
        {
            // Okay -thread suicide will have to wait
        }
    }

    private static final String PING = "ping";
}
