package com.taldera.mqutils;

/**
 * Use this interface to receive ConnectorBindingEvent.
 */
public interface ConnectorBindingListener {
    /**
     * getSource() on the event gives the ServerConnector whose binding changed.
     */
    public void listenerBound(ConnectorBindingEvent e);
    public void listenerUnbound(ConnectorBindingEvent e);
}
