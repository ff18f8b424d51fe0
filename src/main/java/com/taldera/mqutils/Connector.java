package com.taldera.mqutils;

import com.ibm.mq.MQC;
import com.ibm.mq.MQEnvironment;
import com.ibm.mq.MQException;
import com.ibm.mq.MQGetMessageOptions;
import com.ibm.mq.MQMessage;
import com.ibm.mq.MQQueue;
import com.ibm.mq.MQQueueManager;
import com.ibm.mq.MQSimpleConnectionManager;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Random;

/**
 * This class centralizes the Websphere MQ functionality: all the communication
 * to the queue manager is done using the methods provided by this class.
 */

public class Connector {
    /** The current version of Connector class. */
    public static final String VERSION = "4.1";

    // generador pseudoaleatorio para el generateID
    private static Random rnd = new Random(System.currentTimeMillis());

    static {
        // Desactiva los logs de MQ
        MQEnvironment.disableTracing();
        // This static block runs once per class load and affects every MQ client in the JVM, not
        // only this connector.
        MQException.log = null;
    }

    /**
     * Name of the connection parameter "hostname". <br><i>
     * Name of the host on which your queue manager is located.
     * </i>
     */
    public static final String MQP_HOST = "hostname";
    /**
     * Name of the connection parameter "port". <br><i>
     * Port number you must use to connect to the queue manager.
     * </i>
     */
    public static final String MQP_PORT = "port";
    /**
     * Name of the connection parameter "channel". <br><i>
     * Server connection channel to be used for communication.
     * </i>
     */
    public static final String MQP_CHANNEL = "channel";
    /**
     * Name of the connection parameter "MQManager". <br><i>
     * Name of the queue manager to connect to.
     * </i>
     */
    public static final String MQP_MANAGER = "MQManager";

    /**
     * Name of the connection parameter "MQMessageExpiry". <br><i>
     * Default message expiration.
     * </i>
     */
    public static final String MQP_MESSAGE_EXPIRY = "MQMessageExpiry";
    /**
     * Name of the connection parameter "MQConnectionTimeout". <br><i>
     * Default connection timeout (ms).
     * </i>
     */
    public static final String MQP_CONNECTION_TIMEOUT = "MQConnectionTimeout";
    /**
     * Name of the connection parameter "MQMaxConnections". <br><i>
     * Maximum amount of connections to use.
     * </i>
     */
    public static final String MQP_MAX_CONNECTIONS = "MQMaxConnections";
    /**
     * Name of the connection parameter "MQMaxUnusedConnections". <br><i>
     * Maximum amount of unused connections to reserve.
     * </i>
     */
    public static final String MQP_MAX_UNUSED_CONNECTIONS = "MQMaxUnusedConnections";

    /**
     * Name of the default message filter parameter "MQNameFilter".
     */
    public static final String MQP_MESSAGE_FILTER = "MQNameFilter";

    /**
     * Default message reception timeout when using getMQMessage(...).
     */
    public static final String MQP_RECEIVE_TIMEOUT = "MQWaitInterval";

    // ====== Attributes ====================================
    /**
     * Connection properties for creating MQQueueManagers.
     */
    private final Hashtable mqparams = new Hashtable();

    /**
     * Connection manager.
     */
    private MQSimpleConnectionManager connManager;

    /**
     * Queue manager name.
     */
    private final String queueManagerName;

    /**
     * Default timeout for getMQMessage() (ms).
     */
    private final int timeout;

    /**
     * Default message expiry-time for putMQMessage().
     */
    private final int messageExpiry;

    /**
     * Default filter of messages.
     */
    private final byte[] messageFilter;

    /**
     * Connector Status. If the Connector is disabled, any request to open a Queue Manager will be denied.
     */
    private volatile boolean isEnabled = false;

    // ====== Stock Methods ======================================================

    /**
     * Creates a new Connector with the given basic connection params.
     * <p><i>Connector.MQP_CHANNEL value:</i> the name of the channel being used. <br>
     * <i>Connector.MQP_HOST value:</i> host name. <br>
     * <i>Connector.MQP_MANAGER value:</i> The Queue Manager's name. <br>
     * <i>Connector.MQP_PORT value:</i> port number. <br>
     * <p><b>Important:</b><br><i>The host, port, channel and manager name are all required.</i>
     *
     * @see Connector#MQP_CHANNEL
     * @see Connector#MQP_HOST
     * @see Connector#MQP_MANAGER
     * @see Connector#MQP_PORT
     */
    protected Connector(Hashtable params) throws ConnectorException {
        /*
         * We need to obtain the next parameters:
         * Connector.MQP_HOST
         * Connector.MQP_PORT
         * Connector.MQP_MANAGER
         * Connector.MQP_CHANNEL
         */

        // Add transport.
        mqparams.put(MQC.TRANSPORT_PROPERTY, MQC.TRANSPORT_MQSERIES_CLIENT);

        // The value is cast, so a non-String host throws ClassCastException instead of
        // ConnectorException.
        if (params.containsKey(MQP_HOST)) {
            mqparams.put(MQP_HOST, (String) params.get(MQP_HOST));
        } else
            throw new ConnectorException("No se proporcionó el nombre del host");

        if (params.containsKey(MQP_PORT)) {
            // The port may be given as an Integer or as a decimal String.
            mqparams.put(MQP_PORT, toInteger(params.get(MQP_PORT)));
        } else
            throw new ConnectorException("No se proporcionó el puerto");

        if (params.containsKey(MQP_CHANNEL)) {
            mqparams.put(MQP_CHANNEL, (String) params.get(MQP_CHANNEL));
        } else
            throw new ConnectorException("No se proporcionó el nombre del canal");

        // The manager name is kept out of mqparams because it is passed separately to every
        // MQQueueManager constructor.
        if (params.containsKey(MQP_MANAGER)) {
            queueManagerName = (String) params.get(MQP_MANAGER);
        } else
            throw new ConnectorException("No se proporcionó el nombre del manager");

        // The filter is encoded to UTF-8 once, here. MQCI_NONE as a correlation id to match means
        // any correlation id is accepted.
        if (params.containsKey(MQP_MESSAGE_FILTER)) {
            messageFilter = encodeID((String) params.get(MQP_MESSAGE_FILTER));
        } else
            messageFilter = MQC.MQCI_NONE;

        // The wait interval is in milliseconds.
        if (params.containsKey(MQP_RECEIVE_TIMEOUT)) {
            timeout = toInteger(params.get(MQP_RECEIVE_TIMEOUT)).intValue();
        } else
            timeout = 5000;

        // -1 marks "not configured". ClientConnector then derives an expiry from the timeout, and
        // putMQMessage uses it as the last fallback, where MQ reads -1 as unlimited.
        if (params.containsKey(MQP_MESSAGE_EXPIRY)) {
            messageExpiry = toInteger(params.get(MQP_MESSAGE_EXPIRY)).intValue();
        } else
            messageExpiry = -1; // default

        /*
         * Prepare the Connection Manager
         */
        int connTimeout;
        int maxConnections;
        int maxUnusedConnections;

        // Idle pooled connections are kept this many milliseconds before they become releasable.
        if (params.containsKey(MQP_CONNECTION_TIMEOUT)) {
            connTimeout = toInteger(params.get(MQP_CONNECTION_TIMEOUT)).intValue();
        } else
            connTimeout = 30000; // 30 sec

        if (params.containsKey(MQP_MAX_CONNECTIONS)) {
            maxConnections = toInteger(params.get(MQP_MAX_CONNECTIONS)).intValue();
        } else
            maxConnections = 3;

        // When unset, the limit is two thirds of maxConnections, rounded down. For example, 3
        // gives 2, 4 gives 2 and 6 gives 4. Below 3 it equals maxConnections, so 2 gives 2 and 1
        // gives 1.
        if (params.containsKey(MQP_MAX_UNUSED_CONNECTIONS)) {
            maxUnusedConnections = toInteger(params.get(MQP_MAX_UNUSED_CONNECTIONS)).intValue();
        } else if (maxConnections < 3) {
            maxUnusedConnections = maxConnections;
        } else maxUnusedConnections =
                Math.max((2 * maxConnections) / 3, 1);

        // Each Connector owns its own pool, so the connection limits apply per instance, not
        // across the JVM.
        connManager = new MQSimpleConnectionManager();
        connManager.setTimeout(connTimeout);
        connManager.setMaxConnections(maxConnections);
        connManager.setMaxUnusedConnections(maxUnusedConnections);

        // This must come after connManager is assigned, because enable() dereferences it.
        enable();
    }

    /**
     * Try to Open a MQQueueManager.
     *
     * @throws ConnectorException when any exception opening the Queue Manager.
     */
    protected void probeConnection() throws ConnectorException {
        // Any failure, including IllegalStateException from a disabled connector, is reported as a
        // ConnectorException carrying only the text.
        MQQueueManager probe = null;

        try {
            probe = openQueueManager();
        } catch (Exception ex) {
            throw new ConnectorException("Error de conexi\u00f3n con MQ: " + ex.getMessage());
        } finally {
            // Errors while closing the probe are ignored: a successful open is all the probe needs
            // to show.
            if (probe != null) try {
                closeQueueManager(probe);
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Returns the value of the object as an Integer.
     * <br><i>If the object is a string, it should be a valid Integer.</i>
     *
     * @param ob Object that represents the number or string that can be parsed to an Integer.
     * @return Integer.
     * @throws ConnectorException When the value of the object is not an Integer.
     * @throws ClassCastException When the object is neither string nor Integer.
     */
    protected Integer toInteger(Object ob) throws ConnectorException {
        // A null value matches neither branch and fails with a NullPointerException from
        // ob.getClass().
        if (ob instanceof Integer) {
            return (Integer) ob;
        } else if (ob instanceof String) {
            try {
                // Parses a signed decimal number. Surrounding spaces are not trimmed, so "5000 "
                // is rejected.
                return new Integer((String) ob);
            } catch (NumberFormatException nfe) {
                throw new ConnectorException("Se esperaba un valor num\u00e9rico [" + ob + "]");
            }
        } else
            throw new ClassCastException("El parámetro es de un tipo inválido: " + ob.getClass().getName());
    }

    /**
     * Disables this Connector. Once disabled, it cannot open any MQ queue managers.
     */
    public synchronized void disable() {
        // The flag is cleared before the pool is deactivated, so openQueueManager refuses new
        // opens first.
        if (isEnabled) {
            isEnabled = false;
            connManager.setActive(MQSimpleConnectionManager.MODE_INACTIVE);
        }
    }

    /**
     * Enables this Connector. Once enabled, it is able to open MQ Queue Managers.
     */
    public synchronized void enable() {
        if (!isEnabled) {
            // The pool is activated before the flag is set, so no open runs against a pool that is
            // still inactive.
            connManager.setActive(MQSimpleConnectionManager.MODE_ACTIVE);
            isEnabled = true;
        }
    }

    /**
     * Indicates whether this Connector is enabled or not.
     */
    public boolean isEnabled() {
        // The volatile field is read without the lock.
        return isEnabled;
    }

    /**
     * Open a connection to a MQQueueManager using the connector params.
     *
     * @return a MQ Queue Manager.
     * @throws MQException            When Something occurs opening the Queue Manager.
     * @throws IllegalStateException if this Connector is disabled.
     */
    protected final MQQueueManager openQueueManager() throws MQException {
        boolean allocating = true;
        MQQueueManager qmgr = null;

        // The enabled state is checked once, before the retry loop, and not again between retries.
        if (!isEnabled)
            throw new IllegalStateException("El conector está deshabilitado");

        // Retries with no limit while the pool stays at MQMaxConnections, so the caller blocks
        // until a connection frees up or the thread is interrupted.
        while (allocating) {
            try {
                qmgr = new MQQueueManager(queueManagerName, mqparams, connManager);
                allocating = false;
            } catch (MQException mqe) {
                if (mqe.reasonCode == MQException.MQRC_MAX_CONNS_LIMIT_REACHED) {
                    // No hay m&aacute;s conexiones disponibles.
                    // damos un peque&ntilde;o tiempo y reintentamos.
                    try {
                        // An interrupt ends the wait: the interrupted status is restored and the
                        // limit's MQException is thrown.
                        Thread.sleep(200);
                    } catch (InterruptedException ie) {
                        Thread.currentThread().interrupt();
                        throw mqe;
                    }
                } else {
                    // Any other reason code ends the loop at once.
                    throw mqe;
                }
            }
        }

        return qmgr;
    }

    /**
     * Close the MQQueueManager.
     *
     * @param manager MQQueueManager to close.
     * @throws MQException When Something occurs closing the Queue Manager.
     */
    protected final void closeQueueManager(MQQueueManager manager) throws MQException {
        // Null is accepted so that finally blocks can call this when the open failed. The queue
        // manager is closed before it is disconnected, and each step runs only if its state calls
        // for it.
        if (manager != null) {
            if (manager.isOpen()) manager.close();
            if (manager.isConnected()) manager.disconnect();
        }
    }

    /**
     * Access the output queue for put actions.
     *
     * @param queueName Name of the queue that wants to access.
     * @param qmgr      The Queue Manager of which the queue is accessed.
     * @return A MQQueue With output permission opened.
     * @throws MQException When occurs an exception opening the queue.
     */
    protected final MQQueue openQueueForOutput(String queueName, MQQueueManager qmgr) throws MQException {
        return qmgr.accessQueue(queueName, MQC.MQOO_OUTPUT);
    }

    /**
     * Access the input queue for get actions.
     *
     * @param queueName Name of the queue that wants to access.
     * @param qmgr      The Queue Manager of which the queue is accessed.
     * @return A MQQueue opened for input (as queue definition), browse and inquire.
     * @throws MQException When occurs an exception opening the queue.
     */
    protected final MQQueue openQueueForInput(String queueName, MQQueueManager qmgr) throws MQException {
        // MQOO_INQUIRE is required for getCurrentDepth in purgeQueue. Shared or exclusive input
        // follows the queue's own definition.
        return qmgr.accessQueue(queueName, MQC.MQOO_INPUT_AS_Q_DEF | MQC.MQOO_BROWSE | MQC.MQOO_INQUIRE);
    }

    /**
     * Cleans up a queue, removing all of its content.
     *
     * @param name    name of the queue you want to empty up.
     * @param verbose if <b>true</b> prints information on screen.
     * @throws MQException         When occurs an exception to connect with the queue.
     */
    public void purgeQueue(String name, boolean verbose) throws MQException {
        MQQueueManager qmgr = null;
        MQGetMessageOptions gmo = new MQGetMessageOptions();
        // No match options are set here, so the MQ default of matching message id and correlation
        // id applies. A fresh MQMessage has neither id set, so any message matches.
        gmo.options = MQC.MQGMO_WAIT;
        gmo.waitInterval = getDefaultTimeout();
        try {
            MQMessage msg = new MQMessage();
            qmgr = openQueueManager();
            MQQueue queue = openQueueForInput(name, qmgr);
            if (verbose) System.out.println("Intentando purgar " + queue.getCurrentDepth() + " mensajes");

            // If another reader empties the queue after the depth check, the get waits the default
            // timeout and then throws.
            while (queue.getCurrentDepth() > 0) {
                queue.get(msg, gmo);
                if (verbose) System.out.println("CID del mensaje a borrar: " + decodeID(msg.correlationId));
                // A fresh message is needed on every pass. Reusing msg would keep the ids of the
                // message just read, and the next get would match only those ids.
                msg = new MQMessage();
            }

            if (verbose) System.out.println("Cola de mensajes purgada!");
        } finally {
            // The queue is not closed on its own; disconnecting the queue manager here releases
            // it.
            closeQueueManager(qmgr);
        }
    }

    /**
     * Gets a non-formatted message from the specified queue. This method only reads those messages whose CorrelID
     * Field matches the message filter configured for this class.
     *
     * @param targetQueue name of the queue from which you want the message.
     * @return a non-formatted message.
     * @throws NullPointerException     if targetQueue is null.
     * @throws IllegalArgumentException if targetQueue is an empty string.
     * @throws MQException              if any MQ error occurs during the message reception.
     */
    public MQMessage getMQMessage(String targetQueue) throws MQException {
        // A null filter and -1 select the configured filter and timeout.
        return getMQMessage(targetQueue, null, -1);
    }

    /**
     * Gets a non-formatted message from the specified queue. This method only reads those messages whose CorrelID
     * Field matches the message filter configured for this class. The message's reception will wait for a period
     * specified in the <i>timeout</i> parameter, measured in milliseconds.
     *
     * @param targetQueue name of the queue from which you want the message.
     * @param timeout     The time that the Connector will wait for a message at the queue.
     * @return a non-formatted message.
     * @throws NullPointerException     if targetQueue is null.
     * @throws IllegalArgumentException if targetQueue is an empty string.
     * @throws MQException              if any MQ error occurs during the message reception.
     */
    public MQMessage getMQMessage(String targetQueue, int timeout) throws MQException {
        // A null filter selects the configured filter.
        return getMQMessage(targetQueue, null, timeout);
    }

    /**
     * Gets a non-formatted message from the specified queue using the supplied messageFilter. This method only reads
     * those messages whose correlID field matches the message filter. If the filter is set to null the
     * default filtering mechanism is used instead.
     *
     * @param targetQueue   name of the queue from which you want the message.
     * @param messageFilter The value that the message's correlID field must match.
     * @return a non-formatted message.
     * @throws NullPointerException     if targetQueue is null.
     * @throws IllegalArgumentException if targetQueue is an empty string.
     * @throws MQException              if any MQ error occurs during the message reception.
     */
    public MQMessage getMQMessage(String targetQueue, byte[] messageFilter) throws MQException {
        // -1 selects the default timeout.
        return getMQMessage(targetQueue, messageFilter, -1);
    }

    /**
     * Gets a non-formatted message from the specified queue. This method only reads those messages whose correlID field
     * matches the message filter. If the filter is set to null the default filtering
     * mechanism is used instead. The message's reception will wait for a period specified in the <i>timeout</i>
     * parameter, measured in milliseconds.
     *
     * @param targetQueue   name of the queue from which you want the message.
     * @param messageFilter The value that the message's correlID field must match.
     * @param timeout       The time that the Connector will wait for a message in the queue.
     * @return a non-formatted message.
     * @throws NullPointerException     if targetQueue is null.
     * @throws IllegalArgumentException if targetQueue is an empty string.
     * @throws MQException              if any MQ error occurs during the message reception.
     */
    public MQMessage getMQMessage(String targetQueue, byte[] messageFilter, int timeout) throws MQException {
        MQQueueManager mgr = null;
        MQMessage message;
        MQGetMessageOptions gmOptions = new MQGetMessageOptions();
        MQQueue queue;

        // Only null and negative values fall back to the defaults. An empty array and zero are
        // used as given.
        final byte[] _messageFilter = messageFilter == null ? this.messageFilter : messageFilter;
        final int _timeout = timeout < 0 ? this.timeout : timeout;

        if (targetQueue == null)
            throw new NullPointerException("El parámetro targetQueue no puede ser nulo");
        if (targetQueue.length() == 0)
            throw new IllegalArgumentException("El parámetro targetQueue no puede ser una cadena vacía");

        message = new MQMessage();
        // With MQMI_NONE and correlation-id-only matching, the message id never restricts which
        // message is read.
        message.messageId = MQC.MQMI_NONE;
        // MQ fills in the message in place, so this field holds the received message's correlation
        // id after the get.
        message.correlationId = _messageFilter;

        gmOptions.options = MQC.MQGMO_WAIT;
        // MQ reads the wait interval in milliseconds. A negative value is never passed, because it
        // was replaced by the default above.
        gmOptions.waitInterval = _timeout;
        gmOptions.matchOptions = MQC.MQMO_MATCH_CORREL_ID;
        try {
            mgr = openQueueManager();
            queue = openQueueForInput(targetQueue, mgr);
            // When the interval ends with no match, this throws MQRC_NO_MSG_AVAILABLE.
            // ClientConnector turns that into a TimeoutException.
            queue.get(message, gmOptions);
            // This is skipped when the get throws. The finally block still disconnects the queue
            // manager.
            queue.close();
        } finally {
            closeQueueManager(mgr);
        }

        return message;
    }

    /**
     * Provides the default timeout (ms) value for get message.
     * If it was not specified, returns 5000 (5 seconds).
     *
     * @see Connector#MQP_RECEIVE_TIMEOUT
     */
    public int getDefaultTimeout() {
        return timeout;
    }

    /**
     * Provides the default expiry value for put message.
     * If it was not specified, returns -1.
     *
     * @see Connector#MQP_MESSAGE_EXPIRY
     */
    public int getDefaultExpiry() {
        return messageExpiry;
    }

    /**
     * Obtiene el filtro de mensajes configurado. Si no requiere filtro devolver&aacute; el valor de MQC.MQCI_NONE.
     */
    public byte[] getDefaultMessageFilter() {
        // Callers receive the internal array itself, so writing into it changes the filter for
        // later sends and gets.
        return messageFilter;
    }

    /**
     * Send a message to the specified queue.
     * The message expiration is the default expiration provided in the connection configuration.
     *
     * @param message     Message to send.
     * @param targetQueue name of the queue where the message will be send.
     * @throws NullPointerException     if message is null.
     * @throws NullPointerException     if targetQueue is null.
     * @throws IllegalArgumentException if targetQueue is an empty string.
     * @throws MQException              When occurs an exception sending the message.
     */
    public void putMQMessage(MQMessage message, String targetQueue) throws MQException {
        // A null filter keeps the message's own correlation id, and -1 leaves the expiry to the
        // fallback rules.
        putMQMessage(message, targetQueue, null, -1);
    }

    /**
     * Send a message to the specified queue.
     * The message expiration is set to the default expiration provided in the connection configuration.
     *
     * @param message       Message to send.
     * @param targetQueue   name of the queue where the message will be send.
     * @param messageFilter Correlation id for the message to send. If it is null, the message's own value is kept.
     * @throws NullPointerException     if message is null.
     * @throws NullPointerException     if targetQueue is null.
     * @throws IllegalArgumentException if targetQueue is an empty string.
     * @throws MQException              When occurs an exception sending the message.
     */
    public void putMQMessage(MQMessage message, String targetQueue, byte[] messageFilter) throws MQException {
        // -1 leaves the expiry to the fallback rules.
        putMQMessage(message, targetQueue, messageFilter, -1);
    }

    /**
     * Send a message to the specified queue. The message expiration is set to the expiry parameter.
     *
     * @param message     Message to send.
     * @param targetQueue Name of the queue where the message will be send.
     * @param expiry      Expiration time (tenths of a second) of the message.
     * @throws MQException              When occurs an exception sending the message.
     * @throws NullPointerException     if message is null.
     * @throws NullPointerException     if targetQueue is null.
     * @throws IllegalArgumentException if targetQueue is an empty string.
     */
    public void putMQMessage(MQMessage message, String targetQueue, int expiry) throws MQException {
        // A null filter keeps the message's own correlation id.
        putMQMessage(message, targetQueue, null, expiry);
    }

    /**
     * Send a message to the queue. The message expiration is set to the expiry parameter.
     *
     * @param message       Message to send.
     * @param targetQueue   the name of the queue where the message will be send.
     * @param messageFilter Correlation id for the message to send.
     * @param expiry        Expiration time (tenths of a second) of the message.
     * @throws NullPointerException     if message is null.
     * @throws NullPointerException     if targetQueue is null.
     * @throws IllegalArgumentException if targetQueue is an empty string.
     * @throws MQException              When occurs an exception sending the message.
     */
    public void putMQMessage(MQMessage message, String targetQueue, byte[] messageFilter, int expiry) throws MQException {
        MQQueueManager mqManager = null;
        MQQueue mqQueue = null;

        // The order of precedence is: a positive expiry argument, then a positive expiry already
        // on the message, then the configured default. For example, (-1, message 30) gives 30,
        // while (0, message -1) with no configured expiry gives -1.
        final int _expiry = expiry > 0 ? expiry : message.expiry > 0 ? message.expiry : messageExpiry;

        if (message == null)
            throw new NullPointerException("El parámetro message no puede ser nulo");

        if (targetQueue == null)
            throw new NullPointerException("El parámetro targetQueue no puede ser nulo");

        if (targetQueue.length() == 0)
            throw new IllegalArgumentException("El parámetro targetQueue no puede ser una cadena vacía");

        try {
            // A null filter leaves whatever correlation id the message already carries.
            if (messageFilter != null) message.correlationId = messageFilter;
            message.expiry = _expiry;
            mqManager = openQueueManager();
            mqQueue = openQueueForOutput(targetQueue, mqManager);
            // The put updates the message descriptor in place. ClientConnector reads messageId
            // afterwards to match the reply.
            mqQueue.put(message);
            mqQueue.close();
        } finally {
            closeQueueManager(mqManager);
        }
    }

    /**
     * Generate an array of 24 random bytes, that contains alphanumeric characters.
     */
    public static byte[] generateID() {
        // Uses 24 bytes, the length of an MQ message or correlation id.
        byte[] bid = new byte[24];
        for (int i = 0; i < 24; i++) {
            // t selects one of 36 symbols. Values 0 to 9 become '0' to '9' (48 to 57). Values 10
            // to 35 become 'A' to 'Z' or 'a' to 'z' by a coin flip; for example, t = 12 gives 'C'
            // or 'c'.
            int t = rnd.nextInt(36);
            if (t < 10) bid[i] = (byte) (t + 48);
            else if (rnd.nextBoolean()) bid[i] = (byte) (t + 65 - 10);
            else bid[i] = (byte) (t + 97 - 10);
        }
        return bid;
    }

    /**
     * Convert a byte array in a formatted string.
     *
     * @param array byte array unformatted.
     * @return byte array converted in an hex array.
     */
    public static String bytesToString(byte[] array) {
        StringBuffer buffer = new StringBuffer(array.length * 2);
        String t;
        for (int i = 0; i < array.length; i++) {
            // The mask stops sign extension, so byte -1 becomes "ff" instead of "ffffffff".
            t = Integer.toHexString(array[i] & 0xFF);
            // Single digits are zero-padded, so byte 10 becomes "0a" and the output is always
            // twice the input length.
            if (t.length() == 1) buffer.append('0');
            buffer.append(t);
        }
        return buffer.toString();
    }

    /**
     * This method does the "conversion" of the string to use as the correlation id in MQ
     *
     * @param messageID the String definiton that will be used to tag the message.
     * @return an array of bytes of the messageID.
     */
    public static byte[] encodeID(String messageID) {
        // Null maps to MQMI_NONE. Any other string is returned as its UTF-8 bytes without padding
        // or truncation, so non-ASCII characters take more than one byte each.
        if (messageID == null)
            return MQC.MQMI_NONE;
        try {
            return messageID.getBytes("UTF-8");
        } catch (UnsupportedEncodingException ex) {
            // Every Java platform must support UTF-8, so this branch is not reached.
            throw new RuntimeException("Encoding UTF-8 no soportado!");
        }
    }

    /**
     * This method does the "conversion" of the CorrelID MQField into a string.
     *
     * @param correlID byte array to convert into a string.
     * @return a string with the array of bytes.
     */
    public static String decodeID(byte[] correlID) {
        try {
            // trim() removes leading and trailing characters up to U+0020, NULs included. An id
            // padded to 24 bytes therefore comes back as its text.
            return new String(correlID, "UTF-8").trim();
        } catch (UnsupportedEncodingException ex) {
            return "- desconocido -";
        }
    }


    /**
     * Converts an MQ Message to a java String.
     *
     * @param message message that you want to convert to a String.
     * @return string from the message.
     * @throws IOException              on read error.
     * @throws IllegalArgumentException if message is not formated in MQFMT_STRING.
     */
    public static String unwrapString(MQMessage message) throws IOException {
        // Exact comparison with the MQ format constant. Any other format is rejected before the
        // body is read.
        if (!message.format.equals(MQC.MQFMT_STRING))
            throw new IllegalArgumentException("El formato del mensaje ddebe ser MQFMT_STRING");

        // getDataLength is the count of unread bytes, and readFully consumes them, so a second
        // unwrap of the same message gets nothing.
        byte[] buffer = new byte[message.getDataLength()];
        message.readFully(buffer);
        return new String(buffer, getEncoding(message));
    }

    /**
     * Converts an MQ Message to a Message object.
     *
     * @param message message that you want to convert to a Message.
     * @return Message (parsed from the String).
     * @throws IOException              on read error.
     * @throws IllegalArgumentException if message is not formated in MQFMT_STRING.
     */
    public static Message unwrapMessage(MQMessage message) throws IOException {
        InputStreamReader in = null;

        if (!message.format.equals(MQC.MQFMT_STRING))
            throw new IllegalArgumentException("El formato del mensaje ddebe ser MQFMT_STRING");
        byte[] buffer = new byte[message.getDataLength()];
        // The whole body is read into memory before parsing.
        message.readFully(buffer);
        try {
            in = new InputStreamReader(new ByteArrayInputStream(buffer), getEncoding(message));
            return Message.unmarshall(in);
        } finally {
            // The reader is closed on both success and failure. Closing it closes only the
            // in-memory stream.
            if (in != null) in.close();
        }
    }

    static String getEncoding(MQMessage message) {
        String encoding;

        // CCSID 1208 decodes as UTF-8. CCSID 819 and every other value decode as ISO-8859-1, and
        // an unknown CCSID raises no error.
        switch (message.characterSet) {
            case 1208:
                encoding = "utf-8";
                break;
            case 819:
            default:
                encoding = "iso-8859-1";
        }
        return encoding;
    }

    protected void finalize() {
        // Runs only if and when the garbage collector finalizes this object. Call disable() to
        // deactivate the pool at a known point.
        disable();
    }
}
