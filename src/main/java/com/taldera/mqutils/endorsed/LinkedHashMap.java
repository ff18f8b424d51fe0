package com.taldera.mqutils.endorsed;

/**
 * Mapa del paquete endorsed que conserva el orden de inserción, como
 * <code>java.util.LinkedHashMap</code>.
 */
public class LinkedHashMap extends java.util.LinkedHashMap implements Map
{
}
