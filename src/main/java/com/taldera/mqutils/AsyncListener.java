package com.taldera.mqutils;

import com.ibm.mq.MQMessage;

/**
 *	Define the interface for the AsyncSession listeners
 */
public interface AsyncListener extends Listener {
    /**
     *  Es ejecutado por la sesión cuando un mensaje está listo (ha
     *  sido recibido).
     *
     *  @param  m   Mensaje de MQSession
     */
	public void messageArrived( MQMessage m );
}
