package com.taldera.mqutils;

import java.io.IOException;
import java.io.Serializable;

import org.xmlpull.v1.XmlPullParser;

/**
 * Argumento de un mensaje en el servicio Message-Queue. Representa el elemento
 * &lt;Arguments&gt;
 * 
 */
public class Argument implements Cloneable, Serializable {

    /**
     * Nombre del argumento.
     */
    private final String name;

    /**
     * Valor del argumento.
     */
    private String value;

    /**
     * Grupo de argumentos que contiene a este argumento. Se establece al ser
     * añadido a un grupo.
     */
    private ArgumentGroup parent;

    @Override
    public String toString() {
        StringBuffer b = new StringBuffer(0);
        try {
            this.marshall(b, 0);
            return b.toString();
        }
        catch (IOException ex) {
            // If marshalling fails, this falls back to the default Object text.
            return super.toString();
        }
    }

    /**
     * Contruye y devuelve un argumento con los valores especificados.
     * 
     * @param name
     *            Nombre.
     * @param value
     *            Valor.
     * 
     * @throws IllegalArgumentException
     *             Si el nombre es nulo o está vacío.
     */
    public Argument(String name, String value) {
        super();

        if (name == null || name.length() == 0)
            throw new IllegalArgumentException(
                "El nombre de un argumento no puede ser nulo o cadena vacía");

        // Establecer valores del argumento
        this.name = name;
        // A null value is stored as "", as setValue does, so value is never null.
        this.value = (value != null) ? value : "";
    }

    /**
     * Establece el grupo de argumentos al que pertenece el argumento.
     */
    void setParent(ArgumentGroup parent) {
        this.parent = parent;
    }

    /**
     * Devuelve el grupo de argumentos en el que está contenido este argumento.
     */
    public ArgumentGroup getParent() {
        return parent;
    }

    /**
     * Devuelve el nombre de este argumento.
     */
    public final String getName() {
        return this.name;
    }

    /**
     * Devuelve el valor de este argumento.
     */
    public String getValue() {
        return this.value;
    }

    /**
     * Serializa el argumento.
     * 
     * @param buffer
     *            Buffer de salida.
     * @param level
     *            Nivel de indentación.
     */
    void marshall(StringBuffer buffer, int level) throws IOException {
        // The Arguments tags are indented at level and their children at level + 1.
        Message.addIndent(buffer, level);
        buffer.append("<Arguments>").append('\n');

        // Nombre
        Message.addIndent(buffer, level + 1);
        buffer.append("<Name>");
        Message.escape(this.name, buffer);
        buffer.append("</Name>").append('\n');

        // Valor
        Message.addIndent(buffer, level + 1);
        buffer.append("<Value>");
        Message.escape(this.value, buffer);
        buffer.append("</Value>").append('\n');

        Message.addIndent(buffer, level);
        buffer.append("</Arguments>").append('\n');
    }

    /**
     * Establece el valor del argumento.
     * 
     * @param value
     *            Valor.
     */
    public void setValue(String value) {
        if (value != null)
            this.value = value;
        else
            this.value = "";
    }

    /**
     * Lee y parsea un argumento en formato Xml y lo devuelve parseado. El
     * INicioTag ya debió haber sido leído y avanzar hasta el tag de cierre.
     * 
     * @param parser
     *            Parser.
     * 
     * @return Argumento parseado.
     */
    static final Argument unmarshall(XmlPullParser parser) throws ParserException {

        try {
            parser.nextTag();
            // The children must appear exactly as Name, then Value, then the closing Arguments
            // tag. nextTag skips whitespace between them.
            parser.require(XmlPullParser.START_TAG, null, "Name");
            // The name is trimmed but the value is kept as read, so leading and trailing spaces in
            // Value survive.
            String name = parser.nextText().trim();

            parser.nextTag();
            parser.require(XmlPullParser.START_TAG, null, "Value");
            String value = parser.nextText();

            parser.nextTag();
            parser.require(XmlPullParser.END_TAG, null, "Arguments");

            return new Argument(name, value);
        }
        catch (Exception ex) {
            // Any failure becomes a ParserException carrying only the message, including the
            // IllegalArgumentException for a name that is empty after trimming.
            throw new ParserException(ex.getMessage());
        }
    }

    /**
     * Crea y devuelve una copia o réplica del argumento.
     */
    public Object clone() {
        // The copy has no parent until it is added to a group.
        return new Argument(this.name, this.value);
    }
}
