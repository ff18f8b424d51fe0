package com.taldera.mqutils;

import java.io.IOException;

/**
 * As an IOException, it is also caught by handlers for I/O failures.
 */
public class ParserException extends IOException
{
    
	private static final long serialVersionUID = -7926369452454003761L;
	
	/**
     * Crea una nuevo error de parseo con un mensaje especificado.
     */
    public ParserException(String message)
    {
        super(message);
    }
    
}
