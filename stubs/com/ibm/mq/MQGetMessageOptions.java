/*
 * STAND-IN for IBM MQ's com.ibm.mq.MQGetMessageOptions (see README).
 */
package com.ibm.mq;

public class MQGetMessageOptions
{
    public int options = 0;
    /** Milliseconds that a get with MQGMO_WAIT waits for a matching message. */
    public int waitInterval = 0;
    /** A new instance matches both the message id and the correlation id. */
    public int matchOptions = MQC.MQMO_MATCH_MSG_ID | MQC.MQMO_MATCH_CORREL_ID;
}
