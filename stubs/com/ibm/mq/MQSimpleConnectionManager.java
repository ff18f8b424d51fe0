/*
 * STAND-IN for IBM MQ's com.ibm.mq.MQSimpleConnectionManager (see README): limits the
 * connections that its queue managers hold open and, while active, keeps up to a number of
 * released connections for reuse until they have been idle for the timeout.
 */
package com.ibm.mq;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MQSimpleConnectionManager
{
    public static final int MODE_ACTIVE = 1;
    public static final int MODE_INACTIVE = 2;

    private int mode = MODE_ACTIVE;
    private long timeout = 0;
    private int maxConnections = 0;
    private int maxUnusedConnections = 0;
    private int inUse = 0;
    private final List<MQQueueManager.Link> unused = new ArrayList<MQQueueManager.Link>();

    /** MODE_INACTIVE stops the reuse and closes the connections kept for it. */
    public synchronized void setActive(int mode)
    {
        this.mode = mode;
        if (mode == MODE_INACTIVE) trimUnused(0);
    }

    public synchronized void setTimeout(long timeout)
    {
        this.timeout = timeout;
    }

    public synchronized void setMaxConnections(int maxConnections)
    {
        this.maxConnections = maxConnections;
    }

    public synchronized void setMaxUnusedConnections(int maxUnusedConnections)
    {
        this.maxUnusedConnections = maxUnusedConnections;
    }

    synchronized MQQueueManager.Link acquire(String host, int port, String managerName) throws MQException
    {
        if (inUse >= maxConnections)
            throw new MQException(MQException.MQRC_MAX_CONNS_LIMIT_REACHED, "ya hay " + inUse + " conexiones abiertas");
        String key = host + ':' + port + '/' + managerName;
        MQQueueManager.Link link = null;
        trimUnused(maxUnusedConnections);
        for (Iterator<MQQueueManager.Link> it = unused.iterator(); it.hasNext() && link == null;)
        {
            MQQueueManager.Link candidate = it.next();
            if (candidate.key.equals(key))
            {
                it.remove();
                link = candidate;
            }
        }
        if (link == null) link = new MQQueueManager.Link(key, host, port, managerName);
        ++inUse;
        return link;
    }

    synchronized void release(MQQueueManager.Link link)
    {
        --inUse;
        link.idleSince = System.currentTimeMillis();
        if (mode == MODE_ACTIVE && !link.broken && unused.size() < maxUnusedConnections)
            unused.add(link);
        else
            link.close();
    }

    /** Closes the kept connections past the timeout, then the oldest ones past the limit. */
    private void trimUnused(int limit)
    {
        long now = System.currentTimeMillis();
        for (Iterator<MQQueueManager.Link> it = unused.iterator(); it.hasNext();)
        {
            MQQueueManager.Link link = it.next();
            if (now - link.idleSince > timeout || unused.size() > limit)
            {
                it.remove();
                link.close();
            }
        }
    }
}
