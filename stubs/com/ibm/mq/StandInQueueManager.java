/*
 * STAND-IN queue manager for the com.ibm.mq stand-in classes (see README); no part of IBM MQ.
 * It holds named queues in memory, each made on first use, and serves the stand-in
 * MQQueueManager over TCP. Run: java -cp target/classes com.ibm.mq.StandInQueueManager PORT NAME
 */
package com.ibm.mq;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

/**
 * Serves MQQueueManager links over loopback TCP, with one daemon thread per client. Each link
 * first sends CONNECT with the manager name, then PUT, GET or DEPTH requests, and each request is
 * answered with a reason code followed by its data. All queues live in one map whose lock also
 * guards GET's wait, which put and close wake with notifyAll. Unlike IBM MQ, it serves any queue
 * name, making an empty queue on first use, and answers any operation code other than PUT or GET
 * as DEPTH.
 */
public class StandInQueueManager implements Runnable
{
    static final int CONNECT = 1;
    static final int PUT = 2;
    static final int GET = 3;
    static final int DEPTH = 4;

    private final String name;
    private final ServerSocket server;
    private final Map<String, LinkedList<Stored>> queues = new HashMap<String, LinkedList<Stored>>();
    private final Set<Socket> clients = new HashSet<Socket>();
    private final long started = System.currentTimeMillis();
    private long lastId = 0;

    /** A message on a queue and the time it expires at, 0 when it never does. */
    private static final class Stored
    {
        final MQMessage message;
        final long expiresAt;

        Stored(MQMessage message, long expiresAt)
        {
            this.message = message;
            this.expiresAt = expiresAt;
        }
    }

    /** Listens on the loopback address; port 0 takes a free port. */
    public StandInQueueManager(int port, String name) throws IOException
    {
        this.name = name;
        this.server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    }

    public static void main(String[] args) throws IOException
    {
        StandInQueueManager manager = new StandInQueueManager(Integer.parseInt(args[0]), args[1]);
        System.out.println("Queue manager " + args[1] + " escuchando en el puerto " + manager.getPort());
        manager.run();
    }

    public int getPort()
    {
        return server.getLocalPort();
    }

    /** Accepts connections in a daemon thread. */
    public void start()
    {
        Thread acceptor = new Thread(this, "StandInQueueManager " + name);
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** Stops listening and breaks every open connection. */
    public void close() throws IOException
    {
        server.close();
        synchronized (queues)
        {
            queues.notifyAll();
        }
        synchronized (clients)
        {
            for (Socket client : clients) client.close();
        }
    }

    public void run()
    {
        try
        {
            while (true)
            {
                final Socket client = server.accept();
                synchronized (clients)
                {
                    clients.add(client);
                }
                Thread worker = new Thread("StandInQueueManager cliente")
                {
                    public void run()
                    {
                        serve(client);
                    }
                };
                worker.setDaemon(true);
                worker.start();
            }
        }
        catch (IOException ex)
        {
            // The server socket was closed.
        }
    }

    private void serve(Socket client)
    {
        try
        {
            DataInputStream in = new DataInputStream(new BufferedInputStream(client.getInputStream()));
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(client.getOutputStream()));
            if (in.readInt() != CONNECT || !in.readUTF().equals(name))
            {
                out.writeInt(MQException.MQRC_Q_MGR_NAME_ERROR);
                out.flush();
                return;
            }
            out.writeInt(0);
            out.flush();
            while (true)
            {
                int operation = in.readInt();
                String queue = in.readUTF();
                if (operation == PUT)
                {
                    MQMessage message = new MQMessage();
                    message.read(in);
                    out.writeInt(0);
                    out.write(put(queue, message));
                }
                else if (operation == GET)
                {
                    int options = in.readInt();
                    int waitInterval = in.readInt();
                    int matchOptions = in.readInt();
                    byte[] messageId = new byte[24];
                    in.readFully(messageId);
                    byte[] correlationId = new byte[24];
                    in.readFully(correlationId);
                    long waitUntil = System.currentTimeMillis() + ((options & MQC.MQGMO_WAIT) != 0 ? waitInterval : 0);
                    MQMessage message = get(queue, matchOptions, messageId, correlationId, waitUntil);
                    if (message == null)
                        out.writeInt(MQException.MQRC_NO_MSG_AVAILABLE);
                    else
                    {
                        out.writeInt(0);
                        message.write(out);
                    }
                }
                else
                {
                    out.writeInt(0);
                    out.writeInt(depth(queue));
                }
                out.flush();
            }
        }
        catch (IOException ex)
        {
            // The client went away or the manager was closed.
        }
        finally
        {
            synchronized (clients)
            {
                clients.remove(client);
            }
            try
            {
                client.close();
            }
            catch (IOException ex) {}
        }
    }

    /** Stores the message last on its queue and returns its id, a new one when it had none. */
    private byte[] put(String queue, MQMessage message)
    {
        synchronized (queues)
        {
            if (isNone(message.messageId))
                message.messageId = ByteBuffer.allocate(24).putLong(started).putLong(++lastId).array();
            long expiresAt = message.expiry > 0 ? System.currentTimeMillis() + message.expiry * 100L : 0;
            queue(queue).add(new Stored(message, expiresAt));
            queues.notifyAll();
            return message.messageId;
        }
    }

    /**
     * Takes the first unexpired message whose ids match, waiting until the given time for one.
     * An id is matched when its match option is set and the wanted id is not all zeros.
     */
    private MQMessage get(String queue, int matchOptions, byte[] messageId, byte[] correlationId, long waitUntil) throws IOException
    {
        boolean byMessageId = (matchOptions & MQC.MQMO_MATCH_MSG_ID) != 0 && !isNone(messageId);
        boolean byCorrelationId = (matchOptions & MQC.MQMO_MATCH_CORREL_ID) != 0 && !isNone(correlationId);
        synchronized (queues)
        {
            while (true)
            {
                long now = System.currentTimeMillis();
                for (Iterator<Stored> it = unexpired(queue, now).iterator(); it.hasNext();)
                {
                    Stored stored = it.next();
                    if ((!byMessageId || Arrays.equals(messageId, stored.message.messageId))
                            && (!byCorrelationId || Arrays.equals(correlationId, stored.message.correlationId)))
                    {
                        it.remove();
                        stored.message.expiry = stored.expiresAt == 0 ? -1 : (int) ((stored.expiresAt - now + 99) / 100);
                        return stored.message;
                    }
                }
                if (now >= waitUntil || server.isClosed()) return null;
                try
                {
                    queues.wait(waitUntil - now);
                }
                catch (InterruptedException ex)
                {
                    throw new IOException("interrumpido");
                }
            }
        }
    }

    private int depth(String queue)
    {
        synchronized (queues)
        {
            return unexpired(queue, System.currentTimeMillis()).size();
        }
    }

    /** The queue, less the messages that have expired. */
    private LinkedList<Stored> unexpired(String queue, long now)
    {
        LinkedList<Stored> messages = queue(queue);
        for (Iterator<Stored> it = messages.iterator(); it.hasNext();)
        {
            long expiresAt = it.next().expiresAt;
            if (expiresAt != 0 && expiresAt <= now) it.remove();
        }
        return messages;
    }

    private LinkedList<Stored> queue(String queue)
    {
        LinkedList<Stored> messages = queues.get(queue);
        if (messages == null) queues.put(queue, messages = new LinkedList<Stored>());
        return messages;
    }

    private static boolean isNone(byte[] id)
    {
        return Arrays.equals(id, MQC.MQMI_NONE);
    }
}
