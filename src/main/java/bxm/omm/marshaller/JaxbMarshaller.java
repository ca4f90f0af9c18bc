package bxm.omm.marshaller;

import bxm.common.util.StringUtils;

import java.beans.Introspector;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.transform.stream.StreamSource;

/**
 * XML marshaller (JAXB) over the javax.xml.bind API.
 * <p>
 * Properties set with {@link #setProperty(String, Object)} are the standard
 * {@link javax.xml.bind.Marshaller} properties (e.g. "jaxb.fragment", "jaxb.formatted.output") and
 * are handed to every JAXB marshaller this object creates. One JAXBContext is kept per class until
 * {@link #clear()}. A class without {@code @XmlRootElement} is written under an element named after
 * the class (first letter in lower case).
 */
public class JaxbMarshaller implements IBxmMarshaller {

	private final ConcurrentMap<Class<?>, JAXBContext> contexts = new ConcurrentHashMap<Class<?>, JAXBContext>();

	private final Map<String, Object> properties = new ConcurrentHashMap<String, Object>();

	@Override
	public void setProperty(String name, Object value) {
		if (value == null) {
			properties.remove(name);
		} else {
			properties.put(name, value);
		}
	}

	@Override
	public void marshal(Object obj, OutputStream out) throws Exception {
		marshal(obj, out, null);
	}

	@Override
	public void marshal(Object obj, OutputStream out, String encoding) throws Exception {
		Marshaller marshaller = createMarshaller(obj.getClass());
		if (StringUtils.hasText(encoding)) {
			marshaller.setProperty(Marshaller.JAXB_ENCODING, encoding);
		}
		marshaller.marshal(element(obj), out);
		out.flush();
	}

	@Override
	public void marshal(Object obj, XMLStreamWriter writer) throws Exception {
		createMarshaller(obj.getClass()).marshal(element(obj), writer);
	}

	@Override
	public <T> T unmarshal(Class<T> type, InputStream in) throws Exception {
		return context(type).createUnmarshaller().unmarshal(new StreamSource(in), type).getValue();
	}

	@Override
	public <T> T unmarshal(Class<T> type, InputStream in, String encoding) throws Exception {
		if (!StringUtils.hasText(encoding)) {
			return unmarshal(type, in);
		}
		return context(type).createUnmarshaller().unmarshal(new StreamSource(new InputStreamReader(in, encoding)), type).getValue();
	}

	/**
	 * {@inheritDoc} The reader must be positioned at the start element, which may be peeked but
	 * not yet taken; reading stops after the matching end element.
	 */
	@Override
	public <T> T unmarshal(Class<T> type, XMLEventReader reader) throws Exception {
		return context(type).createUnmarshaller().unmarshal(reader, type).getValue();
	}

	@Override
	public void clear() {
		contexts.clear();
	}

	private JAXBContext context(Class<?> type) throws JAXBException {
		JAXBContext context = contexts.get(type);
		if (context == null) {
			context = JAXBContext.newInstance(type);
			JAXBContext existing = contexts.putIfAbsent(type, context);
			if (existing != null) {
				context = existing;
			}
		}
		return context;
	}

	private Marshaller createMarshaller(Class<?> type) throws JAXBException {
		Marshaller marshaller = context(type).createMarshaller();
		for (Map.Entry<String, Object> property : properties.entrySet()) {
			marshaller.setProperty(property.getKey(), property.getValue());
		}
		return marshaller;
	}

	/**
	 * obj itself if it is an XML element, otherwise obj wrapped in one.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private Object element(Object obj) throws JAXBException {
		if (context(obj.getClass()).createJAXBIntrospector().isElement(obj)) {
			return obj;
		}
		return new JAXBElement(new QName(Introspector.decapitalize(obj.getClass().getSimpleName())), obj.getClass(), obj);
	}
}
