/*
 * STAND-IN for IBM MQ's com.ibm.mq.MQQueue (see README): a queue of the stand-in queue
 * manager, reached through the connection of its MQQueueManager.
 */
package com.ibm.mq;

import java.io.DataOutputStream;
import java.io.IOException;

public class MQQueue
{
    private final MQQueueManager queueManager;
    private final String name;

    MQQueue(MQQueueManager queueManager, String name)
    {
        this.queueManager = queueManager;
        this.name = name;
    }

    /** Puts a copy of the message; a message id of zeros is replaced by the one given to it. */
    public void put(MQMessage message) throws MQException
    {
        MQQueueManager.Link link = queueManager.link();
        synchronized (link)
        {
            try
            {
                begin(link, StandInQueueManager.PUT);
                message.write(link.out);
                byte[] messageId = new byte[24];
                link.reply(name).readFully(messageId);
                message.messageId = messageId;
            }
            catch (IOException ex)
            {
                throw link.fail(ex);
            }
        }
    }

    /** Fills the message in place with the first one that matches its ids, as the options say. */
    public void get(MQMessage message, MQGetMessageOptions options) throws MQException
    {
        MQQueueManager.Link link = queueManager.link();
        synchronized (link)
        {
            try
            {
                begin(link, StandInQueueManager.GET);
                link.out.writeInt(options.options);
                link.out.writeInt(options.waitInterval);
                link.out.writeInt(options.matchOptions);
                link.out.write(MQMessage.fixId(message.messageId));
                link.out.write(MQMessage.fixId(message.correlationId));
                message.read(link.reply(name));
            }
            catch (IOException ex)
            {
                throw link.fail(ex);
            }
        }
    }

    /** The number of messages that have not expired. */
    public int getCurrentDepth() throws MQException
    {
        MQQueueManager.Link link = queueManager.link();
        synchronized (link)
        {
            try
            {
                begin(link, StandInQueueManager.DEPTH);
                return link.reply(name).readInt();
            }
            catch (IOException ex)
            {
                throw link.fail(ex);
            }
        }
    }

    /** The stand-in holds nothing for an open queue, so closing releases nothing. */
    public void close() throws MQException
    {
    }

    private void begin(MQQueueManager.Link link, int operation) throws IOException
    {
        DataOutputStream out = link.out;
        out.writeInt(operation);
        out.writeUTF(name);
    }
}
