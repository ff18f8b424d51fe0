package com.taldera.mqutils;

import com.ibm.mq.MQC;
import com.ibm.mq.MQException;
import com.ibm.mq.MQMessage;

import java.io.IOException;
import java.util.Hashtable;

/**
 * Diseña un Connector que atiende mensajes entrantes hasta que se cierra manualmente.
 * Cada vez que se recibe un mensaje por la cola de entrada, este mensaje
 * es enviado al objeto previamente definido por el método <code>setListener</code>.
 * Esta clase crea varios thread que se quedan esperando y atendiendo la llegada de mensajes.
 * El número de threads creados es el especificado por el argumento
 * <code>workers</code> del constructor.
 */
public final class ServerConnector extends SyncConnector
{
	
	/**
	 * Propiedad para configurar si los mensajes en el conector utilizarán siempre
	 * la cola de respuesta definida al invocar al constructor del conector (si <code>true</code>), o bien
	 * si se utilizarán la cola de respuesta especificada en el mensaje,
	 * y si el mensaje no especificó ninguna, se utilizará la cola de respuesta definida al invocar al constructor del conector.
	 * Si parámetro no se especifica, el valor por defecto es <code>false</code>.
	 */
	public static final String MQP_USE_DEFAULT_RESPONSE_QUEUE = "MQUseDefaultResponseQueue";
	
	/**
	 * Grupo de threads que atienden los mensajes entrantes.
	 */
	private static final ThreadGroup workerGroup = new ThreadGroup("Worker Group");
	
	/**
	 * Indica si actualmente se está ejecutando este conector.
	 */
	private volatile boolean running;
	
	/**
	 * Indica si se debe liberar un closeLock al terminar todos los threads de monitoreo.
	 */
	private volatile boolean closing;

	/**
	 * Indica que se perdió la conexión con MQ y que los mensajes de advertencia
	 * correspondientes ya se imprimieron.
	 */
	private volatile boolean disconnected;

	/**
	 * Lock sobre el cual espera un thread hasta que terminen todos los threads de monitoreo.
	 */
	private final Object closeLock = new Object();

	/**
	 * Numero de threads de monitoreo de este ServerConnector.
	 */
	private volatile int monitorCount;

	/**
	 * Lock para obtener los mensajes de la cola de solicitudes.
	 */
	private final Object getMessageLock = new Object();
	
	/**
	 * Número de monitores concurrentes.
	 */
	private int poolSize;
	
	/**
	 * Escuchador de eventos que se dispara cada vez que se recibe un evento mensaje.
	 */
	private Listener listener;
	
	/**
	 * Indica si se debe utilizar la cola de respuesta definida al invocar al constructor del conector.
	 */
	private boolean useDefaultResponseQueue;
	
	
	/**
	 * Crea un nuevo conector de servidor.
	 * @param workers número de threads de monitoreo de la cola de mensajes.
	 * @param properties propiedades de conexión y configuración.
	 * @throws ConnectorException
	 */
	public ServerConnector(Hashtable properties, int workers) throws ConnectorException
	{
		
		// doConfig must run before super, since the superclass reads the completed table.
		super(doConfig(properties, workers));
		// One Worker thread is started per unit. Zero or less starts none.
		this.poolSize = workers;

		if (properties.containsKey(MQP_USE_DEFAULT_RESPONSE_QUEUE))
		{
			// Only a case-insensitive "true" string, or Boolean.TRUE, enables the flag. Other
			// types throw ClassCastException.
			useDefaultResponseQueue = toBoolean(properties.get(MQP_USE_DEFAULT_RESPONSE_QUEUE));
		}
		else
		{
			useDefaultResponseQueue = false;
		}		
		
		closing = false;
		running = false;
		
	}
	
	
	private static final Hashtable doConfig(Hashtable properties, int maxConnections)
	{
		
		// Works on a copy, so the caller's table is not changed.
		Hashtable result = (Hashtable)properties.clone();
		
		//Si el usuario no proporcionó MQMaxConnections, se usa el número de workers;
		//si no proporcionó MQMaxUnusedConnections, se usa un valor 2.
		
		if (!properties.containsKey(MQP_MAX_CONNECTIONS))
		{
			// e.g. workers=5 gives MQMaxConnections=5, one connection per worker.
			result.put(MQP_MAX_CONNECTIONS, new Integer(maxConnections));
		}
		
		if (!properties.containsKey(MQP_MAX_UNUSED_CONNECTIONS))
		{
			result.put(MQP_MAX_UNUSED_CONNECTIONS, new Integer(2));
		}
		
		return result;
		
	}
	
	
	/**
	 * Suspende el procesamiento de nuevos mensajes.
	 * De inmediato, el objeto ya no reconocerá ningún mensaje en la cola y no emitirá
	 * ningún evento. Cuando se finalicen todos los procesos, este método libera los recursos ocupados por este objeto.
	 */
	public void close()
	{

		// A second close, or a close before open, throws.
		if (!running) throw new IllegalStateException("El conector ya está cerrado");
		
		// Clearing running makes each worker leave its loop after its current message. Setting
		// closing makes the closer thread wait for them; it is set first, so a worker that leaves
		// at once still finds it set and releases the closer. With no workers nobody would clear
		// it, so the closer does not wait.
		closing = (poolSize > 0);
		running = false;
		
		//Crea un thread que espera a que todos los threads de monitoreo
		//terminen de procesar el mensaje actual y finaliza la conexión.
		
		new Thread("ConnectorCloser")
		{
			public void run()
			{
				try
				{	
					//Esperar a que se libere el lock, si los threads todavía
					//tienen por procesar uno o más mensajes.
					synchronized(closeLock)
					{
						// Checked under closeLock, the same lock the last worker holds while
						// clearing closing and notifying, so the notification cannot be missed. If
						// all workers have already ended, the closer does not wait.
						if (closing) closeLock.wait();
						
						// If the wait is interrupted, disable is not reached.
						disable();
						
					}
				}
				catch (InterruptedException ex) {}
			}
		}.start();
		
	}
	
	
	/**
	 * Comienza el establecimiento de la conexión lógica a la cola de mensajes del servidor
	 * y habilita los thread que esperarán y procesarán los mensajes.
	 */
	public void open() throws ConnectorException
	{
	
		if (this.listener == null)
			throw new IllegalStateException("No se ha establecido ningún escuchador de mensajes");
	
		if (closing)
			throw new IllegalStateException("El conector está en proceso de cerrarse");

		if (running)
			throw new IllegalStateException("El conector ya se está ejecutando");
		
		enable();
		
		//Probamos la conexión.
		probeConnection();

		// These flags are set only after the probe succeeds, so a failed open leaves running
		// false.
		disconnected = false;
		running = true;
		
		int i;
		
		//Creamos todos los threads de monitoreo, numerados en su nombre.
		
		for (i = 0; i < poolSize; ++i)
		{
			// The thread group is static, so workers of every ServerConnector share it.
			Thread monitor = new Thread(workerGroup, new Worker());
			monitor.setName("Worker " + i);
			monitor.start();
		}
		
	}
	
	
	/**
	 * Establece el objeto escuchador al cual se notificarán los eventos
	 * de mensajes.
	 */
	public void setListener(Listener listener)
	{
		
		//Validar el listener.
		
		if (listener == null)
			throw new NullPointerException("El nuevo escuchador de eventos no puede ser nulo");
		
		if (listener.getClass() == Listener.class)
		{
			throw new IllegalArgumentException("El objeto debe implementar una subclase de SyncListener");
		}
		
		//Si alguno de los listeners admite el aviso de cambio de estado, avisarle.
		
		Listener oldListener = this.listener;
		// The new listener is stored before the callbacks run. Callback exceptions are printed and
		// never stop the change.
		this.listener = listener;
		
		if (oldListener != null)
		{
			if (oldListener instanceof ConnectorBindingListener)
			{
				try
				{
					((ConnectorBindingListener)oldListener).listenerUnbound(new ConnectorBindingEvent(this));
				}
				catch (Exception ex)
				{
					System.err.println("Error inesperado al notificar invocar listenerUnbound");
					ex.printStackTrace();
				}
			}
		}
		
		//Avisar el cambio de listener si el objeto lo soporta.
		
		if (listener instanceof ConnectorBindingListener)
		{
			try
			{
				((ConnectorBindingListener)listener).listenerBound(new ConnectorBindingEvent(this));
			}
			catch (Exception ex)
			{
				System.err.println("Error inesperado al notificar invocar listenerBound");
				ex.printStackTrace();
			}
		}
		
	}
	
	
	/**
	 * Indica si este conector está en ejecución.
	 */
	public boolean isOpen()
	{
		return running;
	}
	
	
	protected void finalize()
	{
		
		//Asegurarnos que queda cerrada.
		
		if (running)
		{
			//Morir silenciosamente...
			try
			{
				close();
			}
			catch (Exception ex) {}
		}
		super.finalize();
	}
	
	
	/**
	 * Envía una respuesta a una solicitud específica.
	 * @param requestMessage El mensaje MQ original a partir del cual se generó la respuesta que se proporciona.
	 * @param responseBody El contenido del mensaje XML de respuesta que será formado dentro de un mensaje MQ.
	 */
	public void sendResponse(MQMessage requestMessage, String responseBody) throws IOException, MQException
	{
		
		//Asignar los parámetros más apropiados para la respuesta que ha de enviarse.
		
		int respRetries = 3;
		String _replyToQueue = null;
		
		// The request's messageId becomes the reply's correlationId. It must be copied before
		// messageId is overwritten on the next line.
		requestMessage.correlationId = requestMessage.messageId;
		requestMessage.messageId = (getGeneratesMessageIDs() ? generateID() : MQC.MQCI_NONE);
		requestMessage.messageType = MQC.MQMT_REPLY;
		requestMessage.format = MQC.MQFMT_STRING;
		
		// A negative expiry is replaced by the connector default.
		if (requestMessage.expiry < 0)
		{
			requestMessage.expiry = getDefaultExpiry();
		}
		
		//El persistence y el priority no se modifican.
		
		requestMessage.clearMessage();
		// The buffer is cleared first, so the reply carries only responseBody and not the request
		// payload.
		requestMessage.writeString(responseBody);
		
		// The request's reply queue is used unless the connector forces its own, or the request
		// gave none.
		if (!this.useDefaultResponseQueue && (requestMessage.replyToQueueName != null) && (requestMessage.replyToQueueName.length() != 0))
		{
			_replyToQueue = requestMessage.replyToQueueName;
		}
		else
		{
			_replyToQueue = getDefaultResponseQueue();
		}
		
		//Pueden haber problemas temporales, por lo que intentaremos varias
		//veces mandar el mensaje.
		
		while (respRetries > 0)
		{
			try
			{
				//Intentar enviar la respuesta.
				--respRetries;
				// Up to 3 attempts in total. Only a broken connection with attempts left is
				// retried, after 1.5 s. Setting -1 on success ends the loop.
				putMQMessage(requestMessage, _replyToQueue);
				respRetries = -1;
			}
			catch (MQException mqe)
			{
				//Si se rompió la conexión y todavía quedan intentos, reintentar.
				
				if ((mqe.reasonCode == MQException.MQRC_CONNECTION_BROKEN) && (respRetries > 0))
				{
					try
					{
						Thread.sleep(1500);
					}
					catch (InterruptedException ie) {}
					continue;
				}
				
				//De lo contrario, propagar la excepción.
				
				throw mqe;
				
			}
		}
		
	}
	
	
	/**
	 * Atiende las notificaciones dadas por el Listener.
	 * En caso de que se presente una Exception, enviará un mensaje de Error
	 * a la cola de respuesta.
	 */
	private class Worker implements Runnable
	{
		
		public void run()
		{
			
			//Cada monitor atiende mensajes mientras el conector esté en ejecución.
			
			synchronized(closeLock)
			{
				++monitorCount;
			}

			while (running)
			{
				//La respuesta a la solicitud.
				String _responseBody = null;
				
				//Forma el mensaje para MQ y lo envía por la cola de respuesta.
				try
				{
					
					//Leer el mensaje de la cola.
					
					MQMessage message;
					
					// Only one worker reads from the request queue at a time.
					synchronized(getMessageLock)
					{
						//Volver a checar running para
						//evitar dejar varios monitores trabados esperando en un open/close.
						
						if (!running)
						{
							// The continue re-tests running, so the worker exits instead of
							// waiting for a message.
							continue;
						}
						
						message = getMQMessage(getDefaultRequestQueue());
						
					}
					
					// A successful get shows the connection works again.
					if (disconnected)
					{
						disconnected = false;
						System.err.println("Conexión con MQ restablecida.");
					}

					//Procesar el mensaje y esperar la respuesta, ésta se marshalea como texto.
					
					try
					{
						// Listener types are checked in this order, so a class implementing
						// several is served by the first match. An AsyncListener gets the raw
						// MQMessage, and no reply is sent for it.
						if (listener instanceof MessageListener)
						{
							Message synMessage = Connector.unwrapMessage(message);
							// A null return from the listener throws NullPointerException here,
							// and the request is answered with an internal error.
							_responseBody = ((MessageListener)listener).messageArrived(synMessage).toString();
						}
						else if (listener instanceof TextListener)
						{
							String strMessage = Connector.unwrapString(message);
							_responseBody = ((TextListener)listener).messageArrived(strMessage);
						}
						else if (listener instanceof AsyncListener)
						{
							((AsyncListener)listener).messageArrived(message);
							
							//Continuar con la ejecucion principal.
							continue;
						}
						else
						{
							// This is caught below, so the request still gets an error reply.
							throw new UnsupportedOperationException("Tipo de listener no soportado: " + listener.getClass());
						}
						
						//El listener debe arrojar una exception o un error en la respuesta,
						//por lo que si es nula, se responde con un error.
						if (_responseBody == null)
						{
							// Caught by the general handler below and sent back as level
							// ERR_INTERNAL.
							throw new NullPointerException("El servidor no generó respuesta");
						}
						
					}
					catch (ParserException ex)
					{
						//Está mal formado el mensaje de solicitud, así que enviamos un mensaje de error.
						_responseBody = formatError("Error durante el parseo de la solicitud: " + ex.getMessage(), Message.ERR_FATAL);
					}
					catch (Exception ex)
					{
						//Devolver un Error plano indicando la clase del problema.
						//Imprimir el stacktrace para determinar el objeto que causó
						//el problema.
						System.err.println("Error inesperado al atender solicitud");
						ex.printStackTrace();
						_responseBody = formatError("Error inesperado al atender solicitud: " + ex.getMessage(), Message.ERR_INTERNAL);
					}

					//Enviar el mensaje a la cola de respuestas.
					
					sendResponse(message, _responseBody);

				}
				catch (MQException ex)
				{
					
					//Al perder la conexión, imprimir un aviso una sola vez
					//y esperar antes de reintentar.
					
					if ((ex.reasonCode == MQException.MQRC_CONNECTION_BROKEN) || (ex.reasonCode == MQException.MQRC_Q_MGR_NOT_AVAILABLE))
					{
						// The flag is shared by all workers, so the warning normally prints once
						// per outage.
						if (!disconnected)
						{
							disconnected = true;
							System.err.println("Se perdió la conexión con MQ. Intentando restaurar...");
						}

						try
						{
							Thread.sleep(1500); //Esperar a que la conexión tenga oportunidad de restablecerse.
						}
						catch (InterruptedException ie) {}
					}

					else if (ex.reasonCode == MQException.MQRC_NO_MSG_AVAILABLE)
					{
						//No hubo mensaje, pero la conexión responde.
						if (disconnected)
						{
							disconnected = false;
							System.err.println("Conexión con MQ restablecida.");
						}
					}
					
					else
					{
						//No manejaremos otros posibles errores.
						System.err.println("Error inesperado de MQ en monitor de mensajes");
						ex.printStackTrace();
					}

				}
				catch (Throwable ex)
				{
					//No dejar que mueran monitores por un Throwable inesperado.
					System.err.println("Error inesperado en Thread " + Thread.currentThread().getName());
					ex.printStackTrace();
				}
				
			}
			
			// The last worker to leave clears closing and wakes the closer thread waiting in
			// close.
			synchronized(closeLock)
			{
				//El último thread libera la espera del close.
				if (--monitorCount <= 0)
				{
					closing = false;
					closeLock.notifyAll();
				}
			}
			
		}
		
		
		/**
		 * Formatea un mensaje de error en un String.
		 */
		private String formatError(String errorMessage, byte errorLevel)
		{
			// Placeholder names are used because the request may not have been readable. They must
			// be non-empty to pass the Message checks.
			Message err = new Message("Desconocido", "Desconocido", "Desconocido");
			err.setError(errorLevel, errorMessage);
			return err.toString();
		}
		
	}

}
