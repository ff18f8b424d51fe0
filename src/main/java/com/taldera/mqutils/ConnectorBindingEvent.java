package com.taldera.mqutils;

/**
 * Indicates the binding of a listener to a queue.
 * A ConnectorBindingEvent event identifies the ServerConnector that produced it.
 */
public class ConnectorBindingEvent {
    private ServerConnector source;
    
    
    /**
     * The constructor is package-private, so only classes in com.taldera.mqutils create these events.
     */
    ConnectorBindingEvent(ServerConnector source) {
        this.source = source;
    } 

    /**
     * Returns the ServerConnector that produced this event.
     */
    public ServerConnector getSource() {
        return source;
    }
}
