/*
 * STAND-IN for IBM MQ's com.ibm.mq.MQC, written for this project's tests and example.
 * Only the constants that mqutils uses, with IBM MQ's documented values. Against a real
 * queue manager, IBM's com.ibm.mq.allclient takes the place of everything in stubs/.
 */
package com.ibm.mq;

public interface MQC
{
    String TRANSPORT_PROPERTY = "transport";
    String TRANSPORT_MQSERIES_CLIENT = "MQSeries Client";

    byte[] MQCI_NONE = new byte[24];
    byte[] MQMI_NONE = new byte[24];

    String MQFMT_STRING = "MQSTR   ";

    int MQMT_REPLY = 2;

    int MQOO_INPUT_AS_Q_DEF = 1;
    int MQOO_BROWSE = 8;
    int MQOO_OUTPUT = 16;
    int MQOO_INQUIRE = 32;

    int MQGMO_WAIT = 1;

    int MQMO_MATCH_MSG_ID = 1;
    int MQMO_MATCH_CORREL_ID = 2;
}
