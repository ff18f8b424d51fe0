package com.taldera.mqutils;

import com.taldera.mqutils.endorsed.LinkedHashMap;
import com.taldera.mqutils.endorsed.Map;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 *  Contiene un grupo de argumentos que viajan en un mensaje.
 *
 *  @see Message
 *
 *  <pre>
 *      &lt;ArgumentGroups&gt;
 *          &lt;Name&gt;NOMBRE&lt;/Name&gt;
 *          &lt;Arguments&gt; ... &lt;/Arguments&gt;
 *          &lt;Arguments&gt; ... &lt;/Arguments&gt;
 *          &lt;ArgumentGroups&gt; ... &lt;/ArgumentGroups&gt;
 *      &lt;/ArgumentGroups&gt;
 *  </pre>
 *
 */
public class ArgumentGroup implements Cloneable, Serializable {
    
    /** Contiene los argumentos y grupos de argumentos del grupo de argumentos  */
    private LinkedHashMap          innerMap;

    /** Nombre del grupo de argumentos */
    private String                name;
    
    /** Padre del grupo de argumentos */
    ArgumentGroup                 parent;

    /** Crea un grupo de argumentos utilizado principalmente para
     *  parsear un mensaje.
     */
    ArgumentGroup() {
        // The name stays null until setName is called; unmarshall relies on this for groups read
        // from XML.
        this.name           = null;
        this.innerMap = new LinkedHashMap();
    }
    
    /** Crea un grupo de argumentos
     *
     *  @param name   Nombre del grupo de argumentos
     *
     *  @throws IllegalArgumentException El nombre del grupo no puede ser nulo o vacío
     *
     */
    public ArgumentGroup(String name) {
        if(name == null || name.length() == 0)
            throw new IllegalArgumentException("El nombre de un grupo de argumentos no puede ser nulo o cadena vacía");

        this.name           = name;
        this.innerMap = new LinkedHashMap();
    }
    
    /**
     * Used for intermediate groups created by putArgument and putArgumentGroup, which get their
     * parent at once.
     */
    private ArgumentGroup(String name, ArgumentGroup parent) {
        this(name);
        setParent(parent);
    }


    void setParent(ArgumentGroup parent) {
        // Only direct self-parenting is rejected; longer cycles are not checked.
        if(this == parent) throw new IllegalArgumentException("Se intentó establecer al ArgumentGroup como padre de sí mismo");
        this.parent = parent;        
    }
    
    /** Obtiene el ArgumentGroup padre de éste.
     *  @return  El objeto ArgumentGroup padre de este.
     *  @return null indica que éste es el grupo de argumentos principal.
     */
    public ArgumentGroup getParent() {
        return parent;
    }

    /**
     *  Especifica si el grupo de argumentos contiene un argumento
     *  con el path predeterminado.
     * 
     *  <pre>
     *      ag.containsArgument("PATH.INICIAL(3).PATH.FINAL")
     *      
     *      ag.containsArgument("VISITA")
     *  </pre>
     *
     *  @param path Path de Java
     *
     *  @throws IllegalArgumentException El path de Java no puede ser nulo
     *  @throws NumberFormatException Formato de índice incorrecto
     *  @throws IllegalArgumentException El último elemento de la ruta no puede tener índice
     *
     *  @return <code>true</code> si el grupo de argumentos contiene el path de java, de lo contrario <code>false</code>
     */
    public boolean containsArgument(String path)
        throws NumberFormatException, IllegalArgumentException {
        if(path == null)
            throw new IllegalArgumentException("La ruta no puede ser nula");        

        int idx;        
        String splitPath[] = splitPath(path, false);
                
        // The final segment names an argument, which has no index. With groupPath false a plain
        // "VISITA" gets a null index, so a non-null one here comes only from explicit parentheses.
        if(splitPath[2] == null && splitPath[1] != null)
            throw new IllegalArgumentException("El último elemento de la ruta no puede tener índice: " + splitPath[0] + "(" + splitPath[1] + ')' );

        if(splitPath[2] != null) {
            ArrayList base;
            // Groups share the map with arguments, stored under '<' + NAME + '>' with an ArrayList
            // of all groups of that name. The angle brackets keep a group's key apart from an
            // argument of the same name.
            if((base = (ArrayList)innerMap.get('<' + splitPath[0] + '>')) == null) return false;
            try {
                idx = Integer.parseInt(splitPath[1]);
                return base.size() > idx && ((ArgumentGroup)base.get(idx)).containsArgument(splitPath[2]);
            } catch(NumberFormatException nfe) {
                throw new NumberFormatException("Formato de índice incorrecto: " + splitPath[0] + "(" + splitPath[1] + ')'); 
            }    
        }

        return innerMap.containsKey(splitPath[0]);
    }

    /**
     *  Especifica si el grupo de argumentos contiene otro grupo de argumentos
     *  con el path predeterminado.
     * 
     *  @param path Path de Java
     *
     *  @throws IllegalArgumentException El path de Java no puede ser nulo
     *  @throws NumberFormatException Formato de índice incorrecto
     *
     *  @return <code>true</code> si el grupo de argumentos contiene el path de java, de lo contrario <code>false</code>
     */
    public boolean containsArgumentGroup(String path)
        throws NumberFormatException, IllegalArgumentException {
        if(path == null)
            throw new IllegalArgumentException("La ruta no puede ser nula");        

        int idx;        
    
        String splitPath[] = splitPath(path, true);
        try {
            idx = Integer.parseInt(splitPath[1]);
            
            ArrayList base;            
            if((base = (ArrayList)innerMap.get('<' + splitPath[0] + '>')) == null) return false; 
            
            if(splitPath[2] != null && base.size() > idx)
                return ((ArgumentGroup)base.get(idx)).containsArgumentGroup(splitPath[2]);                    
            else
                return base.size() > idx;            
        } catch(NumberFormatException nfe) {
            throw new NumberFormatException("Formato de índice incorrecto: " + splitPath[0] + "(" + splitPath[1] + ')'); 
        }    
    }
    
    public String toString() {
        StringBuffer buffer = new StringBuffer(0);

        try {            
            buffer.append("<ArgumentGroups>\n\t<Name>");
            buffer.append(name);
            buffer.append("</Name>\n");
            marshall(buffer, 1);
            buffer.append("</ArgumentGroups>");
            return buffer.toString();
        } catch(IOException ex) {
            // marshall declares IOException although it only appends to a StringBuffer; this
            // fallback keeps toString from throwing.
            return super.toString();
        }           
    }
    
    /**
     *  Copia el contenido del ArgumentGroup actual a otro especificado
     *      
     *  @param target Donde se copia el contenido         
     */
    public void copyTo(ArgumentGroup target) {
        LinkedHashMap tgtMap = target.innerMap;        
        

        // Entries whose key already exists in target are replaced; other entries of target stay.
        // Arguments and the groups in each list are cloned and re-parented to target. Each list is
        // rebuilt, so source and target never share a group list.
        for(Iterator iter = innerMap.entrySet().iterator(); iter.hasNext();) {
            Map.Entry entry = (Map.Entry)iter.next();            
            Object arg = entry.getValue();

            if(arg instanceof Argument) {
                arg = ((Argument)arg).clone();
                ((Argument)arg).setParent(target);
            } else if(arg instanceof ArrayList) {
                ArrayList lst = (ArrayList)arg;
                ArrayList nlst = new ArrayList(lst.size());
                for(int i=0;i<lst.size();i++) {
                    ArgumentGroup childClone = (ArgumentGroup)((ArgumentGroup)lst.get(i)).clone();
                    childClone.setParent(target);
                    nlst.add(childClone);
                }
                arg = nlst;
            }
            tgtMap.put(entry.getKey(), arg);
        }        
    }
            
    /**
     *  Realiza una copia del ArgumentGroup (deep copy)
     *  
     *  @return Copia del actual ArgumentGroup
     */
    public final Object clone() {
        // The public constructor rejects a null or empty name. A group made by the no-argument
        // constructor therefore cannot be cloned until setName gives it one.
        ArgumentGroup newArg = new ArgumentGroup(name);
        copyTo(newArg);
        return newArg;
    }

    /** Obtiene los grupos de argumentos contenidos en el actual grupo de 
     *  argumentos utilizando un JavaPath.
     *
     *  <pre>
     *      ag.getArgumentGroups("PATH.INICIAL(3).PATH.FINAL")
     *
     *      ag.getArgumentGroups("VISITA")
     *  </pre>
     *
     *  @param path JavaPath de los grupos de argumentos
     *
     *  @throws NumberFormatException Formato de índice inválido.
     *  @throws ArrayIndexOutOfBounds Índice inválido para el grupo de argumentos
     *  @throws IllegalArgumentException El último elemento de la ruta no puede tener índice
     *  @throws IllegalArgumentException La ruta no puede ser nula
     *
     *  @return Arreglo de grupos de argumentos (el nombre debe coincidir)
     */    
    public ArgumentGroup[] getArgumentGroups(String path)
        throws NumberFormatException, ArrayIndexOutOfBoundsException,
               IllegalArgumentException {

        if(path == null)
            throw new IllegalArgumentException("La ruta no puede ser nula");

        int idx;
        String splitPath[] = splitPath(path, false);

        if(splitPath[2] == null && splitPath[1] != null)
            throw new IllegalArgumentException("El último elemento de la ruta no puede tener índice: " + splitPath[0] + "(" + splitPath[1] + ')' );
        
        ArrayList base;
        // A missing group name yields an empty array rather than null.
        if((base = (ArrayList)innerMap.get('<' + splitPath[0] + '>')) == null)
            return new ArgumentGroup[0];     

        if(splitPath[2] != null) {
            try {
                idx = Integer.parseInt(splitPath[1]);
                return ((ArgumentGroup)base.get(idx)).getArgumentGroups(splitPath[2]);
            } catch(NumberFormatException nfe) {
                throw new NumberFormatException("Formato de índice incorrecto: " + splitPath[0] + "(" + splitPath[1] + ')'); 
            }            
        }

        ArgumentGroup[] group = new ArgumentGroup[base.size()];
        // toArray returns Object[], so arraycopy moves the elements into a typed array; the lists
        // hold only ArgumentGroup instances.
        System.arraycopy(base.toArray(), 0, group, 0, base.size());
        
        return group;
    }

    /**
     *  Obtiene un argumento especificado por el path predeterminado.
     *
     *  <pre>
     *      ag.getArgument("PATH.INICIAL(3).PATH.FINAL.ARGUMENTO")
     *
     *      ag.getArgument("VISITA")
     *  </pre>
     *
     *  @param path Path de Java
     *
     *  @throws NumberFormatException Formato de índice incorrecto
     *
     *  @return Argumento si es encontrado, de lo contrario <code>null</code>
     */    
    public Argument getArgument(String path )
        throws NumberFormatException, ArrayIndexOutOfBoundsException,
               IllegalArgumentException {

        if(path == null)
            throw new IllegalArgumentException("La ruta no puede ser nula");

        int idx;
        String splitPath[] = splitPath(path, false);
        
        if(splitPath[2] == null && splitPath[1] != null)
            throw new IllegalArgumentException("El último elemento de la ruta no puede tener índice: " + splitPath[0] + "(" + splitPath[1] + ')' );

        if(splitPath[2] != null) {
            ArrayList base = (ArrayList)innerMap.get('<' + splitPath[0] + '>');
            // A missing intermediate group throws, while a missing final argument below returns
            // null.
            if(base == null)
                throw new IllegalArgumentException("El grupo de argumentos " + splitPath[0] + " no existe");

            try {
                idx = Integer.parseInt(splitPath[1]);
                    return ((ArgumentGroup)base.get(idx)).getArgument(splitPath[2]);                
            } catch(NumberFormatException nfe) {
                throw new NumberFormatException("Formato de índice incorrecto: " + splitPath[0] + "(" + splitPath[1] + ')'); 
            } 
            
        }

        return (Argument)innerMap.get(splitPath[0]);
    }

    /** Obtiene el nombre del grupo de argumentos.
     *
     *  @return Nombre del grupo de argumentos
     */
    public String getName() {
        return name;
    }        

    /**
     *  Elimina todos los argumentos y grupo de argumentos.
     */
    public void clear() {
        innerMap.clear();
    }

    void marshall(StringBuffer out, int depth)
    throws IOException {
        for(Iterator it = innerMap.values().iterator(); it.hasNext();) {
            Object ob = it.next();
            // Only Argument and ArrayList values are put into innerMap by this class, so any other
            // value ends marshalling with an Error.
            if(ob instanceof Argument)
                ((Argument)ob).marshall(out, depth);
            else if(ob instanceof ArrayList) {
                ArrayList lst = (ArrayList)ob;
                for(int i=0;i<lst.size();i++) {
                    ArgumentGroup argGrp = (ArgumentGroup)lst.get(i);
                    // Each group of the list is written as its own ArgumentGroups element, name
                    // first and contents one level deeper.
                    Message.addIndent(out, depth);
                    out.append("<ArgumentGroups>\n");
                    
                    Message.addIndent(out, depth+1);
                    out.append("<Name>");
                    Message.escape(argGrp.getName(), out);
                    out.append("</Name>\n");
                    argGrp.marshall(out, depth + 1);
    
                    Message.addIndent(out, depth);
                    out.append("</ArgumentGroups>\n");                    
                }
            } else throw new Error("El mapa de argumentos contiene un objeto de tipo inválido: " + ob);
        }
    }

    /**
     *  Agrega un argumento en el grupo de argumentos. Si se agrega un path de
     *  Java en el nombre el valor es agregado de acuerdo al path. Imaginemos
     *  que se agrega el siguiente argumento al mensaje.
     *
     *  <pre>
     *      // Caso 1
     *      m.putArgument("VISITA", "12345");
     *      //
     *      //  Esto se inserta:
     *      //  Argument ("VISITA", "12345")
     *      //
     *
     *
     *      // Caso 2:
     *      //
     *      // El argumento especificado por el path ...
     *      m.putArgument("PATH.INICIAL(0).PATH.FINAL.VISITA", "FECHA");
     *      //
     *      // ... forma la siguiente estructura en el mensaje:
     *      //  <ArgumentGroups>
     *      //      <Name>PATH</Name>
     *      //      <ArgumentGroups>
     *      //          <Name>INICIAL</Name>
     *      //          <ArgumentGroups>
     *      //              <Name>PATH</Name>
     *      //              <ArgumentGroups>
     *      //                  <Name>FINAL</Name>
     *      //                  <Argument name='VISITA'>
     *      //                      <Value>FECHA</Value>
     *      //                  </Argument>
     *      //              </ArgumentGroups>
     *      //          </ArgumentGroups>
     *      //      </ArgumentGroups>
     *      //  </ArgumentGroups>
     *
     *
     *      // Caso 3:
     *      //
     *      // El mismo path preestablecido es usado para agregar este argumento ...
     *      m.putArgument("PATH.INICIAL(0).PATH.FINAL.SUBDIRECTORIO", "UBICACION");
     *      //
     *      // ... modificando la estructura de la siguiente manera:
     *      //  <ArgumentGroups>
     *      //      <Name>PATH</Name>
     *      //      <ArgumentGroups>
     *      //          <Name>INICIAL</Name>
     *      //          <ArgumentGroups>
     *      //              <Name>PATH</Name>
     *      //              <ArgumentGroups>
     *      //                  <Name>FINAL</Name>
     *      //                  <Argument Name='VISITA'>
     *      //                      <Value>FECHA</Value>
     *      //                  </Argument>
     *      //                  <Argument Name='SUBDIRECTORIO'>
     *      //                      <Value>UBICACION</Value>
     *      //                  </Argument>
     *      //              </ArgumentGroups>
     *      //          </ArgumentGroups>
     *      //      </ArgumentGroups>
     *      //  </ArgumentGroups>
     *  </pre>
     *
     *  Si se necesita agregar un argumento en con un path de Java ambiguo, se
     *  recomienda agregar el Argument directamente usando
     *  <code>m.putArgument(new Argument(...))</code> o suministrar el path de
     *  Java en el parámetro de <code>putArgument("...", path)</code>
     * 
     *  @param name Nombre del argumento (también puede ser un path de Java)
     *  @param value Valor del argumento
     *  @return El objeto Argument       
     */
    public Argument putArgument(String name, String value) {
        return putArgument(name, value, null);
    }

    /**
     *  Agrega un argumento en el grupo de argumentos actual.
     *
     *  @param argument Argumento
     *  @return El objeto Argument
     */
    public Argument putArgument(Argument argument) {
        return putArgument(argument, null);
    }

    /**
     *  Agrega un argumento en el grupo de argumentos actual con
     *  el path especificado.
     *
     *  @param path Si es <code>null</code> será insertado como un miembro del grupo de
     *      de argumentos, de lo contrario, el path será usado para insertar el argumento.
     *  @param name Nombre del nuevo argumento (también puede ser un path de Java,
     *      que se agrega al final del path)
     *  @param value Valor del nuevo argumento
     *  @return El objeto Argument
     */
    public Argument putArgument(String name, String value, String path) {
        // Only the last dot separates the argument name; everything before it is appended to path.
        // For example, putArgument("A.B(1).C", v, "X(2)") stores C under the path "X(2).A.B(1)".
        int pathSep = name.lastIndexOf('.');
        String _path, _name;

        if(pathSep > -1) {
            _path = path == null ? name.substring(0, pathSep) : path + '.' + name.substring(0, pathSep);
            _name = name.substring(pathSep + 1);
        } else {
            _path = path;
            _name = name;
        }
        return putArgument(new Argument(_name, value), _path);
    }

    /**
     *  Agrega un Argumento al grupo actual de argumentos especificado
     *  por el path de Java.
     *
     *  <pre>
     *      // Caso 1
     *      m.putArgument(new Argument("VISITA", "12345"), null);
     *      //
     *      // El argumento {VISITA,12345} es insertado como miembro de este mensaje
     *      //
     *  </pre>
     *
     *  @param path Si es <code>null</code> será insertado como un miembro del grupo de
     *      de argumentos, de lo contrario, el path será usado para insertar el argumento.
     *  @param argument Argumento a insertar
     *
     *  @throws ArrayIndexOutOfBounds El índice del grupo de argumentos es negativo o
     *                                no es el siguiente (consecutivo) a los existentes.
     *  @throws IllegalArgumentException El grupo de argumentos no existe
     *  @throws NumberFormatException El grupo de argumentos tiene un índice con formato
     *               incorrecto

     *  @return  El objeto Argument
     */
    public Argument putArgument(Argument argument, String path) {
        if(argument == null)
            throw new NullPointerException("El parámetro Argument no puede ser nulo");
        if(path == null) {
            argument.setParent(this);
            // Arguments are keyed by upper-cased name, so "visita" and "VISITA" replace each
            // other. The argument passed in is returned.
            innerMap.put(argument.getName().toUpperCase(), argument);
            return argument;
        }

        int index;
        String splitPath[] = splitPath(path, true);

        try {
            index = Integer.parseInt(splitPath[1]);

            if(index < 0)
                throw new ArrayIndexOutOfBoundsException("Índice para el grupo de argumentos " + splitPath[0] + " inválido" );

            ArrayList base = (ArrayList)innerMap.get('<' + splitPath[0] + '>');

            // Group indexes stay consecutive. Index 0 creates the list, an index equal to the list
            // size appends a new group, a smaller one reuses the existing group, and a larger one
            // throws. With A(0) and A(1), "A(2).X" adds a third group and "A(3).X" fails.
            if(base == null && index > 0)
                throw new IllegalArgumentException("El grupo de argumentos "+splitPath[0]+" no existe");
            else if(base == null && index == 0) {
                base = new ArrayList();
                innerMap.put('<' + splitPath[0] + '>', base);
                base.add(new ArgumentGroup(splitPath[0], this));
            } else if(index == base.size())
                base.add(new ArgumentGroup(splitPath[0], this));
            else if(index > base.size())
                throw new ArrayIndexOutOfBoundsException("Índice para el grupo de argumentos " + splitPath[0] + " inválido" );

            return ((ArgumentGroup)base.get(index)).putArgument(argument, splitPath[2]);

        } catch(NumberFormatException nfe) {
            throw new NumberFormatException("Formato de índice incorrecto: " + splitPath[0] + "(" + splitPath[1] + ')');
        }
    }

    /**
     *  Crea un nuevo grupo de argumentos y lo inserta en el mensaje.
     *
     *  @param name Nombre del nuevo grupo de argumentos
     */
    public void putArgumentGroup(String name) {
        putArgumentGroup(new ArgumentGroup(name));
    }

    /**
     *  Agrega un nuevo grupo de argumentos en el actual grupo de argumentos.
     *
     *  @param argument El nuevo grupo de argumentos
     */
    public void putArgumentGroup(ArgumentGroup argument) {
        putArgumentGroup(argument, null);
    }

    /**
     *  Agrega un nuevo grupo de argumentos en la ruta específicada.
     *
     *  @param path La ruta donde se insertará el nuevo grupo de
     *      de argumentos. El Path no puede contener el nombre
     *      del grupo de argumentos.
     *  @param argument El nuevo grupo de argumentos
     */
    public void putArgumentGroup(ArgumentGroup argument, String path) {
        // A group already attached here is left untouched, even when a path is given. A group
        // attached elsewhere is moved: its old parent gets a deep copy appended at the end of its
        // list, loses the original, and the original is then attached here.
        if(argument.getParent() != null) {
            if(argument.getParent().equals(this))
                return;
            else {
                ArgumentGroup oldParent = argument.getParent();
                ArgumentGroup clone = (ArgumentGroup)argument.clone();
                oldParent.removeArgumentGroup(argument);
                oldParent.putArgumentGroup(clone);
            }
        }
    
        if(argument == null)
            throw new NullPointerException("El argumento no puede ser nulo");

        ArrayList list;
        if(path == null) {

                if((list = (ArrayList)innerMap.get('<' + argument.getName().toUpperCase() + '>')) == null) {
                    list = new ArrayList();
                    innerMap.put('<' + argument.getName().toUpperCase() + '>', list);
                }

                argument.setParent(this);
                list.add(argument);
        } else {
            String splitPath[] = splitPath(path, true);

            int index;
            try {
                index = Integer.parseInt(splitPath[1]);
            } catch (NumberFormatException nfe) {
                throw new NumberFormatException("Formato de índice incorrecto: " + splitPath[0] + "(" + splitPath[1] + ')');
            }            

            ArrayList base = (ArrayList)innerMap.get('<' + splitPath[0] + '>');

            // Every path segment appends a fresh intermediate group. The index must equal the
            // current number of groups under that name (0 when there are none), so an existing
            // intermediate group is never reached this way. With two groups "A", only "A(2)" is
            // accepted.
            if(base == null && index == 0) {
                base = new ArrayList();
                innerMap.put('<' + splitPath[0] + '>', base);
                base.add(new ArgumentGroup(splitPath[0], this));
            } else if(base == null || index != base.size()) {
                if(base == null)
                    throw new IllegalArgumentException("El grupo de argumentos "+splitPath[0]+" no existe");
                else
                    throw new ArrayIndexOutOfBoundsException("Índice dentro del grupo de argumentos " + splitPath[0] + " inválido" );

            } else
                base.add(new ArgumentGroup(splitPath[0], this));

            ((ArgumentGroup)base.get(index)).putArgumentGroup(argument, splitPath[2]);
        }
    }

    /**
     * Inserta todos los grupos de argumentos suministrados en los datos existentes.
     *
     *  @param source Grupo de argumentos de orígen
     */
    public void putAllArgumentGroups(ArgumentGroup[] source) {
        putAllArgumentGroups(source, null);
    }

    public void putAllArgumentGroups(ArgumentGroup[] source, String path) {
        // An empty source returns before any name or path is checked.
        if(source.length == 0) return;
        
        if(path == null) {
            String argName = source[0].getName().toUpperCase();

            // All groups must share the first one's name, compared ignoring case, because they are
            // stored under a single key.
            for(int i=0;i<source.length;i++)
                if(!source[i].getName().equalsIgnoreCase(argName))
                    throw new IllegalArgumentException("¡Los nombres de los arreglos no son iguales!");
                
            ArrayList list = (ArrayList)innerMap.get('<' + argName + '>');
            
            if(list == null)
                list = new ArrayList(source.length);
            else {
                // The merged list is a new ArrayList that replaces the stored one, so a reference
                // held to the old list does not see the groups added here.
                ArrayList temp = new ArrayList(list.size() + source.length);
                temp.addAll(list);
                list = temp;
            }
            for(int i=0;i<source.length;i++) {
                // Groups are appended without being detached from a previous parent.
                source[i].setParent(this);
                list.add(source[i]);
            }
            
            innerMap.put('<' + source[0].getName().toUpperCase() + '>', list);
        } else {
            String splitPath[] = splitPath(path, true);
            int    index;
            
            try {
                index = Integer.parseInt(splitPath[1]);
            } catch (NumberFormatException nfe) {
                throw new NumberFormatException("Formato de índice incorrecto: " + splitPath[0] + "(" + splitPath[1] + ')');
            }
            
            ArrayList base = (ArrayList)innerMap.get('<' + splitPath[0] + '>');
            
            // The intermediate group must already exist; unlike putArgument, no group is created
            // on the way.
            if(base == null)
                throw new IllegalArgumentException("El grupo de argumentos " + splitPath[0] + " no existe");
                
            ((ArgumentGroup)base.get(index)).putAllArgumentGroups(source, splitPath[2]);
        }
    }
    
    /**
     *  Remueve el grupo de argumentos cuyo nombre es el especificado por el path
     *  
     *  <pre>
     *      ag.removeArgumentGroup("TEST(3).SUBG")
     *
     *      ag.removeArgumentGroup("TEST")
     *  </pre>
     *
     *  @param  path Ruta del grupo de argumentos con índice          
     *  @return El ArgumentGroup que ha sido removido, si no fue encontrado regresa <code>null</code>         
     *
     *
     *  @throws IllegalArgumentException El path no puede ser nulo
     *  @throws ArrayIndexOutOfBoundsException Índice para el grupo de argumentos inválido
     *  @throws NumberFormatException El Formato de índice es inválido
     */
    public ArgumentGroup removeArgumentGroup(String path)
    throws IllegalArgumentException, ArrayIndexOutOfBoundsException {
        if(path == null)
            throw new IllegalArgumentException("La ruta no puede ser nula");

        int idx;        
        String splitPath[] = splitPath(path, false);
        ArgumentGroup removed = null;
        
        ArrayList base;
        if((base = (ArrayList)innerMap.get('<' + splitPath[0] + '>')) == null) return null;     

        // A nested path without parentheses still gets index 0, so "TEST.SUBG" acts on TEST(0).
        // Only a bare name skips this branch.
        if(splitPath[1] != null) {
            try {
                idx = Integer.parseInt(splitPath[1]);
            } catch(NumberFormatException nfe) {
                throw new NumberFormatException("Formato de índice incorrecto: " + splitPath[0] + "(" + splitPath[1] + ')'); 
            }

            if(splitPath[2] != null)
                return ((ArgumentGroup)base.get(idx)).removeArgumentGroup( splitPath[2] );
            else {
                removed = (ArgumentGroup)base.remove(idx);
                // The key is dropped when its last group goes, so the name no longer counts in
                // containsArgumentGroup, size or marshall.
                if(base.size() == 0) innerMap.remove('<' + splitPath[0] + '>');
                removed.setParent(null);
                return removed;
            }
        }

        // A bare name removes every group of that name; the first one is returned.
        innerMap.remove('<' + splitPath[0] + '>');
        for(int i=0;i<base.size();i++)
            ((ArgumentGroup)base.get(i)).setParent(null);
        return (ArgumentGroup)base.get(0);
    }
    
    /**
     *  Remueve el grupo de argumentos especificado.
     * 
     *  @param  group Grupo de argumentos a eliminar
     *
     *  @throws NullPointerException El argument group no puede ser nulo o vacío
	 *
	 *  @return <code>true</code> si el grupo de argumentos se ha eliminado
     */
    public boolean removeArgumentGroup(ArgumentGroup group) {
        if(group == null)
            throw new NullPointerException("El argument group no puede ser nulo o vacío");

        ArrayList base;

        String name = group.getName().toUpperCase();
        if((base = (ArrayList)innerMap.get('<' + name + '>')) == null) return false;

        // Matching uses equals, which ArgumentGroup does not override, so only the same instance
        // is removed. The key is dropped when its last group goes.
        if(base.remove(group)) {
            if(base.size() == 0) innerMap.remove('<' + name + '>');
            group.setParent(null);
            return true;
        }

        return false;
    }

    /**
     *  Elimina el argumento cuyo nombre es el especificado por el path
     *
     *  <pre>
     *       ag.removeArgument("ESTADO(3).ESTADO_PAIS.BRAVO")
     *
     *       ag.removeArgument("VIAJERO")
     *  </pre>
     *
     *  @param  path Ruta del argumento con índices
     *
     *  @throws IllegalArgumentException El path no puede ser nulo
     *  @throws IllegalArgumentException El último elemento de la ruta no puede tener índice
     *  @throws IllegalArgumentException El argumento no existe
     *
     *  @throws NumberFormatException Formato de índice incorrecto
     *  @throws ArrayIndexOutOfBounds Índice para el grupo de argumentos inválido.
     *
     *  @return El objeto Argument a ser removido, <code>null</code> si no se encontró el path de Java ingresado.
     */
    public Argument removeArgument(String path)
        throws NumberFormatException, ArrayIndexOutOfBoundsException,
               IllegalArgumentException {

        if(path == null)
            throw new IllegalArgumentException("La ruta no puede ser nula");

        int idx;        
        String splitPath[] = splitPath(path, false);
        
        if(splitPath[2] == null && splitPath[1] != null)
            throw new IllegalArgumentException("El último elemento de la ruta no puede tener índice: " + splitPath[0] + "(" + splitPath[1] + ')' );

        if(splitPath[2] != null) {
            ArrayList base = (ArrayList)innerMap.get('<' + splitPath[0] + '>');
            // A missing intermediate group throws, while a missing final argument below returns
            // null.
            if(base == null)
                throw new IllegalArgumentException("El argumento " + splitPath[0] + " no existe");

            try {
                idx = Integer.parseInt(splitPath[1]);
                return ((ArgumentGroup)base.get(idx)).removeArgument(splitPath[2]);                    
            } catch(NumberFormatException nfe) {
                throw new NumberFormatException("Formato de índice incorrecto: " + splitPath[0] + "(" + splitPath[1] + ')'); 
            }             
        }

        Argument ret = (Argument)innerMap.remove(splitPath[0]);
        if(ret != null) ret.setParent(null);
        return ret;
    }


    /**
     *  Remueve el argumento especificado.
     *
     *  @param  arg     Argumento a eliminar
     * 
     *  @throws NullPointerException El argumento no puede ser nulo
     *  
     *  @return <code>true</code> si se ha eliminado el argumento, de lo contrario retorna <code>false</code>
     */
    public boolean removeArgument(Argument arg) {
        if(arg == null)
            throw new NullPointerException("El argument group no puede ser nulo o vacío");

        String name = arg.getName().toUpperCase();
        // Removal is by upper-cased name: whatever argument is stored under that name is removed,
        // and arg is then detached.
        if(innerMap.remove(name) == null) return false;
        arg.setParent(null);
        return true;
    }

        
    void setName(String name) {
        this.name = name;
    }        
     
    public Iterator iterator() {
        return new AGIterator();
    }
    
    /** Recorre los argumentos y, dentro de cada lista, los grupos de argumentos */
    private class AGIterator implements Iterator {
        private final Iterator baseIter;
        private Iterator subIter;
        
        public AGIterator() {
            baseIter = ArgumentGroup.this.innerMap.values().iterator();
        }
        public boolean hasNext() {
            // Pending groups of the current list come before the next map entry.
            if(subIter != null && subIter.hasNext()) return true;
            return baseIter.hasNext();
        }

        public Object next() {
            Object ret = null;
            if(subIter != null && subIter.hasNext()) 
                ret = subIter.next();
            else {
                subIter = null;
                ret = baseIter.next();
            }
            
            if(ret == null) throw new NullPointerException("Iterador nulo para: " + ArgumentGroup.this);
            
            // A list value is flattened: its first group is returned now, and the rest come
            // through subIter before the map moves on.
            if(!(ret instanceof Argument) && !(ret instanceof ArgumentGroup)) {
                if(ret instanceof ArrayList) {
                    subIter = ((ArrayList)ret).iterator();
                    return subIter.next();
                } else throw new IllegalStateException("Objeto de tipo inválido: " + ret.getClass().getName());
            }
            
            return ret;
        }
        public void remove() {
            // Removes the current map entry. After a group, this drops the whole list of groups
            // with that name, not the single group.
            baseIter.remove();
        }
    }

    static final ArgumentGroup unmarshall(XmlPullParser parser)
        throws ParserException {
        // The root keeps a null name, which toString prints as "null" and clone refuses.
        ArgumentGroup argMap = new ArgumentGroup();
        String name = "";

        try {
            // Reads sibling elements until an end tag. Each branch must leave the parser on the
            // closing tag of the element it read, so the nextTag below reaches the next sibling or
            // the parent's end tag.
            while(parser.getEventType() == XmlPullParser.START_TAG) {
                if(parser.getName().equals("Arguments")) {
                    Argument arg = Argument.unmarshall(parser);
                    argMap.putArgument(arg);
                } else if(parser.getName().equals("ArgumentGroups")) {
                    parser.nextTag();
                    parser.require(XmlPullParser.START_TAG, null, "Name");
                    name = parser.nextText().trim();
                    parser.nextTag();
                    // The recursive call stops on the first end tag, which for a well-formed group
                    // is its own </ArgumentGroups>. A group with no children returns with no
                    // entries.
                    ArgumentGroup newArgMap = ArgumentGroup.unmarshall(parser);
                    // The name goes through setName, which skips the constructor's check, so a
                    // blank Name is accepted here though the public constructor would refuse it.
                    newArgMap.setName(name);
                    parser.require(XmlPullParser.END_TAG, null, "ArgumentGroups");
                    // The nested group has no parent yet, so it is simply appended to the list for
                    // its name.
                    argMap.putArgumentGroup(newArgMap);   
                } else throw new ParserException("["+parser.getLineNumber()+", "+parser.getColumnNumber()+"] El campo ["+parser.getName()+"] es inválido.");
                
                parser.nextTag();
            }

            return argMap;
        } catch(XmlPullParserException ppe) {
            // Parser and I/O failures become ParserException, keeping only the message text.
            throw new ParserException(ppe.getMessage());
        } catch(IOException ioe) {
            throw new ParserException(ioe.getMessage());
        }
    }
    
    /**
     * Counts map entries: each argument counts once, and all groups of one name count once
     * together. Two arguments plus three groups named G give 3.
     */
    public int size() {
        return innerMap.size();
    }

    /**
     *  Hace uso de los JavaPath and GroupPath para proveer
     *  los siguientes datos:
     *
     *  * splitPath[0] = Nombre
     *  * splitPath[1] = String con formato de entero (índice) o <code>null</code>
     *  * splitPath[2] = path adicional
     *
     *  El path *NO* debe ser nulo
     */
    private static String[] splitPath(String path, boolean groupPath) {
        // Only the first segment is split off. "PATH.INICIAL(3).PATH.FINAL" gives {"PATH", "0",
        // "INICIAL(3).PATH.FINAL"}, and that remainder then gives {"INICIAL", "3", "PATH.FINAL"}.
        // A segment without parentheses means index 0 whenever more path follows or groupPath is
        // true. Only a bare final segment with groupPath false gets a null index.
        String   splitPath[] = new String[3];        

        if(path == null)
            throw new NullPointerException("La ruta no puede ser nula");
        
        int i, j;
        i = path.indexOf('.');

        if(i < 0) {
            splitPath[2] = null;
            i = path.length();
        } else 
            splitPath[2] = path.substring(i + 1);

        // The first '(' counts only if it lies inside the first segment. A '(' that appears only
        // in a later segment leaves j past i, so this segment is read as unindexed.
        j = path.indexOf('(');
        if(j >= 0 && j <= i) {
            // The first ')' must sit right before the dot or the end of the path, so "A(1)B.C" and
            // "A(1" are rejected. The text between the parentheses is not checked here; callers
            // fail in Integer.parseInt if it is not a number.
            if(path.indexOf(')') != (i-1))
                throw new IllegalArgumentException("Formato de índice incorrecto: " + path.substring(0, i));

            splitPath[0] = path.substring(0, j).toUpperCase();
            splitPath[1] = path.substring(j + 1, i - 1);
        } else {
            splitPath[0] = path.substring(0, i).toUpperCase();
            splitPath[1] = (splitPath[2] == null && !groupPath) ? null : "0";
        }
        
        return splitPath;
    }
}
