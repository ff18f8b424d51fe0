/*
 * STAND-IN for IBM MQ's com.ibm.mq.MQQueueManager (see README): a connection over TCP to
 * the stand-in queue manager, StandInQueueManager, at the "hostname" and "port" of the
 * properties.
 */
package com.ibm.mq;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.Hashtable;

/**
 * Holds one TCP link, taken from the connection manager, to a StandInQueueManager server; its
 * queues lock that link for each request, and after disconnect their calls fail as a broken
 * connection.
 */
public class MQQueueManager
{
    private final MQSimpleConnectionManager connectionManager;
    private Link link;
    private boolean open;

    public MQQueueManager(String queueManagerName, Hashtable properties, MQSimpleConnectionManager connectionManager) throws MQException
    {
        this.connectionManager = connectionManager;
        this.link = connectionManager.acquire((String) properties.get("hostname"),
                ((Integer) properties.get("port")).intValue(), queueManagerName);
        this.open = true;
    }

    public MQQueue accessQueue(String queueName, int openOptions) throws MQException
    {
        // Ignores openOptions and accepts any name, unlike IBM MQ, which opens the queue with
        // those options and fails for a name it does not know.
        link();
        return new MQQueue(this, queueName);
    }

    public boolean isOpen()
    {
        return open;
    }

    public boolean isConnected()
    {
        return link != null;
    }

    public void close() throws MQException
    {
        open = false;
    }

    /** Hands the connection back to the connection manager. */
    public void disconnect() throws MQException
    {
        open = false;
        if (link != null) connectionManager.release(link);
        link = null;
    }

    Link link() throws MQException
    {
        if (link == null) throw new MQException(MQException.MQRC_CONNECTION_BROKEN, "el manager est\u00e1 desconectado");
        return link;
    }

    /** One TCP connection to the stand-in queue manager; its requests run one at a time. */
    static final class Link
    {
        final String key;
        final DataOutputStream out;
        final DataInputStream in;
        private final Socket socket;
        volatile boolean broken;
        long idleSince;

        Link(String key, String host, int port, String managerName) throws MQException
        {
            this.key = key;
            Socket opened = null;
            try
            {
                opened = new Socket(host, port);
                socket = opened;
                out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
                in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
                out.writeInt(StandInQueueManager.CONNECT);
                out.writeUTF(managerName);
                reply(managerName);
            }
            catch (IOException ex)
            {
                closeQuietly(opened);
                throw new MQException(MQException.MQRC_Q_MGR_NOT_AVAILABLE, host + ":" + port + " no responde: " + ex.getMessage());
            }
            catch (MQException ex)
            {
                closeQuietly(opened);
                throw ex;
            }
        }

        /** Sends the request written to out and reads the reason code of the answer. */
        DataInputStream reply(String about) throws IOException, MQException
        {
            out.flush();
            int reason = in.readInt();
            if (reason != 0) throw new MQException(reason, about);
            return in;
        }

        /** The connection is lost: it is closed and never reused. */
        MQException fail(IOException ex)
        {
            close();
            return new MQException(MQException.MQRC_CONNECTION_BROKEN, "se perdi\u00f3 la conexi\u00f3n: " + ex.getMessage());
        }

        void close()
        {
            broken = true;
            closeQuietly(socket);
        }

        private static void closeQuietly(Socket socket)
        {
            if (socket != null) try
            {
                socket.close();
            }
            catch (IOException ex) {}
        }
    }
}
