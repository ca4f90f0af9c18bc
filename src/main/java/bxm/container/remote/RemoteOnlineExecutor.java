/*
 * Calls a remote online service: it writes a context header and one request object, then reads
 * back a header and an optional result item, in one of four wire formats (JSON via Jackson, XML
 * via a JAXB marshaller over StAX, the OMM_FLD field format, or Java serialization). Every method
 * checks its arguments for null, writes the header before the item, flushes, then reads the
 * response header first. The item is read only when the header's return code parses to 0 and
 * requiredType is not void.class. A RemoteServiceContent gathers both parts, failures are logged
 * and rethrown, and a finally block releases the connection.
 */
package bxm.container.remote;

import bxm.common.util.Assert;
import bxm.common.util.ClassUtils;
import bxm.omm.marshaller.IBxmMarshaller;
import bxm.omm.marshaller.factory.BxmMarshallerFactory;
import bxm.omm.root.IOmmObject;
import bxm.request.ContextHeader;
import bxm.request.InvalidRequestMessageException;
import bxm.request.OmmDeserializer;
import bxm.request.RemoteServiceResponse;
import bxm.request.StreamXMLFactory;

import com.fasterxml.jackson.core.JsonEncoding;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import javanet.staxutils.IndentingXMLStreamWriter;

import javax.xml.bind.PropertyException;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.stream.events.XMLEvent;

import org.codehaus.stax2.XMLEventReader2;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * 타 온라인 서비스 호출을 위한 기본 기능을 제공합니다.
 * <p>
 * URL 커넥션을 통해 요청 헤더와 요청 항목을 전송하고, 응답 헤더의 return code 가 0 이면 응답 항목을 읽어 반환합니다.
 * </p>
 * 
 *
 */
public class RemoteOnlineExecutor {
	
	private static Logger logger = LoggerFactory.getLogger(RemoteOnlineExecutor.class);
	
	
	
	/**
	 * The request body is one JSON object with a "header" field and a second field named by
	 * ClassUtils.getShortName of the request item's class.
	 */
	public static <H extends ContextHeader, R extends IOmmObject, T> RemoteServiceResponse<T> executeOnlineServiceWithJSON(URL serviceUrl, H header, R requestItem, Class<T> requiredType) throws Exception{
		
		Assert.notNull(serviceUrl);
		Assert.notNull(header);
		Assert.notNull(requestItem);
		Assert.notNull(requiredType);
		RemoteServiceContent<H, T> response = new RemoteServiceContent<H, T>((Class<H>) header.getClass(), requiredType);
		
		ObjectMapper mapper = new ObjectMapper();
        mapper.configure(SerializationFeature.INDENT_OUTPUT, true);
        // With AUTO_CLOSE_TARGET disabled, closing the generator does not close outStream; the
        // finally block closes that stream itself.
        mapper.getFactory().disable(JsonGenerator.Feature.AUTO_CLOSE_TARGET);
		
		URLConnection con = null;
		InputStream inStream = null;
		OutputStream outStream = null;
		JsonGenerator generator = null;
		JsonParser parser = null;
		try{
			con = serviceUrl.openConnection();
			con.setDoOutput(true);
			outStream = con.getOutputStream();
			generator = mapper.getFactory().createGenerator(outStream, JsonEncoding.UTF8);
			generator.writeStartObject();
			generator.writeObjectField("header", header);
			generator.writeObjectField(ClassUtils.getShortName(requestItem.getClass()), requestItem);
			generator.writeEndObject();
			// Flush before getInputStream so the whole request body reaches the connection before
			// the response is read.
			generator.flush();
		    
			inStream = con.getInputStream();
			parser = mapper.getFactory().createJsonParser(inStream);

			// Consumes the opening brace and the first field name; a body that does not start this
			// way is rejected before any value is parsed.
			if(parser.nextToken() !=JsonToken.START_OBJECT || parser.nextToken() != JsonToken.FIELD_NAME){
				throw new InvalidRequestMessageException("invalid request message. not started startobject");
			}
		    
		    while(parser.nextToken() != null){
		    	// Only object values are parsed; field names and scalar tokens between them are
		    	// skipped.
		    	if(parser.getCurrentToken() != JsonToken.START_OBJECT){
		    		
		    		continue;
		    	}
		    	
		    	// The first object met is taken as the header, since cheader starts null;
		    	// readValueAs consumes the whole object, so the loop resumes after its closing
		    	// brace.
		    	if(response.getCheader() == null){
		    		
		    		// Parsed as the runtime class of the header argument, so a header subclass
		    		// comes back as that subclass.
		    		response.setCheader((H) parser.readValueAs(header.getClass()));
		    		continue;
		    	}
		    	// For example, a return code of 0 lets the next object be read as the item, while
		    	// any nonzero code leaves item null and later objects unread.
		    	int returnCode = new BigDecimal(response.getCheader().getReturnCode()).intValue();
		    	if(0 == returnCode && void.class != response.getRequiredItemType()){
		    		
		    		response.setItem(parser.readValueAs(requiredType));
		    	}
		    }
		    return new RemoteServiceResponse<T>(response.getCheader(), response.getItem(), null);
		}catch(Exception e){
			// The exception is logged with the URL and rethrown unchanged, so callers see the
			// original type.
			logger.error("remote serivce[{}] execution is faild.", serviceUrl, e);
			throw e;
		}finally{
			// Each resource is closed in its own try block, so one failing close neither skips the
			// rest nor replaces an exception already propagating.
			if(generator != null){
				try{
					generator.close();
				}catch(Exception e){
					//ignoring
				}
			}
			if(parser != null){
				try{
					parser.close();
				}catch(Exception e){
					//ignoring
				}
			}
			if(outStream != null){
				try{
					outStream.close();
				}catch(Exception e){
					//ignoring
				}
			}	

			if(inStream != null){
				try{
					inStream.close();
				}catch(Exception e){
					//ignoring
				}
			}			
			// Only HTTP connections are disconnected; other URLConnection types are left once
			// their streams are closed.
			if(con instanceof HttpURLConnection){
				((HttpURLConnection)con).disconnect();
			}
		}		
	}
	
	/**
	 * 
	 * URL을 통해 xml로 마샬링을 하여 요청을 수행하는 유틸리티 메소드입니다.
	 * <p>
	 * JAXB 마샬러를 사용하며, 본 메소드는 서비스 호출 요청/응답 에대한 
	 * IO 를 담당하는 유틸리티 메소드입니다.
	 * <p>
	 */
	public static <H extends ContextHeader, R extends IOmmObject, T> RemoteServiceResponse<T> executeOnlineServiceWithXML(URL serviceUrl, H header, R requestItem, Class<T> requiredType) throws Exception{
		
		Assert.notNull(serviceUrl);
		Assert.notNull(header);
		Assert.notNull(requestItem);
		Assert.notNull(requiredType);
		IBxmMarshaller marshaller = BxmMarshallerFactory.newInstance().getMarshaller(BxmMarshallerFactory.Marshaller.JAXB);
		// jaxb.fragment stops the marshaller from writing document-level events for each object,
		// so header and item can share one root element. If a property is not supported, it is
		// ignored.
		try{
			marshaller.setProperty("jaxb.fragment", Boolean.TRUE);
			marshaller.setProperty("jaxb.formatted.output", Boolean.TRUE);	
		}catch(PropertyException e){
			//ignoring
		}
		
		RemoteServiceContent<H, T> response = new RemoteServiceContent<H, T>((Class<H>) header.getClass(), requiredType);
		
		URLConnection con = null;
		OutputStream outStream = null;
		InputStream inStream = null;
		BufferedReader inReader = null;
		XMLStreamWriter requestWriter = null;
		XMLEventReader2 reader = null;
		BufferedWriter bwriter = null;
		try{
			con = serviceUrl.openConnection();
			con.setDoOutput(true);
			outStream = con.getOutputStream();
			bwriter = new BufferedWriter(new OutputStreamWriter(outStream, "UTF-8"));
			requestWriter = StreamXMLFactory.instance().getOutputFactory().createXMLStreamWriter(bwriter);
			requestWriter = new IndentingXMLStreamWriter(requestWriter);
			((IndentingXMLStreamWriter)requestWriter).setIndent("\t");
			
			// The request shape is a bxm-message element wrapping the marshalled header followed
			// by the marshalled request item.
			requestWriter.writeStartElement("bxm-message");
			
			requestWriter.writeCharacters("\n\t");
			marshaller.marshal(header, requestWriter);
			
			requestWriter.writeCharacters("\n\t");
			marshaller.marshal(requestItem, requestWriter);
			
			requestWriter.writeCharacters("\n");
			requestWriter.writeEndElement();
			requestWriter.flush();
		    
			inStream =con.getInputStream();
			inReader = new BufferedReader( new InputStreamReader(inStream, "UTF-8") );
			reader = (XMLEventReader2)StreamXMLFactory.instance().getInputFactory().createXMLEventReader(inReader);
		    
		    XMLEvent event = null;
		    int eventType = 0;
		    boolean headerUnmarshalled = false;
		    while(reader.hasNextEvent()){
		    	
		    	// Reaching the end of the document stops the loop even if no header or item was
		    	// found, leaving those fields null.
		    	if(reader.peek().isEndDocument()){
		    		
		    		break;
		    	}
		    	
		    	// Before the header is read, events are consumed one by one until the first
		    	// character or CDATA event, such as the indentation after the root start tag. The
		    	// header is then unmarshalled from the reader at that point.
		    	if(headerUnmarshalled == false){
		    		event = reader.nextEvent();
		        	eventType = event.getEventType();
					if(XMLStreamConstants.CHARACTERS == eventType || XMLStreamConstants.CDATA == eventType){
			    		
			        	response.setCheader(marshaller.unmarshal(response.getRequiredHeaderType(), reader));
			        	headerUnmarshalled = true;
			    	}
		    	}else{
		    		
		    		// After the header, whitespace and other events are skipped until the next
		    		// start element, which is treated as the item; the loop ends there whether or
		    		// not the item is actually read.
		    		if(reader.peek().isStartElement()){
		    			
		    			int returnCode = new BigDecimal(response.getCheader().getReturnCode()).intValue();
		    			if(0 == returnCode && void.class != response.getRequiredItemType()){
		        			
		    				response.setItem(marshaller.unmarshal(response.getRequiredItemType(), reader));
		        		}
		    			break;
		    		}else{
		    			
		    			reader.nextEvent();
		    			continue;
		    		}
		    	}		    	
		    }
		    return new RemoteServiceResponse<T>(response.getCheader(), response.getItem(), null);
		}catch(Exception e){
			logger.error("remote serivce[{}] execution is faild.", serviceUrl, e);
			throw e;
		}finally{
			if(requestWriter != null){
				try{
					requestWriter.close();
				}catch(Exception e){
					//ignoring
				}
			}
			if(bwriter != null){
				try{
					bwriter.close();
				}catch(Exception e){
					//ignoring
				}
			}
			if(outStream != null){
				try{
					outStream.close();
				}catch(Exception e){
					//ignoring
				}
			}	

			if(inStream != null){
				try{
					inStream.close();
				}catch(Exception e){
					//ignoring
				}
			}			
			if(con instanceof HttpURLConnection){
				((HttpURLConnection)con).disconnect();
			}
		}		
	}
	
	
	/**
	 * URL을 통해 OMM(fld encoded message format) 으로 마샬링을 하여 요청을 수행하는 유틸리티 메소드입니다.
	 * <p>
	 * OMM_FLD 마샬러를 사용하며, 본 메소드는 서비스 호출 요청/응답 에대한 
	 * IO 를 담당하는 유틸리티 메소드입니다.
	 * <p>
	 */
	public static <H extends ContextHeader, R extends IOmmObject, T> RemoteServiceResponse<T> executeOnlineServiceWithFLD(URL serviceUrl, H header, R requestItem, Class<T> requiredType, String encoding) throws Exception{
		
		Assert.notNull(serviceUrl);
		Assert.notNull(header);
		Assert.notNull(requestItem);
		Assert.notNull(requiredType);
		Assert.notNull(encoding);
		
		IBxmMarshaller marshaller = BxmMarshallerFactory.newInstance().getMarshaller(BxmMarshallerFactory.Marshaller.OMM_FLD);
		
		RemoteServiceContent<H, T> response = new RemoteServiceContent<H, T>((Class<H>) header.getClass(), requiredType);
		
		URLConnection con = null;
		OutputStream outStream = null;
		InputStream inStream = null;
		try{
			con = serviceUrl.openConnection();
			con.setDoOutput(true);
			outStream = con.getOutputStream();

			// Header and item are written back to back with the same encoding, and the response is
			// read from one stream in the same order, header first.
			marshaller.marshal(header, outStream, encoding);
			marshaller.marshal(requestItem, outStream, encoding);
			outStream.flush();
		    
			inStream =con.getInputStream();
			response.setCheader(marshaller.unmarshal(response.getRequiredHeaderType(), inStream, encoding));
			
			int returnCode = new BigDecimal(response.getCheader().getReturnCode()).intValue();
			// Same success rule as the other formats: a nonzero return code leaves item null and
			// the rest of the stream unread.
			if(0 == returnCode && void.class != response.getRequiredItemType()){
    			
				response.setItem(marshaller.unmarshal(response.getRequiredItemType(), inStream, encoding));
    		}

		    return new RemoteServiceResponse<T>(response.getCheader(), response.getItem(), null);
		}catch(Exception e){
			logger.error("remote serivce[{}] execution is faild.", serviceUrl, e);
			throw e;
		}finally{
			if(outStream != null){
				try{
					outStream.close();
				}catch(Exception e){
					//ignoring
				}
			}	

			if(inStream != null){
				try{
					inStream.close();
				}catch(Exception e){
					//ignoring
				}
			}			
			if(con instanceof HttpURLConnection){
				((HttpURLConnection)con).disconnect();
			}
		}		
	}
	
	/**
	 * URL을 통해 java object 형태로 직렬화를 하여 요청을 수행하는 유틸리티 메소드입니다.
	 * <p>
	 * 본 메소드는 serializable 객체를 java object stream 을 활용한 IO 를 담당하는 유틸리티 메소드입니다.
	 * <p>
	 */
	public static <H extends ContextHeader, R extends IOmmObject, T> RemoteServiceResponse<T> executeOnlineServiceWithSerialized(URL serviceUrl, H header, R requestItem, Class<T> requiredType) throws Exception{
		
		Assert.notNull(serviceUrl);
		Assert.notNull(header);
		Assert.notNull(requestItem);
		Assert.notNull(requiredType);
		
		RemoteServiceContent<H, T> response = new RemoteServiceContent<H, T>((Class<H>) header.getClass(), requiredType);
		
		URLConnection con = null;
		ObjectOutputStream objectOut = null;
		OmmDeserializer deserializer = null;
		try{
			con = serviceUrl.openConnection();
			con.setDoOutput(true);
			objectOut = new ObjectOutputStream(con.getOutputStream());

			objectOut.writeObject(header);
			objectOut.flush();
			// reset clears the stream's back-reference table after the header, so the request item
			// is written in full rather than as references to objects already sent.
			objectOut.reset();
			objectOut.writeObject(requestItem);
			objectOut.flush();
		    
			// The deserializer receives the header type's class loader together with the response
			// stream.
			deserializer = new OmmDeserializer(con.getInputStream(), response.getRequiredHeaderType().getClassLoader());
			response.setCheader((H)deserializer.readObject());
			
			int returnCode = new BigDecimal(response.getCheader().getReturnCode()).intValue();
			if(0 == returnCode && void.class != response.getRequiredItemType()){
    			
				response.setItem((T)deserializer.readObject());
    		}

		    return new RemoteServiceResponse<T>(response.getCheader(), response.getItem(), null);
		}catch(Exception e){
			logger.error("remote serivce[{}] execution is faild.", serviceUrl, e);
			throw e;
		}finally{
			if(objectOut != null){
				try{
					objectOut.close();
				}catch(Exception e){
					//ignoring
				}
			}	

			if(deserializer != null){
				try{
					deserializer.close();
				}catch(Exception e){
					//ignoring
				}
			}			
			if(con instanceof HttpURLConnection){
				((HttpURLConnection)con).disconnect();
			}
		}		
	}
}
