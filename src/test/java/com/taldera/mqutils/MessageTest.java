/*
 * Checks the XML form of Message: the exact text written for a header, an error and nested groups,
 * and a round trip through unmarshall that gives back identical text. It also covers Java
 * serialization, the skipping of unknown elements before Environment, and ParserException for
 * malformed or incomplete input.
 */
package com.taldera.mqutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StringReader;

import org.junit.Test;

/**
 * Trabajos 1 y 2: componer un mensaje, escribirlo como XML y leerlo de vuelta.
 */
public class MessageTest
{

    static Message parse(String xml) throws ParserException
    {
        return Message.unmarshall(new StringReader(xml));
    }

    @Test
    public void composesTheXmlFormat() throws Exception
    {
        Message m = new Message("usuario", "CONSULTA", "pruebas");
        m.putArgument("VISITA", "12345");
        m.putArgument("PATH.INICIAL(0).FINAL.FECHA", "hoy");
        m.setError(Message.ERR_WARNING, "aviso");

        // A dotted path is written as nested ArgumentGroups named by their steps, and the (0)
        // index leaves no trace in the text. Arguments come before groups, ERR_WARNING appears as
        // level 1, and no newline follows </Message>.
        String expected = "<?xml version=\"1.0\"?>\n<Message>\n"
                + "\t<Service>CONSULTA</Service>\n\t<Username>usuario</Username>\n\t<Environment>pruebas</Environment>\n"
                + "\t<Error level=\"1\">aviso</Error>\n"
                + "\t<Arguments>\n\t\t<Name>VISITA</Name>\n\t\t<Value>12345</Value>\n\t</Arguments>\n"
                + "\t<ArgumentGroups>\n\t\t<Name>PATH</Name>\n"
                + "\t\t<ArgumentGroups>\n\t\t\t<Name>INICIAL</Name>\n"
                + "\t\t\t<ArgumentGroups>\n\t\t\t\t<Name>FINAL</Name>\n"
                + "\t\t\t\t<Arguments>\n\t\t\t\t\t<Name>FECHA</Name>\n\t\t\t\t\t<Value>hoy</Value>\n\t\t\t\t</Arguments>\n"
                + "\t\t\t</ArgumentGroups>\n\t\t</ArgumentGroups>\n\t</ArgumentGroups>\n"
                + "</Message>";
        assertEquals(expected, m.toString());
        StringBuffer out = new StringBuffer();
        // marshall appends to the buffer the same text that toString returns.
        m.marshall(out);
        assertEquals(expected, out.toString());

        // Un mensaje con error se serializa, y un entorno nulo se escribe vacío.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // A Java serialization round trip keeps the error and gives the same XML.
        new ObjectOutputStream(bytes).writeObject(m);
        Object copy = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertEquals(expected, copy.toString());
        assertTrue(new Message("usuario", "CONSULTA", null).toString().contains("\t<Environment></Environment>\n"));
    }

    @Test
    public void roundTripsThroughXml() throws Exception
    {
        Message m = new Message("usuario", "ALTA", "produccion");
        // Markup characters in a value must come out escaped and read back unchanged.
        m.putArgument("NOMBRE", "a<b>&c");
        m.putArgument("PATH.INICIAL(0).PATH.FINAL.VISITA", "FECHA");
        // Both paths go through the same INICIAL(0) and its FINAL group, so SUBDIRECTORIO lands
        // next to VISITA.
        m.putArgument("PATH.INICIAL(0).PATH.FINAL.SUBDIRECTORIO", "UBICACION");
        ArgumentGroup first = new ArgumentGroup("Item");
        first.putArgument("ID", "1");
        ArgumentGroup second = new ArgumentGroup("Item");
        second.putArgument("ID", "2");
        // Two groups named Item are added at the root; ITEM(1) later finds the second, since names
        // match without regard to case.
        m.putAllArgumentGroups(new ArgumentGroup[] {first, second});
        m.putArgument("LISTA.TOTAL", "2");
        ArgumentGroup third = new ArgumentGroup("Item");
        third.putArgument("ID", "3");
        // The Item group goes inside LISTA, which the argument put just before created.
        m.putAllArgumentGroups(new ArgumentGroup[] {third}, "LISTA");
        ArgumentGroup nested = new ArgumentGroup("Detalle");
        nested.putArgument("X", "y");
        m.putArgumentGroup(nested, "CABECERA");
        m.setError(Message.ERR_FATAL, "falla & fin");

        String xml = m.toString();
        assertEquals(true, xml.contains("<Value>a&lt;b&gt;&amp;c</Value>"));
        Message back = parse(xml);
        // Parsing the text and writing it again must give identical XML.
        assertEquals(xml, back.toString());

        assertEquals("ALTA", back.getService());
        assertEquals("usuario", back.getUsername());
        assertEquals("produccion", back.getEnvironment());
        assertEquals(Message.ERR_FATAL, back.getError().getLevel());
        assertEquals("falla & fin", back.getError().getDescription());
        assertEquals("a<b>&c", back.getArgument("NOMBRE").getValue());
        assertEquals("UBICACION", back.getArgument("PATH.INICIAL(0).PATH.FINAL.SUBDIRECTORIO").getValue());
        assertEquals("2", back.getArgument("ITEM(1).ID").getValue());
        assertEquals("3", back.getArgument("LISTA.ITEM(0).ID").getValue());
        assertEquals("y", back.getArgument("CABECERA.DETALLE.X").getValue());
        assertEquals(2, back.getArgumentGroups("ITEM").length);
    }

    @Test
    public void skipsUnknownElementsBeforeEnvironment() throws Exception
    {
        // Extra with its children and the empty Otro are skipped; the Service text is trimmed to
        // S, while the argument value keeps its spaces.
        Message m = parse("<?xml version=\"1.0\"?><Message><Service> S </Service><Username>u</Username>"
                + "<Extra><Hijo>1</Hijo><Hijo/></Extra><Otro/>"
                + "<Environment>e</Environment><Arguments><Name>A</Name><Value> v </Value></Arguments></Message>");
        assertEquals("S", m.getService());
        assertEquals("e", m.getEnvironment());
        assertEquals(" v ", m.getArgument("A").getValue());
        // Without an Error element, getError gives null.
        assertNull(m.getError());
    }

    /**
     * The timeout makes the test fail instead of hanging if the parser waits for more input on a
     * truncated document.
     */
    @Test(timeout = 10000)
    public void malformedOrIncompleteInputGivesParserException()
    {
        String head = "<?xml version=\"1.0\"?><Message><Service>s</Service><Username>u</Username>";
        // In order: no Environment, an unknown element after it, an argument without Value, an
        // Error without level, and a non-numeric level. Then a document that never closes, no
        // Service, and empty input.
        String[] inputs = {
            head + "</Message>",
            head + "<Environment>e</Environment><Desconocido/></Message>",
            head + "<Environment>e</Environment><Arguments><Name>A</Name></Arguments></Message>",
            head + "<Environment>e</Environment><Error>sin nivel</Error></Message>",
            head + "<Environment>e</Environment><Error level=\"alto\">nivel no numérico</Error></Message>",
            head + "<Environment>e</Environment><Arguments><Name>A</Name><Value>v</Value>",
            "<?xml version=\"1.0\"?><Message><Username>u</Username></Message>",
            "",
        };
        for (int i = 0; i < inputs.length; i++)
        {
            try
            {
                parse(inputs[i]);
                fail("Se esperaba ParserException para: " + inputs[i]);
            }
            catch (ParserException expected)
            {
            }
        }
    }

}
