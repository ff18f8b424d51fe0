package com.taldera.mqutils;

import com.ibm.mq.MQC;
import com.ibm.mq.MQMessage;

import java.io.IOException;
import java.util.Hashtable;

/**
 * Define las propiedades y funcionalidades pertenecientes a un Connector síncrono,
 * que utiliza una cola de solicitudes y una cola de respuestas.
 */
public abstract class SyncConnector extends Connector
{
    
    /**
     * Propiedad que indica el nombre de la cola de solicitudes definida en este conector.
     * Este parámetro es requerido: el mapa de parámetros debe contener la llave "MQRequestQueue",
     * con el nombre de la cola de solicitudes.
     */
    public static final String MQP_REQUEST_QUEUE = "MQRequestQueue";
    
    /**
     * Propiedad que indica el nombre de la cola de respuestas definida en este conector.
     * Este parámetro es requerido: el mapa de parámetros debe contener la llave "MQResponseQueue",
     * con el nombre de la cola de respuestas.
     */
    public static final String MQP_RESPONSE_QUEUE = "MQResponseQueue";
    
    /**
     * Propiedad que indica si este conector genera un código de mensaje para cada
     * mensaje. Si este parámetro es true, entonces los mensajes enviados por este Connector
     * tendrán un código de mensaje generado. Este parámetro no es requerido y por defecto es false.
     */
    public static final String MQP_GENERATE_MESSAGE_IDS = "MQGenMessageIDs";
	
    /**
     * Nombre de la cola de solicitudes definida en este conector.
     */
    private final String requestQueueName;
    
    /**
     * Nombre de la cola de respuestas definida en este conector.
     */
    private final String responseQueueName;
    
    /**
     * Indica si este conector genera un código de mensaje para cada
     * mensaje. Si es true, entonces los mensajes enviados por este Connector
     * tendrán un código de mensaje generado.
     */
    private final boolean generateMessageIDs;
    
    
    /**
     * Package-private, so only classes in this package can extend it.
     */
    SyncConnector(Hashtable params) throws ConnectorException
    {
        
        super(params);
        
        //Nombre de la cola de entrada.
        
        if (params.containsKey(MQP_REQUEST_QUEUE))
        {
            // Only the key's presence is checked. A non-String value throws ClassCastException.
            this.requestQueueName = (String)params.get(MQP_REQUEST_QUEUE);
        }
        else throw new ConnectorException("No se proporcionó el nombre de la cola de solicitudes");
        
        //Nombre de la cola de salida.
        
        if (params.containsKey(MQP_RESPONSE_QUEUE))
        {
            this.responseQueueName = (String)params.get(MQP_RESPONSE_QUEUE);
        }
        else throw new ConnectorException("No se proporcionó el nombre de la cola de respuestas");
        
        //Indicador de generación de códigos de mensaje.
        
        if (params.containsKey(MQP_GENERATE_MESSAGE_IDS))
        {
            // Only Boolean or String values are accepted, and a string other than "true" (any
            // case) gives false.
            this.generateMessageIDs = toBoolean(params.get(MQP_GENERATE_MESSAGE_IDS)).booleanValue();
        }
        else
        {
            this.generateMessageIDs = false;
        }
        
    }
    
    
    /**
     * Convierte un parámetro a Boolean.
     * @param ob objeto con el parámetro.
     * @return el objeto convertido a Boolean.
     * @throws ClassCastException si el parámetro no es de tipo <code>Boolean</code> o <code>String</code>.
     */
    protected Boolean toBoolean(Object ob)
    {
        
        // A null argument falls through to the last branch and throws NullPointerException, not
        // ClassCastException.
        if (ob instanceof Boolean)
        {
            return (Boolean)ob;
        }
        else if (ob instanceof String)
        {
            // Only "true", ignoring case, gives true. "1" or "yes" give false.
            return new Boolean((String)ob);
        }
        else throw new ClassCastException("El parámetro es de un tipo inválido: " + ob.getClass().getName());
        
    }
    
    
    /**
     * Devuelve el nombre de la cola de solicitudes que utiliza este Connector.
     * @return el nombre de la cola.
     */
    public String getDefaultRequestQueue()
    {
        return this.requestQueueName;
    }
    
    
    /**
     * Devuelve el nombre de la cola de respuestas que utiliza este Connector.
     * @return el nombre de la cola.
     */
    public String getDefaultResponseQueue()
    {
        return this.responseQueueName;
    }
    
    
    /**
     * Indica si este Connector genera códigos de mensaje.
     * @return true si se genera un código para cada mensaje, o de lo contrario false.
     */
    public boolean getGeneratesMessageIDs()
    {
        return this.generateMessageIDs;
    }
    
    
    /**
     * Creates a new MQ string message. If message IDs are generated, a new ID is
     * assigned to the message; the reply queue is set to the connector's response queue.
     * @param messageBody The content of the message.
     * @param messageType Value stored in the message flags.
     * @return The MQ message object.
     * @throws IOException if the body could not be written.
     */
    public MQMessage createMessage(String messageBody, int messageType) throws IOException
    {
        
        MQMessage message = new MQMessage();
        
        message.messageFlags = messageType;
        message.format = MQC.MQFMT_STRING;
        message.writeString(messageBody);
        message.messageId = (getGeneratesMessageIDs() ? generateID() : MQC.MQCI_NONE);
        // Replies to messages created here are addressed to this connector's response queue.
        message.replyToQueueName = this.responseQueueName;
        
        return message;
        
    }
    
}
