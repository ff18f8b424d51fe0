package com.taldera.mqutils;

/**
 * Indica que un objeto debe implementar el método necesario para utilizar el sistema de mensajes.
 * El método de escucha debe tomar el contenido del mensaje XML proporcionado y usarlo como desee, pero no
 * debe tratar de enviar el mensaje a MQ. El Connector es el responsable de enviar el mensaje de
 * respuesta a la cola de salida especificada.
 */
public interface MessageListener extends Listener
{
    
    /**
     * Es invocado cuando se recibe un mensaje en la cola solicitada.
     * @param message datos del mensaje.
     * @return un mensaje con la información de respuesta hacia quien realizó la solicitud.
     * Este método nunca debe devolver null. Si para alguna situación no hay respuesta
     * este método debe generar una excepción o devolver un mensaje con el error que presentó.
     */
    public Message messageArrived(Message message);
    
}
