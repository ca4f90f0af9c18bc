package bxm.omm.marshaller;

import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.bind.PropertyException;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * Converts message objects to and from a wire format. Instances are cached per application and
 * shared by concurrent requests. None of the methods closes the stream it is given, because a
 * header and a body are written to, and read from, one stream in turn.
 */
public interface IBxmMarshaller {

	/**
	 * Sets a marshaller property, e.g. "jaxb.fragment". Marshallers without properties ignore it.
	 */
	void setProperty(String name, Object value) throws PropertyException;

	/** Writes obj to out in the marshaller's default encoding. */
	void marshal(Object obj, OutputStream out) throws Exception;

	/** Writes obj to out in the given encoding. */
	void marshal(Object obj, OutputStream out, String encoding) throws Exception;

	/** Writes obj to the XML writer at its current position. */
	void marshal(Object obj, XMLStreamWriter writer) throws Exception;

	/** Reads one object of the given type from in, in the marshaller's default encoding. */
	<T> T unmarshal(Class<T> type, InputStream in) throws Exception;

	/** Reads one object of the given type from in, in the given encoding. */
	<T> T unmarshal(Class<T> type, InputStream in, String encoding) throws Exception;

	/** Reads one object of the given type from the element the reader is positioned at. */
	<T> T unmarshal(Class<T> type, XMLEventReader reader) throws Exception;

	/** Drops everything cached for the classes marshalled so far. */
	void clear();
}
