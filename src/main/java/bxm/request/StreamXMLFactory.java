/*
 * Builds one StAX input factory and one output factory for the whole process and creates readers
 * and writers from them. The static block picks the implementations. A class already named in the
 * standard javax.xml.stream system properties is kept; otherwise the Woodstox class names are
 * written into those properties, which makes the choice global for the JVM. The private
 * constructor, run once from that block, creates both factories and sets reading to not coalesce
 * text, not validate, keep entity references unreplaced, and ignore external entities and DTDs.
 */
package bxm.request;

import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.codehaus.stax2.XMLInputFactory2;
import org.codehaus.stax2.XMLOutputFactory2;

/**
 * ストリームXMLファクトリクラス。
 */
public class StreamXMLFactory {

	/** メッセージ要素名 */
	public static final String MESSAGE_ELEMENT = "serviceMessage";
	/** ヘッダ要素名 */
	public static final String HEADER_ELEMENT = "header";

	/**
	 * XML入力ファクトリのプロパティ
	 */
	public static final String XML_INPT_FACTORY_PROP = "javax.xml.stream.XMLInputFactory";
	/**
	 * XML出力ファクトリのプロパティ
	 */
	public static final String XML_OUPT_FACTORY_PROP = "javax.xml.stream.XMLOutputFactory";

	/**
	 * Default Woodstox class names, replaced by the system property values when those are set; the
	 * constructor compares against them to choose the stax2 factories.
	 */
	private static String XML_INPT_FACTORY_NM = "com.ctc.wstx.stax.WstxInputFactory";
	private static String XML_OUPT_FACTORY_NM = "com.ctc.wstx.stax.WstxOutputFactory";

	private static StreamXMLFactory factory;

	static {
	    String nm = System.getProperty(XML_INPT_FACTORY_PROP);
	    if(nm != null){
	    	XML_INPT_FACTORY_NM = nm;
	    }
	    // Writing the property back makes the newInstance calls in the constructor, and any other
	    // StAX lookup in the JVM, use this class.
	    System.setProperty(XML_INPT_FACTORY_PROP, XML_INPT_FACTORY_NM);

	    nm = System.getProperty(XML_OUPT_FACTORY_PROP);
	    if(nm != null){
	    	XML_OUPT_FACTORY_NM = nm;
	    }
	    System.setProperty(XML_OUPT_FACTORY_PROP, XML_OUPT_FACTORY_NM);

		// Created only after both properties are set, because the constructor's newInstance calls
		// read them.
		factory = new StreamXMLFactory();
	};

	private XMLInputFactory inFactory;
	private XMLOutputFactory outFactory;

	private StreamXMLFactory(){

		// Woodstox goes through XMLInputFactory2.newInstance; any other name goes through the
		// standard lookup, which reads the property set above.
		if ("com.ctc.wstx.stax.WstxInputFactory".equals(XML_INPT_FACTORY_NM)) {
			inFactory = XMLInputFactory2.newInstance();

		} else {
			inFactory = XMLInputFactory.newInstance();
		}

		inFactory.setProperty(javax.xml.stream.XMLInputFactory.IS_COALESCING, Boolean.FALSE);
		inFactory.setProperty(javax.xml.stream.XMLInputFactory.IS_VALIDATING, Boolean.FALSE);
		// Entity references are reported as separate events instead of being replaced with their
		// text.
		inFactory.setProperty(javax.xml.stream.XMLInputFactory.IS_REPLACING_ENTITY_REFERENCES, Boolean.FALSE);
		// 外部エンティティとDTDを処理しない
		inFactory.setProperty(javax.xml.stream.XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
		inFactory.setProperty(javax.xml.stream.XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);

		if ("com.ctc.wstx.stax.WstxOutputFactory".equals(XML_OUPT_FACTORY_NM)) {
			outFactory = XMLOutputFactory2.newInstance();

		} else {
			outFactory = XMLOutputFactory.newInstance();
		}

		// With namespace repairing off, writers emit prefixes and namespace declarations only as
		// the caller writes them.
		outFactory.setProperty(javax.xml.stream.XMLOutputFactory.IS_REPAIRING_NAMESPACES, Boolean.FALSE);
	}

	/**
	 * シングルトンオブジェクトの取得。
	 *
	 * @return StreamXMLFactory
	 */
	public static StreamXMLFactory instance(){
		// Every caller gets the same instance, so the factory settings apply to every reader and
		// writer made from it.
		return factory;
	}

	/**
	 * xmlinputfactoryの取得。
	 *
	 * @return xmlinputfactory
	 */
	public XMLInputFactory getInputFactory(){
		return inFactory;
	}

	/**
	 * xmloutputfactoryの取得。
	 *
	 * @return xmloutputfactory
	 */
	public XMLOutputFactory getOutputFactory(){
		return outFactory;
	}

	/**
	 * xmlstreamreaderの取得。
	 *
	 * @param in
	 * @return
	 * @throws XMLStreamException
	 */
	public XMLStreamReader getXMLStreamReader(InputStream in) throws XMLStreamException{
		// No encoding is passed, so the reader takes the encoding from the stream itself.
		return inFactory.createXMLStreamReader(in);
	}

	/**
	 * xmlstreamwriterの取得。
	 *
	 * @param out
	 * @return
	 * @throws XMLStreamException
	 */
	public XMLStreamWriter getXMLStreamWriter(OutputStream out) throws XMLStreamException{
		return outFactory.createXMLStreamWriter(out);
	}



}
