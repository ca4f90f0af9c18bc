/*
 * Parses a character-encoded XML request. It reads the leaf text of the `header` element into a
 * new header object, uses that header's application, service and operation names to find the
 * target operation, then JAXB-unmarshals the first element after the header into the operation's
 * input type. One StAX event reader does all the reading: a small state machine consumes events up
 * to the end of the header, then hands the reader, positioned on the body's start tag, to the
 * marshaller. The JAXB marshaller is created once per application and cached on it, and the XML
 * response side reads it back from there.
 */
package bxm.request;

import bxm.app.Application;
import bxm.common.util.Assert;
import bxm.common.util.StringUtils;
import bxm.common.util.SystemUtils;
import bxm.container.ApplicationContainer;
import bxm.omm.marshaller.IBxmMarshaller;
import bxm.omm.marshaller.factory.BxmMarshallerFactory;
import bxm.omm.root.IOmmObject;
import bxm.service.Service;
import bxm.service.ServiceOperation;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

import javax.xml.stream.events.XMLEvent;

import org.codehaus.stax2.XMLEventReader2;
import org.codehaus.stax2.XMLStreamWriter2;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings({"javadoc"})
public class DefaultXmlRequestResolver extends XmlRequestResolverAdapter {
	/**
	 * logger
	 */
	private Logger logger = LoggerFactory.getLogger(DefaultXmlRequestResolver.class);

	/** {@inheritDoc} */
    @SuppressWarnings("unchecked")
	@Override
	public ResolvedRequest resolveXmlRequest(Class<?> headerclass, InputStream inStream, String charSet, ApplicationContainer container, String remoteAddr) throws Exception {
		// The header class needs a public no-arg constructor and must implement both IOmmObject
		// and ContextHeader, because it is instantiated reflectively and cast to each type below.
		Assert.notNull(headerclass, "headerClass can not be null.");
		// A blank or null charset falls back to UTF-8 for both decoding the input and the unused
		// output writer.
		if (!StringUtils.hasText(charSet))
			charSet = "UTF-8";
		// headerStack states: -1 before any header tag, 1 inside the header, 0 only during the
		// pass that reads the header's end tag, and 2 once the header is done and the body is
		// being sought.
		int		headerStack = -1;
		// Holds the local name of the element whose text is being read; it is set to null after
		// every end tag so whitespace between sibling tags is never stored.
		String	localName	= "";
		IOmmObject				header		= null;
		BufferedReader				inReader	= null;
		XMLEventReader2				reader		= null;
		XMLStreamWriter2			writer		= null;
		ByteArrayOutputStream		bout		= new ByteArrayOutputStream();
		BufferedWriter bwriter		= new BufferedWriter(new OutputStreamWriter(bout, charSet));
		ContextHeader cheader		= null;
		Application	application	= null;
		Service service	= null;
		ServiceOperation			operation	= null;
		ClassLoader					classLoader	= null;
		Class<?>			inputTypeClass		= null;
		Object						reqDataObj	= null;
		try {
			header	 = (IOmmObject)headerclass.newInstance();
			inReader = new BufferedReader(new InputStreamReader(inStream, charSet));
			reader 	= (XMLEventReader2)StreamXMLFactory.instance().getInputFactory().createXMLEventReader(inReader);
			writer	= (XMLStreamWriter2)StreamXMLFactory.instance().getOutputFactory().createXMLStreamWriter(bwriter);
			// Read un precessed header xml
			XMLEvent event		= null;
			int 	eventType	= 0;
			String	value		= null;
			// Peeking leaves END_DOCUMENT unconsumed, so a stream that ends before any body
			// element leaves the loop with cheader still null.
			while (reader.hasNextEvent() && !reader.peek().isEndDocument()) {
				if (headerStack != 2) {
					event		= reader.nextEvent();
					eventType	= event.getEventType();
					switch(eventType) {
						case XMLEvent.START_ELEMENT:
							localName = event.asStartElement().getName().getLocalPart();
							// Only the first header start tag seen in state -1 opens the header; a
							// nested element also named header changes nothing.
							if (headerStack == -1 && "header".equals(localName)) {
								headerStack = 1;
							}
							break;
						case XMLEvent.END_ELEMENT:
							localName = event.asEndElement().getName().getLocalPart();
							// The first header end tag seen while inside closes the header, so
							// properties are read only up to that point.
							if (headerStack == 1 && "header".equals(localName)) {
								headerStack = 0;
							}
							localName = null;
							break;
						case XMLEvent.CHARACTERS:
						case XMLEvent.CDATA:
							// The continue restarts the while loop and skips the state promotion
							// below, which is harmless because text events never change
							// headerStack.
							if (localName == null) continue;
							value = event.asCharacters().getData();
							if (!StringUtils.hasText(value)) continue;
							if (headerStack != 2) {
								// Each non-blank text becomes a header property keyed by its
								// enclosing element, e.g. <operation>op1</operation> gives
								// header.set("operation", "op1").
								header.set(localName, value);
							}
							break;
					}
					// Moving from 0 to 2 after the closing event means the next pass goes to body
					// search instead of reading more header events.
					if (headerStack == 0)
						headerStack = 2;
					continue;
				}
				// Whitespace, comments and similar events between header and body are consumed,
				// while the first start element stays unread for the unmarshaller.
				if (!reader.peek().isStartElement()) {
					reader.nextEvent();
					continue;
				}
				cheader = (ContextHeader)header;
				// A request without a uuid gets a generated GUID, so every resolved header carries
				// one.
				if (!StringUtils.hasText(cheader.getUuid()))
					cheader.setUuid(SystemUtils.generateGUID());
				cheader.setRemoteAddr(remoteAddr);
				logger.debug("request header [{}]", cheader);
				// Any exception from these lookups propagates uncaught; only unmarshalling
				// failures are wrapped as InvalidRequestMessageException.
				application = container.lookupApplication(cheader.getApplication(), remoteAddr);
				service 	= application.lookupService(cheader.getService());
				operation	= service.lookupOperation(cheader.getOperation());
				classLoader	= application.getClassLoaderRef().getClassLoader();
				// The input type is loaded through the application's own class loader, so classes
				// packaged with that application resolve.
				inputTypeClass = classLoader.loadClass(operation.getInputTypeName());
				// get jaxb marshaller
				IBxmMarshaller marshaller = null;
				// The marshaller is created lazily and cached on the application; fragment mode
				// stops it writing an XML declaration when it marshals into a larger document.
				if ((marshaller = application.getMarshaller(BxmMarshallerFactory.Marshaller.JAXB)) == null) {
					marshaller = BxmMarshallerFactory.newInstance().getMarshaller(BxmMarshallerFactory.Marshaller.JAXB);
					marshaller.setProperty("jaxb.fragment", Boolean.TRUE);
					marshaller.setProperty("jaxb.formatted.output", Boolean.TRUE);
					application.setMarshaller(BxmMarshallerFactory.Marshaller.JAXB, marshaller);
				}
				try {
					// Unmarshalling starts at the body's start tag. Any Throwable, including
					// Errors, is rethrown as InvalidRequestMessageException with the cause kept.
					reqDataObj = marshaller.unmarshal(inputTypeClass, reader);
				} catch(Throwable th) {
					throw new InvalidRequestMessageException(th.getMessage(), th);
				}
				// Nothing after the body element is read.
				break;
			}
			// Rejects streams with no header element, with a header that is never closed, or with
			// no body element after the header.
			if (headerStack != 2 || cheader == null) {
				throw new InvalidRequestMessageException("unmatched tag in requested xml stream.");
			}
		} finally {
			// Close failures are swallowed so they cannot replace the result or an exception
			// already in flight. Closing inReader also closes inStream.
			if (writer != null) {
				try {
					writer.close();
				} catch(Exception ex) {}
			}
			if (reader != null) {
				try {
					reader.close();
				} catch(Exception ex) {}
			}
			if (inReader != null) {
				try {
					inReader.close();
				} catch(IOException ioe) {}
			}
		}

		// The short constructor leaves the request and response property maps and the encoding
		// null.
		return (new ResolvedRequest(application, 
				service, operation, cheader, reqDataObj, RequestTrace.MessageType.CHAR));
	}
}
