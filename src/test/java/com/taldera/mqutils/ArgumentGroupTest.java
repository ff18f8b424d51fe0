/*
 * Checks the argument tree of Message. Dotted paths whose steps may carry an (index) select nested
 * groups, and names match without regard to case. The tree can be walked, cloned, copied, pruned
 * and cleared. Bad paths must throw IllegalArgumentException or IndexOutOfBoundsException.
 */
package com.taldera.mqutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.junit.Test;

/**
 * Trabajo 3: recorrer y editar el árbol de argumentos.
 */
public class ArgumentGroupTest
{

    /**
     * Builds a root with the argument VISITA and two DATOS groups. A step without an index
     * addresses DATOS(0), and naming index 1 while only index 0 exists appends a second group,
     * which then gets NOMBRE and the nested DIR.CALLE.
     */
    private static Message sample()
    {
        Message m = new Message("usuario", "SERVICIO", "entorno");
        m.putArgument("visita", "1");
        m.putArgument("DATOS.NOMBRE", "ana");
        m.putArgument("DATOS(1).NOMBRE", "luis");
        m.putArgument("DATOS(1).DIR.CALLE", "mayor");
        return m;
    }

    private static List<Object> items(Message m)
    {
        List<Object> items = new ArrayList<Object>();
        for (Iterator it = m.iterator(); it.hasNext();) items.add(it.next());
        return items;
    }

    @Test
    public void navigatesAndEditsTheTree() throws Exception
    {
        Message m = sample();
        assertEquals("1", m.getArgument("VISITA").getValue());
        assertEquals("mayor", m.getArgument("DATOS(1).DIR.CALLE").getValue());
        assertEquals(2, m.getArgumentGroups("DATOS").length);
        assertEquals("luis", m.getArgumentGroups("DATOS")[1].getArgument("NOMBRE").getValue());
        assertEquals(1, m.getArgumentGroups("DATOS(1).DIR").length);
        assertEquals(0, m.getArgumentGroups("NADA").length);
        assertTrue(m.containsArgument("visita"));
        assertTrue(m.containsArgument("DATOS(1).DIR.CALLE"));
        // No index means index 0, and DATOS(0) has no DIR, so the path is absent; containsArgument
        // reports false where getArgument throws for a missing group.
        assertFalse(m.containsArgument("DATOS.DIR.CALLE"));
        assertFalse(m.containsArgument("DATOS(2).NOMBRE"));
        assertFalse(m.containsArgumentGroup("DATOS(2).DIR"));
        assertTrue(m.containsArgumentGroup("DATOS(1)"));
        assertFalse(m.containsArgumentGroup("DATOS(2)"));
        assertTrue(m.containsArgumentGroup("DATOS(1).DIR"));
        // size counts names, not instances: VISITA plus the single name DATOS gives 2.
        assertEquals(2, m.getRootArgumentGroup().size());

        List<Object> items = items(m);
        // The iterator yields each group instance separately: VISITA, DATOS(0) and DATOS(1) in
        // insertion order, 3 items.
        assertEquals(3, items.size());
        assertSame(m.getArgument("VISITA"), items.get(0));
        assertSame(m.getArgumentGroups("DATOS")[1], items.get(2));

        // The clone is deep: changing a value inside it leaves the original's nested argument
        // untouched.
        ArgumentGroup copy = (ArgumentGroup) m.getRootArgumentGroup().clone();
        copy.getArgument("DATOS(1).DIR.CALLE").setValue("otra");
        assertEquals("mayor", m.getArgument("DATOS(1).DIR.CALLE").getValue());
        ArgumentGroup target = new ArgumentGroup("DESTINO");
        target.putArgument("PROPIO", "x");
        // copyTo adds the source's contents next to the target's own PROPIO and makes the target
        // the parent of each copied argument and group.
        m.getRootArgumentGroup().copyTo(target);
        assertEquals("x", target.getArgument("PROPIO").getValue());
        assertSame(target, target.getArgument("VISITA").getParent());
        assertSame(target, target.getArgumentGroups("DATOS")[0].getParent());

        Argument removed = m.removeArgument("DATOS(1).DIR.CALLE");
        assertEquals("mayor", removed.getValue());
        assertNull(removed.getParent());
        assertNull(m.getArgument("DATOS(1).DIR.CALLE"));
        assertTrue(m.getRootArgumentGroup().removeArgument(m.getArgument("VISITA")));
        assertFalse(m.containsArgument("VISITA"));
        // Removing DATOS(0) shifts the remaining group down, so luis is then found at index 0.
        ArgumentGroup first = m.removeArgumentGroup("DATOS(0)");
        assertEquals("ana", first.getArgument("NOMBRE").getValue());
        assertNull(first.getParent());
        assertEquals("luis", m.getArgument("DATOS(0).NOMBRE").getValue());

        // The copy constructor keeps service and username but starts with an empty tree, as a
        // reply would.
        Message reply = new Message(m);
        assertEquals("SERVICIO", reply.getService());
        assertEquals("usuario", reply.getUsername());
        assertEquals(0, reply.getRootArgumentGroup().size());
        m.clear();
        assertEquals(0, m.getRootArgumentGroup().size());
        assertFalse(m.iterator().hasNext());
        Argument nuevo = m.getRootArgumentGroup().putArgument("NUEVO", "n");
        assertSame(m.getArgument("NUEVO"), nuevo);
    }

    @Test
    public void rejectsBadPaths()
    {
        Message m = sample();
        // Each call should throw: an index on a plain argument, a missing intermediate group, a
        // non-numeric index, and index 3 when the next free DATOS index is 2. So should index 1
        // for a name with no group yet, removal through a missing group, and an unclosed
        // parenthesis.
        Runnable[] calls = {
            () -> m.getArgument("VISITA(0)"),
            () -> m.getArgument("NADA.X"),
            () -> m.getArgument("DATOS(x).NOMBRE"),
            () -> m.putArgument("DATOS(3).NOMBRE", "salto"),
            () -> m.putArgument("NUEVO(1).NOMBRE", "sin grupo"),
            () -> m.removeArgument("NADA.X"),
            () -> m.getArgument("DATOS(1.NOMBRE"),
        };
        for (int i = 0; i < calls.length; i++)
        {
            try
            {
                calls[i].run();
                // fail throws AssertionError, which the catch below does not take, so a call that
                // returns normally fails the test with its index.
                fail("Se esperaba una excepción en la llamada " + i);
            }
            catch (IllegalArgumentException | IndexOutOfBoundsException expected)
            {
            }
        }
    }

    @Test
    public void removesWholeGroupsByNameOrInstance()
    {
        // Por nombre sin índice: se quitan todos los grupos de ese nombre y se devuelve el primero.
        Message m = sample();
        ArgumentGroup[] datos = m.getArgumentGroups("DATOS");
        // Without an index every DATOS group is removed; the first is returned, and both end up
        // with no parent.
        ArgumentGroup removed = m.removeArgumentGroup("DATOS");
        assertSame(datos[0], removed);
        assertNull(removed.getParent());
        assertNull(datos[1].getParent());
        assertFalse(m.containsArgumentGroup("DATOS"));
        assertEquals(1, m.getRootArgumentGroup().size());
        // Once no group of that name remains, the call gives null instead of throwing.
        assertNull(m.removeArgumentGroup("DATOS"));

        // Por instancia: al quitar el último grupo de un nombre desaparece el nombre.
        m = sample();
        datos = m.getArgumentGroups("DATOS");
        ArgumentGroup root = m.getRootArgumentGroup();
        assertTrue(root.removeArgumentGroup(datos[0]));
        assertTrue(root.removeArgumentGroup(datos[1]));
        // A group already removed is no longer a child, so removing it again gives false.
        assertFalse(root.removeArgumentGroup(datos[1]));
        assertNull(datos[1].getParent());
        // After the last DATOS instance is gone, the name itself disappears, leaving only VISITA
        // in both size and iteration.
        assertEquals(1, root.size());
        assertEquals(1, items(m).size());
        assertFalse(m.containsArgumentGroup("DATOS"));
    }

}
