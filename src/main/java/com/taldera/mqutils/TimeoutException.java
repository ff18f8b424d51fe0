package com.taldera.mqutils;

/**
 * Objeto ConnectorException que describe una condición con time-out ocurrida al momento
 * de procesar una respuesta sincrona.
 */
public class TimeoutException extends ConnectorException
{
	
	/**
	 * Nombre de la cola esperada.
	 */
	private String queueName;

	/**
	 * Identificador de correlación del mensaje esperado
	 */
	private byte[] correlationID;
	
	/**
	 * Tiempo de espera.
	 */
	private int timeout;
	
	
	/**
	 * Crea una nueva excepción describiendo un time-out ocurrido al esperar un mensaje de respuesta.
	 */
	public TimeoutException(String queueName, byte[] correlationID, int timeout)
	{
		// The text is built before the fields are set, since super must be called first.
		super("No Message Available [CID: " + Connector.decodeID(correlationID) + ", Queue: " + queueName + ", Timeout: " + timeout + "]");
		this.queueName = queueName;
		// The array is stored as given, and getCorrelationID returns that same array.
		this.correlationID = correlationID;
		this.timeout = timeout;
	}
	
	
	/**
	 * Devuelve el nombre de la cola en la que se esperaba el mensaje.
	 */
	public String getQueueName()
	{
		return this.queueName;
	}
	
	
	/**
	 * Devuelve el identificador de correlación del mensaje.
	 */
	public byte[] getCorrelationID()
	{
		return this.correlationID;
	}
	
	
	/**
	 * Devuelve el tiempo que se esperó a los datos.
	 */
	public int timeout()
	{
		return this.timeout;
	}
	
	
}
