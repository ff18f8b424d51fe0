/*
 * STAND-IN for IBM MQ's com.ibm.mq.MQEnvironment (see README): the stand-in has no tracing,
 * so there is nothing to disable.
 */
package com.ibm.mq;

public class MQEnvironment
{
    public static void disableTracing()
    {
    }
}
