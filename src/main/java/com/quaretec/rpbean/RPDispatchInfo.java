/*
 * Holds the primary server and an ordered list of backup servers, and picks which one a request
 * goes to. findServer walks them either by fixed position or by first online server, and records
 * the chosen server's position in serverNumber. lookupServer finds a server by name and port. The
 * backup set through setBackupServerName and setBackupServerPort is remembered, so reset can drop
 * every other backup and rebuild just that one.
 */
package com.quaretec.rpbean;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.ListIterator;

class RPDispatchInfo implements Serializable
{
    private long dispatchGroupVersion = 0;
    /**
     * Backups in failover order; position k in this list is server number k+1, and the primary is
     * number 0.
     */
    private LinkedList backupServers;

    private RPServerInfo primaryInfo;

    /**
     * Kept by the setters so reset can recreate the configured backup after the list is replaced.
     */
    private String origBackupServerName;
    private int origBackupServerPort = 0;

    RPDispatchInfo()
    {
        primaryInfo = new RPServerInfo(this);
        backupServers = new LinkedList();
    }

    void addBackupServer(RPServerInfo backupInfo)
    {
        backupServers.add(backupInfo);
    }

    /**
     * With inOrder true, start is a position: 0 gives the primary and k gives the k-th backup
     * whether online or not, or null past the end. Otherwise start -1 gives the first online
     * server, primary first, and any other start gives the first online backup numbered above
     * start; for backups A, B, C and start 1, A is skipped and B comes back with serverNumber 2 if
     * online. Only the online searches set serverNumber.
     */
    RPServerInfo findServer(boolean inOrder, int start)
    {
        if(inOrder)
        {
            if(start == 0)
                return primaryInfo;
            if(backupServers.size() >= start)
                return (RPServerInfo)backupServers.get(start - 1);
            return null;
        }

        int i;

        if(start == -1)
        {
            if(primaryInfo.online)
            {
                primaryInfo.serverNumber = 0;
                return primaryInfo;
            }

            i = 1;
            for(ListIterator it = backupServers.listIterator(); it.hasNext(); )
            {
                RPServerInfo backup = (RPServerInfo)it.next();
                if(backup.online)
                {
                    backup.serverNumber = i;
                    return backup;
                }
                i++;
            }

            return null;
        }

        i = 1;
        for(ListIterator it = backupServers.listIterator(); it.hasNext(); )
        {
            RPServerInfo backup = (RPServerInfo)it.next();
            if(backup.online && i > start)
            {
                backup.serverNumber = i;
                return backup;
            }
            i++;
        }

        return null;
    }

    RPServerInfo getBackupInfo()
    {
        return backupServers.size() == 0
            ? null
            : (RPServerInfo)backupServers.getFirst();
    }

    long getDispatchGroupVersion()
    {
        return dispatchGroupVersion;
    }

    RPServerInfo getPrimaryInfo()
    {
        return primaryInfo;
    }

    LinkedList getBackupServers()
    {
        return backupServers;
    }

    /**
     * The primary is checked first, and a match needs both the same name and the same port.
     */
    RPServerInfo lookupServer(String serverName, int port)
    {
        if(serverName == null)
            return null;

        if(serverName.equals(primaryInfo.server.getServerName()) && (primaryInfo.server.getPort() == port))
            return primaryInfo;

        for(ListIterator it = backupServers.listIterator(); it.hasNext(); )
        {
            RPServerInfo sinfo = (RPServerInfo)it.next();
            if(serverName.equals(sinfo.server.getServerName()) && (sinfo.server.getPort() == port))
                return sinfo;
        }
        return null;
    }

    void setBackupServerName(String name)
    {
        RPServerInfo backupInfo = getBackupInfo();

        if(backupInfo == null)
        {
            backupInfo = new RPServerInfo(this);
            addBackupServer(backupInfo);
        }
        backupInfo.server.setServerName(name);
        origBackupServerName = name;
    }

    void setBackupServerPort(int port)
    {
        RPServerInfo backupInfo = getBackupInfo();

        if(backupInfo == null)
        {
            backupInfo = new RPServerInfo(this);
            addBackupServer(backupInfo);
        }

        backupInfo.server.setPort(port);
        origBackupServerPort = port;
    }

    void reset()
    {
        primaryInfo.resetSSLSession();
        // The list is replaced, not cleared, so a list obtained earlier from getBackupServers
        // keeps its old entries.
        backupServers = new LinkedList();
        if(origBackupServerName != null)
        {
            setBackupServerName(origBackupServerName);
            setBackupServerPort(origBackupServerPort);
        }
    }

    void setDispatchGroupVersion(long dispatchGroupVersion)
    {
        this.dispatchGroupVersion = dispatchGroupVersion;
    }
}
