/*
 * STAND-IN for IBM MQ's com.ibm.mq.MQException (see README): a failed call to the stand-in
 * queue manager, with IBM MQ's documented reason codes.
 */
package com.ibm.mq;

import java.io.IOException;
import java.io.OutputStreamWriter;

public class MQException extends Exception
{
    public static final int MQRC_CONNECTION_BROKEN = 2009;
    public static final int MQRC_MAX_CONNS_LIMIT_REACHED = 2025;
    public static final int MQRC_NO_MSG_AVAILABLE = 2033;
    public static final int MQRC_Q_MGR_NAME_ERROR = 2058;
    public static final int MQRC_Q_MGR_NOT_AVAILABLE = 2059;

    /** Where each new exception is logged; null logs nothing. */
    public static OutputStreamWriter log = new OutputStreamWriter(System.err);

    public final int reasonCode;

    MQException(int reasonCode, String detail)
    {
        super("MQ reason code " + reasonCode + ": " + detail);
        this.reasonCode = reasonCode;
        OutputStreamWriter out = log;
        if (out != null) try
        {
            out.write(getMessage() + System.lineSeparator());
            out.flush();
        }
        catch (IOException ex) {}
    }
}
