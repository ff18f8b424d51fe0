package com.taldera.mqutils;

import java.io.IOException;
import java.io.Reader;
import java.io.Serializable;
import java.util.Iterator;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * <p>Los objetos Mensaje son encapsuladores de los argumentos de un mensaje en formato XML del
 * mecanismo de mensajes. La mayoría de los métodos están delegados al ArgumentGroup root
 * de cada mensaje, que es el que contiene los argumentos.</p>
 *
 * <p>Los métodos <code>unmarshall</code> construyen un mensaje a partir de su representación XML.</p>
 */
public final class Message implements Serializable
{

	/**
	 * Número de versión del formato de mensajes XML.
	 */
	public static final String VERSION = "2.1";

	//Secuencias de escape.

	private static final char[] ESCSEQ_LT = {'&', 'l', 't', ';'};
	private static final char[] ESCSEQ_GT = {'&', 'g', 't', ';'};
	private static final char[] ESCSEQ_AMP = {'&', 'a', 'm', 'p', ';'};

	//Niveles de error en un mensaje.

	/** Error de nivel notificativo */
	public static final byte ERR_NOTICE = 0x00;

	/** Error de nivel advertencia */
	public static final byte ERR_WARNING = 0x01;

	/** Error de nivel recuperable */
	public static final byte ERR_RECOVERABLE = 0x02;

	/** Error de nivel fatal */
	public static final byte ERR_FATAL = 0x04;


	/** Error con nivel indeterminado */
	public static final byte ERR_UNDEFINED = 0x08;

	/** Error de nivel fatal generado por un problema interno */
	public static final byte ERR_INTERNAL = 0x10;

	//Atributos de este objeto.

	private final String service;
	private final String username;
	private final String environment;
	private final ArgumentGroup messageBody;
	/**
	 * The only mutable field: setError replaces it, and unmarshall assigns it directly because no
	 * constructor takes an error.
	 */
	private Error error;

	/**
	 * Crea una nueva instancia de un mensaje con el mismo nombre de usuario, nombre de servicio y entorno que un mensaje anterior.
	 * @param request mensaje con los valores que se utilizarán para establecer el nombre de usuario,
	 * el nombre de servicio y el entorno de este mensaje.
	 */
	public Message(Message request)
	{
		// Only username, service and environment are carried over. The body starts as a new empty
		// group, and the request's error is not copied.
		this(request.getUsername(), request.getService(), request.getEnvironment(), new ArgumentGroup());
	}

	/**
	 * Crea un nuevo mensaje.
	 * @param username el nombre lógico que identifica a la posición que generó el mensaje.
	 * @param service el nombre abstracto del servicio que debe atender este mensaje.
	 * @param environment la información de entorno de la posición que generó el mensaje.
	 */
	public Message(String username, String service, String environment)
	{
		// Root groups made here are named "Root", while unmarshall renames the parsed root to
		// "[raíz]".
		this(username, service, environment, new ArgumentGroup("Root"));
	}


	/**
	 * Crea un nuevo mensaje.
	 * @param username el nombre lógico que identifica a la posición que generó el mensaje.
	 * @param service el nombre abstracto del servicio que debe atender este mensaje.
	 * @param environment la información de entorno de la posición que generó el mensaje.
	 * @param messageBody el cuerpo del mensaje
	 *
	 */
	public Message(String username, String service, String environment, ArgumentGroup messageBody)
	{
		// Service and username must be non-empty. Environment is not validated here.
		if (service == null || (service.length() == 0))
			throw new IllegalArgumentException("El nombre del servicio no puede ser nulo o vacío");

		if (username == null || (username.length() == 0))
			throw new IllegalArgumentException("El nombre de usuario no puede ser nulo o vacío");

		if (messageBody == null)
			throw new IllegalArgumentException("El mapa de argumentos no puede ser nulo");

		//Nombre del servicio.
		this.service = service;

		//Nombre del usuario
		this.username = username;

		//Ambiente
		this.environment = environment;

		//Argumentos
		this.messageBody = messageBody;

	}

	/**
	 * Indica si este mensaje contiene un argumento simple en la ruta especificada.
	 * @return true si este mensaje contiene el argumento, de lo contrario false
	 */
	public boolean containsArgument(String path)
	{
		return this.messageBody.containsArgument(path);
	}

	/**
	 * Indica si este mensaje contiene un argumento complejo en la ruta especificada.
	 */
	public boolean containsArgumentGroup(String path)
	{
		return this.messageBody.containsArgumentGroup(path);
	}

	/**
	 * Obtiene el argumento simple de la ruta especificada.
	 */
	public Argument getArgument(String path)
	{
		return this.messageBody.getArgument(path);
	}

	public ArgumentGroup [] getArgumentGroups(String path)
	{
		return this.messageBody.getArgumentGroups(path);
	}

	public Argument removeArgument(String path)
	{
		return this.messageBody.removeArgument(path);
	}

	public ArgumentGroup removeArgumentGroup(String path)
	{
		return this.messageBody.removeArgumentGroup(path);
	}

	/**
	 * Returns the live body, so changes made through it change this message.
	 */
	public ArgumentGroup getRootArgumentGroup()
	{
		return this.messageBody;
	}

	/**
	 * Devuelve el nombre del servicio especificado en este mensaje.
	 * @return el nombre del servicio.
	 */
	public String getService()
	{
		return this.service;
	}

	/**
	 * Devuelve la información de entorno de la posición que generó este mensaje.
	 * @return la información de entorno.
	 */
	public String getEnvironment()
	{
		return this.environment;
	}

	/**
	 * Devuelve el código de usuario de la posición que generó este mensaje.
	 * @return el código de usuario.
	 */
	public String getUsername()
	{
		return this.username;
	}

	/**
	 * Devuelve el objeto error que contiene la información del error. Este método
	 * puede devolver null.<BR>
	 * @return el error especificado en este mensaje, o null si ninguno fue especificado.
	 */
	public Error getError()
	{
		return error;
	}

	/**
	 * Escribe el código del mensaje XML generado a partir de este mensaje.
	 * @param out contenedor de cadena de texto donde se colocarán los atributos que componen el mensaje.
	 * @throws IOException si ocurrió un error interno de E/S.
	 */
	public void marshall(final StringBuffer out) throws IOException
	{

		//Reservar capacidad estimada para el mensaje.
		out.ensureCapacity((messageBody.size() * 128) + 512);

		// The element order below (Service, Username, Environment, optional Error, body) is the
		// order unmarshall requires. Service and Username cannot be moved or preceded by other
		// elements.
		out.append("<?xml version=\"1.0\"?>").append('\n');
		out.append("<Message>").append('\n');

		out.append("\t<Service>");
		escape(service, out);
		out.append("</Service>").append('\n');

		out.append("\t<Username>");
		escape(username, out);
		out.append("</Username>").append('\n');

		out.append("\t<Environment>");
		// The constructor accepts a null environment, which is written as an empty element.
		if (environment != null) escape(environment, out);
		out.append("</Environment>").append('\n');

		// Error must come right after Environment, because unmarshall only checks for it at that
		// position.
		if (error != null)
			error.marshall(out);

		// The body is indented one tab, as a child of Message.
		messageBody.marshall(out, 1);

		out.append("</Message>");

	}

	/**
	 * Agrega un nuevo argumento simple a la estructura del mensaje.
	 * @param name El nombre del argumento simple nuevo.
	 * @param arguments El contenido del argumento simple nuevo.
	 */
	public void putArgument(String name, String arguments)
	{
		this.messageBody.putArgument(name, arguments);
	}

	/**
	 * Agrega un nuevo argumento simple a la estructura del mensaje.
	 * @param arg El argumento simple nuevo.
	 */
	public void putArgument(Argument arg)
	{
		this.messageBody.putArgument(arg);
	}

	public void putArgument(String name, String arguments, String path)
	{
		this.messageBody.putArgument(name, arguments, path);
	}

	/**
	 * Agrega un nuevo argumento simple a la estructura del mensaje en la ruta especificada.
	 * @param arg El argumento simple nuevo.
	 */
	public void putArgument(Argument arg, String path)
	{
		this.messageBody.putArgument(arg, path);
	}

	/**
	 * Agrega un nuevo argumento complejo a la estructura del mensaje.
	 * @param arguments El argumento complejo nuevo.
	 */
	public void putArgumentGroup(ArgumentGroup arguments)
	{

		this.messageBody.putArgumentGroup(arguments);

	}

	public void putAllArgumentGroups(ArgumentGroup [] args)
	{
		this.messageBody.putAllArgumentGroups(args, null);

	}

	public void putAllArgumentGroups(ArgumentGroup [] args, String path)
	{
		this.messageBody.putAllArgumentGroups(args, path);

	}

	/**
	 * Agrega un nuevo argumento complejo a la estructura del mensaje en el argumento complejo
	 * expresado por el "path".
	 * @param arguments El argumento complejo nuevo.
	 */
	public void putArgumentGroup(ArgumentGroup arguments, String path)
	{

		this.messageBody.putArgumentGroup(arguments, path);

	}

	/**
	 * Establece la información de error de este mensaje.
	 */
	public void setError(Error error)
	{
		this.error = error;
	}

	/**
	 * Establece la información de error del mensaje.
	 * @param level nivel del error
	 * @param description descripción del error
	 */
	public void setError(byte level, String description)
	{
		this.error = new Error(level, description);
	}

	/**
	 * <p>Devuelve el código del mensaje XML que representa este objeto.</p>
	 * <p>Si ocurre una excepción al generar el código, se devuelve un código de mensaje que tiene esta estructura:</p>
	 * <pre>
	 *      &lt;?xml version="1.0" encoding ="UTF-8"?&gt;
	 *      &lt;Message&gt;
	 *          &lt;Service&gt;Unknown&lt;/Service&gt;
	 *          &lt;Username&gt;Unkwnown&lt;/Username&gt;
	 *          &lt;Environment&gt;Unknown&lt;/Environment&gt;
	 *           &lt;Error level="16"&gt;Ocurrió un error interno al generar el mensaje.&lt;/Error&gt;
	 *      &lt;/Message&gt;
	 * </pre>
	 * @return el mensaje en formato XML, o un mensaje con el error, si no se pudo generar el código correcto del mensaje.
	 */
	public String toString()
	{
		// Starts empty because marshall reserves its own estimate, e.g. 10 entries give 10*128+512
		// = 1792 chars.
		StringBuffer buffer = new StringBuffer(0);

		try
		{
			marshall(buffer);
			return buffer.toString();
		}
		catch (IOException ex)
		{
			//Generar un Message con un Error interno y devolverlo como
			//resultado de este método, ya que no se puede devolver
			//la excepción al objeto que lo llamó.
			buffer.setLength(0);
			buffer.append("<?xml version=\"1.0\" encoding =\"UTF-8\"?>").append('\n');
			buffer.append("<Message>").append('\n');
			buffer.append("\t<Service>Unknown</Service>").append('\n');
			buffer.append("\t<Username>Unkwnown</Username>").append('\n');
			buffer.append("\t<Environment>Unknown</Environment>").append('\n');
			// ERR_INTERNAL is appended as a number, so the attribute reads level="16".
			buffer.append("\t<Error level=\"").append(Message.ERR_INTERNAL).append("\">");
			buffer.append("Ocurrió un error interno al generar el mensaje.");
			buffer.append("</Error>").append('\n');
			buffer.append("</Message>");
			return buffer.toString();
		}
	}

	/**
	 * Itera sobre los elementos hijos del argumento raíz de este mensaje.
	 * @return un iterador sobre los elementos
	 */
	public Iterator iterator()
	{
		return this.messageBody.iterator();
	}

	/**
	 * Elimina todos los datos del mensaje.
	 */
	public void clear()
	{

		this.messageBody.clear();

	}

	/**
	 * Genera un objeto Mensaje con los datos de un mensaje XML.
	 * @param source datos del mensaje
	 * @throws ParserException si ocurrió algún error interno de E/S o el mensaje XML estaba mal formado.
	 */
	public static Message unmarshall(Reader source) throws ParserException
	{

		String service;
		String username;
		String environment;
		Error error = null;
		ArgumentGroup arguments;

		try
		{

			// A new factory and parser are created on every call, so nothing is shared between
			// calls.
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser parser = factory.newPullParser();
			parser.setInput(source);

			//Debe comenzar con XML.
			parser.nextTag();

			//Debe comenzar con un Message
			parser.require(XmlPullParser.START_TAG, null, "Message");

			//Leemos el nombre del servicio.
			parser.nextTag();
			parser.require(XmlPullParser.START_TAG, null, "Service");
			// Header values are trimmed, so indented or line-wrapped input still yields the bare
			// text.
			service = parser.nextText().trim();

			//Leemos el nombre del usuario.
			parser.nextTag();
			parser.require(XmlPullParser.START_TAG, null, "Username");
			username = parser.nextText().trim();

			parser.nextTag();
			// Any elements between Username and Environment are skipped whole, children included.
			while (!parser.getName().equals("Environment"))
			{
				//Ignorar los tags desconocidos antes del entorno.
				ignoreNode(parser);
				parser.nextTag();
			}
			//Leemos la información de ambiente.
			parser.require(XmlPullParser.START_TAG, null, "Environment");
			environment = parser.nextText().trim();

			//Determinamos si tenemos un error o argumentos.
			parser.nextTag();
			// Error is optional and only recognised right after Environment; anywhere else it is
			// read as part of the body.
			if (parser.getName().equals("Error"))
			{
				error = Error.unmarshall(parser);
				// Error.unmarshall leaves the parser on </Error>, so this moves to the body's
				// start tag.
				parser.nextTag();
			}


			//Leemos la estructura del mensaje y la usamos como root del mensaje.
			arguments = ArgumentGroup.unmarshall(parser);
			// The root is renamed whatever its tag was called.
			arguments.setName("[raíz]");

			// There is no nextTag here, so the body parser must leave the current event on
			// </Message>. Nothing after </Message> is read.
			parser.require(XmlPullParser.END_TAG, null, "Message");

			// An empty Service or Username after trimming makes this throw
			// IllegalArgumentException, which is not converted into ParserException.
			Message result = new Message(username, service, environment, arguments);
			result.error = error;
			return result;

		}
		catch (XmlPullParserException ppe)
		{
			//XML mal formado.
			throw new ParserException(ppe.getMessage());
		}
		catch (IOException ioe)
		{
			//Error de lectura.
			throw new ParserException(ioe.getMessage());
		}

	}

	/**
	 * Ignora el nodo actual con todos sus hijos, dejando el parser en su tag de cierre.
	 * @param parser instacia del parser
	 * @throws XmlPullParserException
	 * @throws IOException
	 */
	private static void ignoreNode(XmlPullParser parser) throws XmlPullParserException, IOException
	{
		// On a START_TAG at depth d, the loop stops at the END_TAG reported at the same depth d,
		// which is that element's own closing tag. Deeper end tags have a larger depth and are
		// passed over.
		int baseDepth = parser.getDepth();
		do
		{
			parser.next();
		}
		while ((parser.getEventType() != XmlPullParser.END_TAG) ||
				(parser.getDepth() > baseDepth));
	}


	/**
	 * Información de error de un mensaje.
	 */
	public static final class Error implements Serializable
	{

		private byte level;
		private String description;

		/**
		 * Representa un error detectado por un servicio.
		 * @param level nivel del error.
		 * @param description descripción del error generado por el servicio. Un valor
		 * nulo se guarda como la cadena "null".
		 */
		public Error(byte level, String description)
		{
			this.level = level;
			// Guarantees description is never null, since escape calls toCharArray on it during
			// marshall.
			this.description = String.valueOf(description);
		}

		/**
		 * Devuelve la descripción del error.
		 */
		public String getDescription()
		{
			return this.description;
		}

		/**
		 * Devuelve el nivel del error.
		 */
		public byte getLevel()
		{
			return this.level;
		}

		/**
		 * Convierte el objeto Error en XML y lo guarda en el StringBuffer proporcionado.
		 */
		private void marshall(final StringBuffer out)
		{
			out.append("\t<Error level=\"");
			// The byte is written in decimal, e.g. ERR_FATAL gives "4". It is read back with
			// Byte.parseByte.
			out.append(level);
			out.append("\">");
			Message.escape(description, out);
			out.append("</Error>").append('\n');
		}

		/**
		 * Convierte un XmlPullParser procesando el estado de un tipo Error en un objeto Error.
		 * El parser debe estar posicionado en un START_TAG hacia un
		 * Error para que funcione correctamente y se dejará el parser en la etiqueta END_TAG
		 * del respectivo Error.
		 * @param parser instancia del Parser
		 * @throws ParserException
		 */
		private static Error unmarshall(XmlPullParser parser) throws ParserException
		{

			String description = "";
			byte level;

			try
			{

				// A missing level is reported with its line and column in the input.
				if (parser.getAttributeValue(null, "level") == null)
					throw new ParserException("[" + parser.getLineNumber() + ", " +
							parser.getColumnNumber() + "] " +
							"Se esperaba el atributo level.");

				// A value outside -128..127 or a non-number throws NumberFormatException, which
				// becomes a ParserException below.
				level = Byte.parseByte(parser.getAttributeValue(null, "level"));
				// Unlike the header fields, the description is not trimmed.
				description = parser.nextText();
				parser.require(XmlPullParser.END_TAG, null, "Error");
			}
			catch (XmlPullParserException ppe)
			{
				//XML mal formado.
				throw new ParserException(ppe.getMessage());
			}
			catch (NumberFormatException nfe)
			{
				//Nivel de error no numérico o fuera de rango.
				throw new ParserException(nfe.getMessage());
			}
			catch (IOException ioe)
			{
				//Error de lectura.
				throw new ParserException(ioe.getMessage());
			}

			return new Error(level, description);

		}

	}

	/**
	 * Substitute well-known characters in the given text by escape sequences
	 * and append the result to the given buffer. All occurrences
	 * of <code>&quot;&lt;&quot;</code>, <code>&quot;&gt;&quot;</code>
	 * and <code>&quot;&amp;&quot;</code> are replaced by <code>&quot;&amp;lt;&quot;</code>,
	 * <code>&quot;&amp;gt;&quot;</code> and <code>&quot;&amp;amp;&quot;</code>
	 * respectively.
	 */
	static void escape(String text, StringBuffer out)
	{
		// Reserves 10 extra chars for escapes. Each escape grows the text by 3 or 4, e.g. "a<b" (3
		// chars) becomes "a&lt;b" (6 chars).
		out.ensureCapacity(out.length() + text.length() + 10);
		char[] chars = text.toCharArray();
		int base = 0;

		// base marks the start of the pending unescaped run, so plain runs are copied with one
		// append each.
		for (int i = 0; i < chars.length; i++)
		{
			// Quotes are not escaped, so the result only fits element content, not attribute
			// values.
			switch (chars[i])
			{
				case '<':
					if (base != i) out.append(chars, base, i - base);
					out.append(ESCSEQ_LT);
					base = i + 1;
					break;

				case '>':
					if (base != i) out.append(chars, base, i - base);
					out.append(ESCSEQ_GT);
					base = i + 1;
					break;

				case '&':
					if (base != i) out.append(chars, base, i - base);
					out.append(ESCSEQ_AMP);
					base = i + 1;
					break;
				default:
					break;
			}
		}
		// Copies the tail after the last escape. It may be zero-length.
		out.append(chars, base, chars.length - base);
	}

	/**
	 * Agrega tabulaciones a una cadena de texto.
	 * @param numberTabs Numero de tabulaciones al inicio de la cadena de texto.
	 * @param out Contenedor de cadena de texto donde se colocarán las tabulaciones.
	 */
	static void addIndent(StringBuffer out, int numberTabs)
	{
		// Zero or a negative count appends nothing.
		for (int i = 0; i < numberTabs; i++)
			out.append('\t');
	}

}
