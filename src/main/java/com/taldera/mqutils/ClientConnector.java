package com.taldera.mqutils;

import com.ibm.mq.MQException;
import com.ibm.mq.MQMessage;

import java.io.IOException;
import java.util.Hashtable;

/**
 * Clase para el env&iacute;o de mensajes al servidor, esperando una respuesta.
 * La operaci&oacute;n de env&iacute;o es s&iacute;ncronica; se considera terminada una operaci&oacute;n de env&iacute;o
 * cuando se recibe la respuesta correspondiente del servidor. El m&eacute;todo {@code send} se debe llamar
 * desde una aplicaci&oacute;n que act&uacute;e como cliente - con respecto al servidor MQ - del mensaje enviado.
 */
public final class ClientConnector extends SyncConnector {

    /**
     * Constructor para la clase ClientConnector.
     *
     * @param mqparams Un {@code java.util.Hashtable} con los par&aacute;metros necesarios
     *						para acceder al servidor MQ. Los nombres de par&aacute;metros requeridos son:
     *                      <ul>
     *						<li>Connector.MQP_HOST - nombre del host en el que se ejecuta MQ
     *						<li>Connector.MQP_PORT - n&uacute;mero de puerto en el que se ejecuta MQ
     *						<li>Connector.MQP_CHANNEL - nombre del canal de acceso a MQ
     * 						<li>Connector.MQP_MANAGER - nombre del MQ Manager
     *						</ul>
     *						Los siguientes par&aacute;metros son opcionales:
     *						<ul>
     *						<li>Connector.MQP_MESSAGE_EXPIRY - suministra un tiempo de expiraci&oacute;n por omisi&oacute;n para todo mensaje enviado.
     *						<li>Connector.MQP_CONNECTION_TIMEOUT - el tiempo en milisegundos que se reserva a una conexi&oacute;n inactiva antes de convertirla en liberable.
     *						<li>Connector.MQP_MAX_CONNECTIONS - la cantidad m&aacute;xima de conexiones con MQ.
     * 						<li>Connector.MQP_MAX_UNUSED_CONNECTIONS - la cantidad m&aacute;xima de conexiones inactivas que se permite reservar.
     *						<li>Connector.MQP_RECEIVE_TIMEOUT - tiempo m&aacute;ximo de espera en milisegundos por omisi&oacute;n para un mensaje de respuesta.
     *						<li>Connector.MQP_MESSAGE_FILTER - filtro de correlaci&oacute;n por omisi&oacute;n.
     *						</ul>
     * @throws {@link com.taldera.mqutils.ConnectorException} En caso de que falte un par&aacute;metro requerido
     *         o no se pudiera conectar al manager.
     *
     * @see com.taldera.mqutils.SyncConnector#MQP_HOST
     * @see com.taldera.mqutils.SyncConnector#MQP_CHANNEL
     * @see com.taldera.mqutils.SyncConnector#MQP_MANAGER
     * @see com.taldera.mqutils.SyncConnector#MQP_PORT
     * @see com.taldera.mqutils.SyncConnector#MQP_MESSAGE_EXPIRY
     * @see com.taldera.mqutils.SyncConnector#MQP_CONNECTION_TIMEOUT
     * @see com.taldera.mqutils.SyncConnector#MQP_MAX_CONNECTIONS
     * @see com.taldera.mqutils.SyncConnector#MQP_MAX_UNUSED_CONNECTIONS
     * @see com.taldera.mqutils.SyncConnector#MQP_RECEIVE_TIMEOUT
     */
    public ClientConnector(Hashtable mqparams) throws ConnectorException {
        // The parameter table is read and the pool set up by the superclass before probing, so a
        // missing required key fails here before any connection is tried.
        super(mqparams);
        // Opens and closes one queue manager right away, so a wrong host, port, channel or manager
        // name fails the constructor as a ConnectorException instead of failing the first send.
        probeConnection();
    }

    /**
     * Env&iacute;a el mensaje {@code request} al servidor MQ utilizando la
     * cola de solicitudes por omisi&oacute;n de esta instancia.
     * Una vez enviado el mensaje el hilo de ejecuci&oacute;n se bloquea hasta recibir el mensaje de respuesta.
     * Se utiliza el tiempo de espera por omisi&oacute;n.
     *
     * @param request El objeto {@link com.taldera.mqutils.Message} que se enviar&aacute;.
     * @return Un objeto {@link com.taldera.mqutils.Message} con la respuesta del servidor.
     * @throws {@link com.taldera.mqutils.ConnectorException} en el caso de que hubiese
     *         alg&uacute;n tipo de error, {@link com.taldera.mqutils.TimeoutException}
     *         en el caso concreto de que se llegue al tiempo de espera por omisi&oacute;n.
     *         {@link com.taldera.mqutils.ParserException} en el caso de que ocurriese un error al interpretar el mensaje de respuesta.
     *
     * @see com.taldera.mqutils.SyncConnector#getDefaultRequestQueue()
     * @see com.taldera.mqutils.SyncConnector#getDefaultResponseQueue()
     */
    public Message send(Message request) throws ConnectorException, ParserException {
        // A null filter selects the configured default filter and -1 selects the default receive
        // timeout.
        return send(request, null, -1);
    }

    /**
     * Env&iacute;a el mensaje {@code request} al servidor MQ utilizando la
     * cola de solicitudes por omisi&oacute;n de esta instancia
     * con el id de correlaci&oacute;n {@code messageFilterID} proporcionado.
     * Una vez enviado el mensaje el hilo de ejecuci&oacute;n se bloquea hasta recibir el mensaje de respuesta.
     * Se utiliza el tiempo de espera por omisi&oacute;n.
     *
     * @param request El objeto {@link com.taldera.mqutils.Message} que se enviar&aacute;.
     * @param messageFilterID Una cadena para utilizarse en la propiedad {@code cid} (correlacion id)
     *        al enviar el mensaje al servidor MQ.
     * @return Un objeto {@link com.taldera.mqutils.Message} con la respuesta del servidor.
     * @throws {@link com.taldera.mqutils.ConnectorException} en el caso de que hubiese
     *         alg&uacute;n tipo de error, {@link com.taldera.mqutils.TimeoutException}
     *         en el caso concreto de que se llegue al tiempo de espera por omisi&oacute;n.
     *         {@link com.taldera.mqutils.ParserException} en el caso de que ocurriese un error al interpretar el mensaje de respuesta.
     *
     * @see com.taldera.mqutils.SyncConnector#getDefaultRequestQueue()
     * @see com.taldera.mqutils.SyncConnector#getDefaultResponseQueue()
     */
    public Message send(Message request, String messageFilterID) throws ConnectorException, ParserException {
        // -1 selects the default receive timeout.
        return send(request, messageFilterID, -1);
    }

    /**
     * Env&iacute;a el mensaje {@code request} al servidor MQ utilizando la
     * cola de solicitudes por omisi&oacute;n de esta instancia.
     * Una vez enviado el mensaje el hilo de ejecuci&oacute;n se bloquea hasta recibir el mensaje de respuesta.
     * Se utiliza el par&aacute;metro {@code timeout} como l&iacute;mite del tiempo
     * en milisegundos durante el cual se espera el mensaje de respuesta; si es negativo
     * se utiliza el tiempo de espera por omisi&oacute;n.
     *
     * @param request El objeto {@link com.taldera.mqutils.Message} que se enviar&aacute;.
     * @param timeout El l&iacute;mite de tiempo en milisegundos durante el cual se espera la respuesta.
     * @return Un objeto {@link com.taldera.mqutils.Message} con la respuesta del servidor.
     * @throws {@link com.taldera.mqutils.ConnectorException} en el caso de que hubiese
     *         alg&uacute;n tipo de error, {@link com.taldera.mqutils.TimeoutException}
     *         en el caso concreto de que se llegue al tiempo de espera.
     *         {@link com.taldera.mqutils.ParserException} en el caso de que ocurriese un error al interpretar el mensaje de respuesta.
     *
     * @see com.taldera.mqutils.SyncConnector#getDefaultRequestQueue()
     * @see com.taldera.mqutils.SyncConnector#getDefaultResponseQueue()
     */
    public Message send(Message request, int timeout) throws ConnectorException, ParserException {
        // A null filter selects the configured default filter.
        return send(request, null, timeout);
    }
	
    /**
     * Env&iacute;a el mensaje {@code request} al servidor MQ utilizando la
     * cola de solicitudes por omisi&oacute;n de esta instancia
     * con el id de correlaci&oacute;n {@code messageFilterID} proporcionado.
     * Una vez enviado el mensaje el hilo de ejecuci&oacute;n se bloquea hasta recibir el mensaje de respuesta.
     * Se utiliza el par&aacute;metro {@code timeout} como l&iacute;mite del tiempo
     * en milisegundos durante el cual se espera el mensaje de respuesta; si es negativo
     * se utiliza el tiempo de espera por omisi&oacute;n.
     *
     * @param request El objeto {@link com.taldera.mqutils.Message} que se enviar&aacute;.
     * @param messageFilterID Una cadena para utilizarse en la propiedad {@code cid} (correlacion id)
     *        al enviar el mensaje al servidor MQ.
     * @param timeout El l&iacute;mite de tiempo en milisegundos durante el cual se espera la respuesta.
     * @return Un objeto {@link com.taldera.mqutils.Message} con la respuesta del servidor.
     * @throws {@link com.taldera.mqutils.ConnectorException} en el caso de que hubiese
     *         alg&uacute;n tipo de error, {@link com.taldera.mqutils.TimeoutException}
     *         en el caso concreto de que se llegue al tiempo de espera.
     *         {@link com.taldera.mqutils.ParserException} en el caso de que ocurriese un error al interpretar el mensaje de respuesta.
     *
     * @see com.taldera.mqutils.SyncConnector#getDefaultRequestQueue()
     * @see com.taldera.mqutils.SyncConnector#getDefaultResponseQueue()
     */
    public Message send(Message request, String messageFilterID, int timeout) throws ConnectorException, ParserException {
        try {
            // The request goes out as its toString() text, and the reply is parsed back into a
            // Message. A TimeoutException from internalSend is not caught here, so it reaches the
            // caller as thrown.
            return unwrapMessage(internalSend(request.toString(), messageFilterID, timeout));
        } catch (MQException ex) {
            // MQ errors from either the put or the get are wrapped with their text only, so the
            // caller gets no reason code.
            throw new ConnectorException("Ocurri\u00f3 un error durante el env\u00edo de la solicitud: " + ex.getMessage());
        } catch (IOException ex) {
            // IOException can only come from reading the reply body after a successful get.
            throw new ConnectorException("Ocurri\u00f3 un error durante el env\u00edo de la respuesta: " + ex.getMessage());
        }
    }

    /**
     * Env&iacute;a la cadena {@code request} al servidor MQ utilizando la
     * cola de solicitudes por omisi&oacute;n de esta instancia.
     * Una vez enviado el mensaje el hilo de ejecuci&oacute;n se bloquea hasta recibir el mensaje de respuesta.
     * Se utiliza el tiempo de espera por omisi&oacute;n.

     * @param request cadena con el mensaje que se enviar&aacute;.
     * @return Un objeto {@code String} con la respuesta.
     * @throws {@link com.taldera.mqutils.ConnectorException} en el caso de que hubiese
     *         alg&uacute;n tipo de error, {@link com.taldera.mqutils.TimeoutException}
     *         en el caso concreto de que se llegue al tiempo de espera por omisi&oacute;n.
     *
     * @see com.taldera.mqutils.SyncConnector#getDefaultRequestQueue()
     * @see com.taldera.mqutils.SyncConnector#getDefaultResponseQueue()
     */
    public String send(String request) throws ConnectorException {
        // A null filter and -1 select the configured filter and receive timeout.
        return send(request, null, -1);
    }

    /**
     * Env&iacute;a la cadena {@code request} al servidor MQ con el id de correlaci&oacute;n
     * {@code messageFilterID}, utilizando el tiempo de espera por omisi&oacute;n.
     *
     * @param request cadena con el mensaje que se enviar&aacute;.
     * @param messageFilterID id de correlaci&oacute;n; si est&aacute; en null se usa el filtro por omisi&oacute;n.
     * @return Un objeto {@code String} con la respuesta.
     * @throws {@link com.taldera.mqutils.ConnectorException} en el caso de que hubiese alg&uacute;n tipo de error.
     */
    public String send(String request, String messageFilterID) throws ConnectorException {
        // -1 selects the default receive timeout.
        return send(request, messageFilterID, -1);
    }

    /**
     * Env&iacute;a la cadena {@code request} al servidor MQ esperando la respuesta
     * durante {@code timeout} milisegundos.
     *
     * @param request cadena con el mensaje que se enviar&aacute;.
     * @param timeout El l&iacute;mite de tiempo en milisegundos; si es negativo se usa el valor por omisi&oacute;n.
     * @return Un objeto {@code String} con la respuesta.
     * @throws {@link com.taldera.mqutils.ConnectorException} en el caso de que hubiese alg&uacute;n tipo de error.
     */
    public String send(String request, int timeout) throws ConnectorException {
        // A null filter selects the configured default filter.
        return send(request, null, timeout);
    }

    /**
     * Env&iacute;a la cadena {@code messageData} al servidor MQ utilizando la
     * cola de solicitudes por omisi&oacute;n de esta instancia.
     * Una vez enviado el mensaje el hilo de ejecuci&oacute;n se bloquea hasta recibir el mensaje de respuesta.
	 * Adicionalmente se le indica el id de correlaci&oacute;n del mensaje enviado. Este par&aacute;metro
	 * no se toma en cuenta si est&aacute; en null.

     * @param messageData cadena con el mensaje que se enviar&aacute;.
     * @param messageFilterID Una cadena para utilizarse en la propiedad {@code cid} (correlacion id)
     *        al enviar el mensaje al servidor MQ.
     * @param timeout El l&iacute;mite de tiempo en milisegundos durante el cual se espera la respuesta.
     * @return Un objeto {@code String} con la respuesta.
     * @throws {@link com.taldera.mqutils.ConnectorException} en el caso de que hubiese
     *         alg&uacute;n tipo de error, {@link com.taldera.mqutils.TimeoutException}
     *         en el caso concreto de que se llegue al tiempo de espera.
     *
     * @see com.taldera.mqutils.SyncConnector#getDefaultRequestQueue()
     * @see com.taldera.mqutils.SyncConnector#getDefaultResponseQueue()
     */
    public String send(String messageData, String messageFilterID, int timeout) throws ConnectorException {
        try {
            // The reply must be MQFMT_STRING. Its bytes are decoded with the charset chosen from
            // the reply's characterSet.
            return unwrapString(internalSend(messageData, messageFilterID, timeout));
        } catch (MQException ex) {
            throw new ConnectorException("Ocurri\u00f3 un error durante el env\u00edo de la solicitud: " + ex.getMessage());
        } catch (IOException ex) {
            throw new ConnectorException("Ocurri\u00f3 un error durante el env\u00edo de la respuesta: " + ex.getMessage());
        }
    }

    /**
     * Deposita la solicitud en la cola de solicitudes y espera la respuesta cuyo id de
     * correlaci&oacute;n coincida con el messageId de la solicitud enviada.
     */
    private MQMessage internalSend(String data, String messageFilterID, int timeout) throws IOException, MQException, TimeoutException {
        // This value becomes the correlation id the request is put with. Null takes the configured
        // filter, which is MQCI_NONE when none was configured; any other string is sent as its
        // UTF-8 bytes.
        byte[] _messageFilter = messageFilterID == null ? getDefaultMessageFilter() : encodeID(messageFilterID);
        // Only a negative value means "use the default" (5000 ms unless configured). Zero is kept,
        // and it makes the get return at once when no reply is waiting.
        int _timeout = timeout < 0 ? getDefaultTimeout() : timeout;
        // MQ expiry is in tenths of a second, so an unset expiry is taken from the wait: 5000 ms /
        // 100 = 50 tenths = 5 s, and the request expires about when the caller stops waiting. A
        // timeout under 100 ms gives 0, which putMQMessage does not treat as positive, so the
        // message's own expiry or the default applies instead.
        int _expiry = getDefaultExpiry() < 0 ? _timeout / 100 : getDefaultExpiry();

        // Checked before anything is put, so a null body never reaches the queue.
        if (data == null)
            throw new NullPointerException("El par\u00e1metro messageBody no puede ser nulo");

        MQMessage request = createMessage(data, 1);

        // Order matters: the reply is matched on request.messageId, which is read only after this
        // put has filled in the descriptor.
        putMQMessage(request, getDefaultRequestQueue(), _messageFilter, _expiry);

        try {
            // The server side must copy the request's message id into the reply's correlation id,
            // because the get matches only on correlation id.
            return getMQMessage(getDefaultResponseQueue(), request.messageId, _timeout);
        } catch (MQException ex) {
            // This reason code is what the get reports when the wait interval ends with no
            // matching reply. The exception carries the correlation id the request was sent with,
            // not the message id the reply is matched against.
            if (ex.reasonCode == MQException.MQRC_NO_MSG_AVAILABLE) {
                // transformamos el error provocado por el tiempo de espera en una excepci&oacute;n m&aacute;s descriptiva:
                throw new TimeoutException(getDefaultResponseQueue(), request.correlationId, _timeout);
            } else {
                // Every other reason code propagates, and send() wraps it in a ConnectorException.
                throw ex; // relanzamos el error
            }
        }
    }
}
