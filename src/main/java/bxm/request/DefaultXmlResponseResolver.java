/*
 * Writes an XML response as a serviceMessage root holding a header element and then the marshalled
 * response data. Header children come from the configured header field properties, looked up by
 * name on the response header object. The body uses the JAXB marshaller cached on the request's
 * application.
 */
package bxm.request;

import bxm.common.util.StringUtils;
import bxm.omm.marshaller.IBxmMarshaller;
import bxm.omm.marshaller.factory.BxmMarshallerFactory;
import bxm.omm.root.IOmmObject;
import bxm.request.support.IOmmFieldType;

import java.io.BufferedWriter;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.List;
import java.util.Map;

import javanet.staxutils.IndentingXMLStreamWriter;

import javax.xml.stream.XMLStreamWriter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** 
 * DefaultXmlResponseResolver.
 */
@SuppressWarnings({"javadoc"})
public class DefaultXmlResponseResolver extends XmlResponseResolverAdapter {
	/**
	 * logger
	 */
	private Logger logger = LoggerFactory.getLogger(DefaultXmlResponseResolver.class);
	/**
	 * header properties
	 */
	private Map<String, IOmmFieldType> headerProperties;

	/** {@inheritDoc} */
	@Override
	public void setHeaderFieldProperties(Map<String, IOmmFieldType> props) {
		// Must be set before resolveXmlResponse runs, because that method iterates this map.
		this.headerProperties = props;
	}

	/**{@inheritDoc}  */
	@Override
	public void resolveXmlResponse(ResolvedRequest request, ResolvedResponse response, OutputStream outStream, String charSet)
			throws Exception {
		logger.debug("response header [{}]", response.header);
		BufferedWriter bwriter = null;
		XMLStreamWriter writer = null;
		// A blank charset falls back to UTF-8.
		bwriter = new BufferedWriter(new OutputStreamWriter(outStream, StringUtils.hasText(charSet) ? charSet : "UTF-8"));
		writer = StreamXMLFactory.instance().getOutputFactory().createXMLStreamWriter(bwriter);
		// Besides the indenting wrapper, the literal newline and tab characters written below add
		// to the layout.
		writer = new IndentingXMLStreamWriter(writer);
		((IndentingXMLStreamWriter)writer).setIndent("\t");
		// No start-document call is made, so output begins at the root element without an XML
		// declaration.
		writer.writeStartElement("serviceMessage");
		writer.writeCharacters("\n\t");
		writer.writeStartElement("header");
		writer.writeCharacters("\n\t\t");
		IOmmObject headerOmm = (IOmmObject)response.header;
		Object fieldValue	= null;
		String stringValue	= null;
		// Fields are written in the map's iteration order.
		for (IOmmFieldType field: headerProperties.values()) {
			fieldValue = headerOmm.get(field.getName());
			stringValue = null;
			// Non-blank String values become one element each; null, blank and other non-List
			// types are skipped.
			if (fieldValue instanceof String && StringUtils.hasText((stringValue=fieldValue.toString()))) {
				writer.writeStartElement(field.getName());
				writer.writeCharacters(stringValue);
				writer.writeEndElement();
				writer.writeCharacters("\n\t\t");
			} else if (fieldValue instanceof List) {
				if (((List<?>)fieldValue).size() > 0) {
					for (Object omm : (List<?>)fieldValue) {
						stringValue = omm.toString();
						writer.writeStartElement(field.getName());
						writer.writeCharacters(stringValue);
						writer.writeEndElement();
						writer.writeCharacters("\n\t\t");
					}
				}
			}
		}
		writer.writeCharacters("\t");
		writer.writeEndElement();
		writer.writeCharacters("\n\t");
		if (response.responseData != null) {
			// This reuses the marshaller that DefaultXmlRequestResolver caches on the application.
			IBxmMarshaller marshaller = request.application.getMarshaller(BxmMarshallerFactory.Marshaller.JAXB);
			marshaller.marshal(response.responseData, writer);
		}
		writer.writeCharacters("\n");
		writer.writeEndElement();
		// The writer is flushed but not closed, so outStream stays open for the caller.
		writer.flush();			
	}
}
