package com.taldera.mqutils.endorsed;

/**
 * Mapa del paquete endorsed: el mismo contrato que <code>java.util.Map</code>.
 */
public interface Map extends java.util.Map
{
}
