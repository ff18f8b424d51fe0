package com.taldera.mqutils;

/**
 * Indica que un objeto debe implementar el método necesario para utilizar el sistema de
 * mensajes recibiendo el texto tal y como viene el mensaje de MQ.
 */
public interface TextListener extends Listener
{
    
    /**
     * Notifica que se recibió un mensaje en la cola solicitada.
     * Si el método devuelve <code>null</code> o propaga una excepción, se responde con un mensaje de error.
     * @param message datos del mensaje.
     * @return respuesta que se enviará hacia la fuente que originó el mensaje.
     */
    public String messageArrived(String message);
    
}
