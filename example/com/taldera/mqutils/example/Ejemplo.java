/*
 * Starts a server connector whose listener answers each request with the same header and its
 * top-level arguments in upper case. It then sends one request, built from NAME=VALUE command-line
 * arguments, through a client connector that uses the same request and response queues, and prints
 * the reply as XML. The server is closed in a finally block, so it stops even when the send fails.
 */
package com.taldera.mqutils.example;

import com.taldera.mqutils.Argument;
import com.taldera.mqutils.ClientConnector;
import com.taldera.mqutils.Connector;
import com.taldera.mqutils.Message;
import com.taldera.mqutils.MessageListener;
import com.taldera.mqutils.ServerConnector;
import com.taldera.mqutils.SyncConnector;

import java.util.Hashtable;
import java.util.Iterator;

/**
 * Ejemplo: un ServerConnector responde cada solicitud con sus argumentos en mayúsculas y un
 * ClientConnector le envía un mensaje con los pares NOMBRE=VALOR de la línea de comandos.
 * Se conecta al queue manager QM1 en localhost:1414 (el sustituto de stubs/, ver README).
 */
public class Ejemplo
{

    public static void main(String[] args) throws Exception
    {
        Hashtable params = new Hashtable();
        params.put(Connector.MQP_HOST, "localhost");
        params.put(Connector.MQP_PORT, "1414");
        params.put(Connector.MQP_CHANNEL, "SYSTEM.DEF.SVRCONN");
        params.put(Connector.MQP_MANAGER, "QM1");
        params.put(Connector.MQP_RECEIVE_TIMEOUT, "1000");
        params.put(SyncConnector.MQP_REQUEST_QUEUE, "EJEMPLO.SOLICITUDES");
        params.put(SyncConnector.MQP_RESPONSE_QUEUE, "EJEMPLO.RESPUESTAS");

        // setListener must come before open, because open throws IllegalStateException while no
        // listener is set.
        ServerConnector server = new ServerConnector(params, 1);
        server.setListener(new MessageListener()
        {
            public Message messageArrived(Message request)
            {
                // The copy constructor carries over service and username but none of the
                // arguments, so the loop below fills the reply.
                Message reply = new Message(request);
                for (Iterator it = request.iterator(); it.hasNext();)
                {
                    Object item = it.next();
                    // Groups also come out of the iterator; they are skipped, so nested arguments
                    // never reach the reply.
                    if (item instanceof Argument)
                        reply.putArgument(((Argument) item).getName(), ((Argument) item).getValue().toUpperCase());
                }
                return reply;
            }
        });
        server.open();

        try
        {
            Message request = new Message("ejemplo", "MAYUSCULAS", "local");
            for (int i = 0; i < args.length; i++)
            {
                // indexOf finds the first '=', so "A=b=c" gives name A and value "b=c"; an
                // argument without '=' gives -1, and substring(0, -1) then throws.
                int sep = args[i].indexOf('=');
                request.putArgument(args[i].substring(0, sep), args[i].substring(sep + 1));
            }
            System.out.println(new ClientConnector(params).send(request).toString());
        }
        finally
        {
            server.close();
        }
    }

}
