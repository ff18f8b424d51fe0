package com.taldera.mqutils;

/**
 * Marker interface for remote message listeners.
 */
public interface Listener 
{
}
