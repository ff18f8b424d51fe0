/*
 * Exercises request and reply over MQ against a StandInQueueManager that each test starts on port
 * 0, reading back the port it got, and stops afterwards. Clients use a receive timeout of 5000 on
 * RESPUESTAS.CLIENTE, servers 300 on RESPUESTAS.SERVIDOR, and both share the request queue
 * SOLICITUDES. Every server is recorded in servers, and the @After method closes any still open
 * and waits for its workers before closing the manager. The tests cover three listener kinds,
 * filter ids, error replies, close and reopen, bad parameters, reconnection and direct queue
 * access.
 */
package com.taldera.mqutils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.mq.MQC;
import com.ibm.mq.MQException;
import com.ibm.mq.MQMessage;
import com.ibm.mq.StandInQueueManager;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Trabajos 4 a 7: solicitudes y respuestas por MQ contra el queue manager sustituto de stubs/.
 */
public class ConnectorTest
{

    private StandInQueueManager manager;
    private final List<ServerConnector> servers = new ArrayList<ServerConnector>();

    @Before
    public void startManager() throws Exception
    {
        manager = new StandInQueueManager(0, "QM.PRUEBAS");
        manager.start();
    }

    @After
    public void stopAll() throws Exception
    {
        for (ServerConnector server : servers)
        {
            // A server that a test has already closed would throw IllegalStateException on a
            // second close.
            if (server.isOpen()) server.close();
            awaitClosed(server);
        }
        manager.close();
    }

    /** Espera a que los workers terminen y el conector quede deshabilitado. */
    private static void awaitClosed(ServerConnector server) throws InterruptedException
    {
        // Polls at most 100 times at 50 ms, about 5 s, and returns without failing if the workers
        // still run.
        for (int i = 0; i < 100 && server.isEnabled(); i++) Thread.sleep(50);
    }

    private Hashtable params(String responseQueue, int waitInterval)
    {
        Hashtable params = new Hashtable();
        params.put(Connector.MQP_HOST, "localhost");
        params.put(Connector.MQP_PORT, Integer.valueOf(manager.getPort()));
        params.put(Connector.MQP_CHANNEL, "CANAL.PRUEBAS");
        params.put(Connector.MQP_MANAGER, "QM.PRUEBAS");
        params.put(Connector.MQP_RECEIVE_TIMEOUT, String.valueOf(waitInterval));
        params.put(SyncConnector.MQP_REQUEST_QUEUE, "SOLICITUDES");
        params.put(SyncConnector.MQP_RESPONSE_QUEUE, responseQueue);
        return params;
    }

    private ClientConnector client() throws ConnectorException
    {
        return new ClientConnector(params("RESPUESTAS.CLIENTE", 5000));
    }

    private ServerConnector serve(Hashtable params, Listener listener) throws ConnectorException
    {
        ServerConnector server = new ServerConnector(params, 2);
        servers.add(server);
        server.setListener(listener);
        server.open();
        return server;
    }

    private ServerConnector serve(Listener listener) throws ConnectorException
    {
        return serve(params("RESPUESTAS.SERVIDOR", 300), listener);
    }

    /** Responde con los argumentos de la solicitud en mayúsculas y avisa su enlace. */
    static class Echo implements MessageListener, ConnectorBindingListener
    {
        final List<String> events = new ArrayList<String>();

        public Message messageArrived(Message request)
        {
            // The service FALLA makes the listener throw, which the server is expected to turn
            // into an ERR_INTERNAL reply.
            if (request.getService().equals("FALLA")) throw new IllegalStateException("falla del servicio");
            Message reply = new Message(request);
            // Only NOMBRE is echoed; getArgument gives null for an absent name, so a request
            // without it fails here with NullPointerException.
            reply.putArgument("NOMBRE", request.getArgument("NOMBRE").getValue().toUpperCase());
            return reply;
        }

        public void listenerBound(ConnectorBindingEvent e)
        {
            // Records only whether each event names a source, so the tests can compare the whole
            // sequence as one string.
            events.add("bound " + (e.getSource() != null));
        }

        public void listenerUnbound(ConnectorBindingEvent e)
        {
            events.add("unbound " + (e.getSource() != null));
        }
    }

    private static Message request(String service)
    {
        Message m = new Message("usuario", service, "pruebas");
        m.putArgument("NOMBRE", "ana");
        return m;
    }

    @Test
    public void messageListenerAnswersOnTheReplyToQueue() throws Exception
    {
        Echo echo = new Echo();
        ServerConnector server = serve(echo);
        assertTrue(server.isOpen());
        // Setting the listener and opening have fired exactly one bound event by now.
        assertEquals("[bound true]", echo.events.toString());

        Message reply = client().send(request("ECO"));
        assertEquals("ECO", reply.getService());
        assertEquals("ANA", reply.getArgument("NOMBRE").getValue());

        server.setListener(new Echo());
        // Replacing the listener unbinds the old one, which records the second event; the new Echo
        // keeps its own list.
        assertEquals("[bound true, unbound true]", echo.events.toString());
    }

    @Test
    public void textListenerAnswersText() throws Exception
    {
        serve(new TextListener()
        {
            public String messageArrived(String message)
            {
                return "eco: " + message;
            }
        });
        // The text, including the non-ASCII ñ, must survive the trip both ways.
        assertEquals("eco: año", client().send("año"));
        assertEquals("eco: otro", client().send("otro", 5000));
    }

    @Test
    public void asyncListenerGetsTheRawMessageAndNothingIsAnswered() throws Exception
    {
        final BlockingQueue<String> received = new ArrayBlockingQueue<String>(1);
        serve(new AsyncListener()
        {
            public void messageArrived(MQMessage m)
            {
                try
                {
                    received.add(Connector.unwrapString(m));
                }
                catch (Exception ex)
                {
                    received.add(ex.toString());
                }
            }
        });
        try
        {
            // An async listener produces no reply, so the client waits 500 and times out. The
            // exception reports the response queue, the correlation id it waited on and the
            // timeout.
            client().send("sin respuesta", "CID", 500);
            fail("Se esperaba TimeoutException");
        }
        catch (TimeoutException ex)
        {
            assertEquals("RESPUESTAS.CLIENTE", ex.getQueueName());
            assertEquals("CID", Connector.decodeID(ex.getCorrelationID()));
            assertEquals(500, ex.timeout());
        }
        // The listener runs on a server worker, so the check waits up to 5 s for it instead of
        // reading at once.
        assertEquals("sin respuesta", received.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void filterIdSelectsWhichRequestsAServerTakes() throws Exception
    {
        Hashtable params = params("RESPUESTAS.SERVIDOR", 300);
        // With a filter id, the server takes only requests sent with that id, so the request sent
        // with OTRO is left alone and the client times out.
        params.put(Connector.MQP_MESSAGE_FILTER, "FILTRO");
        serve(params, new Echo());
        ClientConnector client = client();
        assertEquals("ANA", client.send(request("ECO"), "FILTRO").getArgument("NOMBRE").getValue());
        try
        {
            client.send(request("ECO"), "OTRO", 500);
            fail("Se esperaba TimeoutException");
        }
        catch (TimeoutException expected)
        {
        }
    }

    @Test
    public void unparsableRequestsAndFailingListenersAreAnsweredWithErrors() throws Exception
    {
        serve(new Echo());
        ClientConnector client = client();
        // Text that is not a Message still gets an answer: an XML message carrying an ERR_FATAL
        // error.
        Message fatal = Message.unmarshall(new StringReader(client.send("esto no es XML")));
        assertEquals(Message.ERR_FATAL, fatal.getError().getLevel());
        Message internal = client.send(request("FALLA"));
        assertEquals(Message.ERR_INTERNAL, internal.getError().getLevel());
        // The message of the exception thrown by the failing listener reaches the error
        // description.
        assertTrue(internal.getError().getDescription().contains("falla del servicio"));
    }

    @Test
    public void defaultResponseQueueOverridesTheReplyToQueue() throws Exception
    {
        Hashtable params = params("RESPUESTAS.SERVIDOR", 300);
        // The server now replies on its own RESPUESTAS.SERVIDOR instead of the request's reply-to
        // queue, so the client's wait ends in TimeoutException.
        params.put(ServerConnector.MQP_USE_DEFAULT_RESPONSE_QUEUE, "true");
        serve(params, new Echo());
        ClientConnector client = client();
        try
        {
            // Sin espera, la solicitud y su respuesta no caducan.
            client.send(request("ECO"), 0);
            fail("Se esperaba TimeoutException");
        }
        catch (TimeoutException expected)
        {
        }
        // The reply is picked up straight from the server's response queue.
        Message reply = Connector.unwrapMessage(client.getMQMessage("RESPUESTAS.SERVIDOR", 5000));
        assertEquals("ANA", reply.getArgument("NOMBRE").getValue());
    }

    @Test
    public void closeLetsWorkersFinishAndOpenStartsAgain() throws Exception
    {
        ServerConnector server = new ServerConnector(params("RESPUESTAS.SERVIDOR", 300), 2);
        servers.add(server);
        try
        {
            server.open();
            fail("Se esperaba IllegalStateException sin escuchador");
        }
        catch (IllegalStateException expected)
        {
        }
        server.setListener(new Echo());
        server.open();
        server.close();
        // isOpen turns false at once, but isEnabled stays true until the workers finish, which
        // awaitClosed waits for.
        assertFalse(server.isOpen());
        try
        {
            server.close();
            fail("Se esperaba IllegalStateException al cerrar dos veces");
        }
        catch (IllegalStateException expected)
        {
        }
        awaitClosed(server);
        assertFalse(server.isEnabled());

        // A closed server can be opened again and serves requests as before.
        server.open();
        assertEquals("ANA", client().send(request("ECO")).getArgument("NOMBRE").getValue());
    }

    @Test
    public void constructorRejectsMissingParametersAndUnreachableManagers() throws Exception
    {
        // Removing any single required key must make the constructor fail with ConnectorException.
        String[] required = {Connector.MQP_HOST, Connector.MQP_PORT, Connector.MQP_CHANNEL, Connector.MQP_MANAGER,
                SyncConnector.MQP_REQUEST_QUEUE, SyncConnector.MQP_RESPONSE_QUEUE};
        List<Hashtable> bad = new ArrayList<Hashtable>();
        for (String key : required)
        {
            Hashtable params = params("R", 300);
            params.remove(key);
            bad.add(params);
        }
        Hashtable misnamed = params("R", 300);
        misnamed.put(Connector.MQP_MANAGER, "QM.OTRO");
        bad.add(misnamed);
        Hashtable notNumeric = params("R", 300);
        notNumeric.put(Connector.MQP_PORT, "14x4");
        bad.add(notNumeric);
        Hashtable closedPort = params("R", 300);
        // Port 0 lets the manager take a free port; closing it right away leaves a port where no
        // manager listens.
        StandInQueueManager other = new StandInQueueManager(0, "QM.PRUEBAS");
        closedPort.put(Connector.MQP_PORT, String.valueOf(other.getPort()));
        other.close();
        bad.add(closedPort);

        for (Hashtable params : bad)
        {
            try
            {
                // The failures are expected from the constructor itself, before any message is
                // sent, including the wrong manager name.
                new ClientConnector(params);
                fail("Se esperaba ConnectorException para " + params);
            }
            catch (ConnectorException expected)
            {
            }
        }
    }

    @Test
    public void workersGoOnOnceTheQueueManagerIsBack() throws Exception
    {
        serve(new Echo());
        // The new manager reuses the old port, so the server's parameters still point at it.
        int port = manager.getPort();
        manager.close();
        Thread.sleep(500);
        manager = new StandInQueueManager(port, "QM.PRUEBAS");
        manager.start();
        // Cada worker espera 1,5 s tras cada conexión perdida, también las guardadas en el pool.
        assertEquals("ANA", client().send(request("ECO"), 20000).getArgument("NOMBRE").getValue());
    }

    @Test
    public void queuesWorkDirectly() throws Exception
    {
        ClientConnector c = client();
        // The messages are put with correlation ids A and B; the second also gets expiry 600,
        // counted in tenths of a second by MQMessage.
        c.putMQMessage(c.createMessage("uno", 1), "COLA", Connector.encodeID("A"));
        c.putMQMessage(c.createMessage("dos", 1), "COLA", Connector.encodeID("B"), 600);
        // Matching correlation id B takes the second message, although the first came earlier.
        MQMessage b = c.getMQMessage("COLA", Connector.encodeID("B"), 0);
        assertEquals("dos", Connector.unwrapString(b));
        assertEquals("B", Connector.decodeID(b.correlationId));
        assertEquals("RESPUESTAS.CLIENTE", b.replyToQueueName);
        // Expiry counts down while the message waits, so it reads back above 0 and at most 600.
        assertTrue(b.expiry > 0 && b.expiry <= 600);
        assertEquals("uno", Connector.unwrapString(c.getMQMessage("COLA", 0)));

        // Expiry 1 is a tenth of a second, so after 300 ms the message has expired and the queue
        // reads as empty.
        c.putMQMessage(c.createMessage("breve", 1), "COLA", 1);
        Thread.sleep(300);
        expectNoMessage(c, "COLA");

        for (int i = 0; i < 3; i++) c.putMQMessage(c.createMessage("m" + i, 1), "PURGA");
        c.purgeQueue("PURGA", false);
        expectNoMessage(c, "PURGA");

        // A disabled connector refuses queue operations with IllegalStateException until enable is
        // called.
        c.disable();
        try
        {
            c.getMQMessage("COLA", 0);
            fail("Se esperaba IllegalStateException con el conector deshabilitado");
        }
        catch (IllegalStateException expected)
        {
        }
        c.enable();
        c.putMQMessage(c.createMessage("otra vez", 1), "COLA");
        assertEquals("otra vez", Connector.unwrapString(c.getMQMessage("COLA", 0)));
    }

    /**
     * Passes only when the get fails with MQRC_NO_MSG_AVAILABLE; another reason code fails the
     * assertion, and a message that is found fails the test.
     */
    private static void expectNoMessage(Connector c, String queue) throws Exception
    {
        try
        {
            c.getMQMessage(queue, 0);
            fail("La cola " + queue + " deber\u00eda estar vac\u00eda");
        }
        catch (MQException ex)
        {
            assertEquals(MQException.MQRC_NO_MSG_AVAILABLE, ex.reasonCode);
        }
    }

    @Test
    public void idsAndBodies() throws Exception
    {
        byte[] id = Connector.generateID();
        assertEquals(24, id.length);
        // Each generated id is 24 ASCII letters or digits.
        assertTrue(new String(id, "US-ASCII").matches("[0-9A-Za-z]{24}"));
        assertArrayEquals(MQC.MQMI_NONE, Connector.encodeID(null));
        // copyOf pads the encoded bytes to 24, as an id travelling through MQ would be, and
        // decodeID must still give back the same text.
        assertEquals("ñ", Connector.decodeID(java.util.Arrays.copyOf(Connector.encodeID("ñ"), 24)));
        // Two lowercase hex digits per byte: 0, -1, 10 and 65 give 00, ff, 0a and 41.
        assertEquals("00ff0a41", Connector.bytesToString(new byte[] {0, -1, 10, 65}));

        MQMessage latin = new MQMessage();
        latin.format = MQC.MQFMT_STRING;
        // Character set 819 makes writeString use ISO-8859-1, so unwrapString must decode by the
        // message's character set; the next message keeps the default 1208, UTF-8.
        latin.characterSet = 819;
        latin.writeString("año");
        assertEquals("año", Connector.unwrapString(latin));
        MQMessage utf8 = new MQMessage();
        utf8.format = MQC.MQFMT_STRING;
        utf8.writeString(request("ECO").toString());
        assertEquals("ana", Connector.unwrapMessage(utf8).getArgument("NOMBRE").getValue());
        try
        {
            // A new MQMessage has a blank format, not MQSTR, so unwrapping it is refused.
            Connector.unwrapString(new MQMessage());
            fail("Se esperaba IllegalArgumentException sin formato MQSTR");
        }
        catch (IllegalArgumentException expected)
        {
        }
    }

}
