/*
 * Round-trips an Order through each request and response resolver pair against omm-app. A request
 * in XML, fixed-length, serialized or JSON form is resolved and checked by assertRequest, then
 * executed by respond through ServiceExecutor. The matching response resolver writes the result,
 * which is parsed by that format's own reader and checked by assertResponse. Each test also feeds
 * one malformed request and expects InvalidRequestMessageException. The container and the header
 * class it names are loaded once; fld is the OMM fixed-length marshaller used both to build
 * requests and to read responses.
 */
package bxm.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.ObjectOutputStream;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXBContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import bxm.container.ApplicationContainer;
import bxm.container.ServiceExecutor;
import bxm.omm.marshaller.IBxmMarshaller;
import bxm.omm.marshaller.factory.BxmMarshallerFactory;
import bxm.omm.root.IOmmObject;
import bxm.test.TestApps;

/** Each resolver pair: request bytes in, ServiceExecutor.execute, response bytes read back by the format's own reader. */
public class ResolverRoundTripTest {

	/** The FLD body of omm-app's Order: customer(12) amount(10, 2 decimals) address.city(8) itemCnt(2) items(name 6, qty 3). */
	private static final String BODY = "alice       0000012.50Seoul   02pen   003ink   001";

	private static ApplicationContainer container;

	/**
	 * Loaded from the class name the container reports, and passed to every request resolver.
	 */
	private static Class<?> headerClass;

	private final IBxmMarshaller fld = BxmMarshallerFactory.newInstance().getMarshaller(BxmMarshallerFactory.Marshaller.OMM_FLD);

	@BeforeClass
	public static void start() throws Exception {
		container = TestApps.start("configs/standalone.xml", TestApps.home("omm-app"));
		headerClass = Class.forName(container.getRequestHeaderClassName());
	}

	@AfterClass
	public static void stop() {
		container.clearDeployHome();
	}

	@Test
	public void xml() throws Exception {
		// The writer takes the container's header field properties; the response header is then
		// read under the names appNm and rstTyp, not application.
		DefaultXmlResponseResolver writer = new DefaultXmlResponseResolver();
		writer.setHeaderFieldProperties(container.getHeaderFieldProperties());
		String xml = "<serviceMessage>\n <header><application>omm-app</application><service>OrderService</service><operation>price"
				+ "</operation></header>\n <order><customer>김영희</customer><amount>12.50</amount><address><city>Seoul</city></address>"
				+ "<itemCnt>2</itemCnt><items><name>pen</name><qty>3</qty></items><items><name>ink</name><qty>1</qty></items></order></serviceMessage>";
		// A Korean customer name encoded as EUC-KR checks that the charset argument is honoured on
		// both the read and the write side.
		ResolvedRequest req = new DefaultXmlRequestResolver().resolveXmlRequest(headerClass, new ByteArrayInputStream(xml.getBytes("EUC-KR")),
				"EUC-KR", container, "10.0.0.1");
		assertRequest(req, "김영희");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		writer.resolveXmlResponse(req, respond(req, RequestTrace.MessageType.CHAR), out, "EUC-KR");
		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new InputSource(new InputStreamReader(new ByteArrayInputStream(out.toByteArray()), "EUC-KR"))).getDocumentElement();
		Map<String, String> header = new HashMap<String, String>();
		Node body = root.getFirstChild();
		// Skips the text nodes left by the newlines until the header element.
		for (; !"header".equals(body.getNodeName()); body = body.getNextSibling()) {
		}
		// Collects each header child's text under its element name.
		for (Node n = body.getFirstChild(); n != null; n = n.getNextSibling()) {
			header.put(n.getNodeName(), n.getTextContent());
		}
		assertEquals("omm-app", header.get("appNm"));
		assertEquals("0", header.get("rstTyp"));
		// The first element after header is the Order body.
		for (body = body.getNextSibling(); body.getNodeType() != Node.ELEMENT_NODE; body = body.getNextSibling()) {
		}
		Class<?> type = req.requestData.getClass();
		// JAXB unmarshals into the request's own class, and the result goes through the same
		// response checks.
		assertResponse("김영희", (IOmmObject) JAXBContext.newInstance(type).createUnmarshaller().unmarshal(body, type).getValue());
		try {
			// A message without a header element must be rejected.
			new DefaultXmlRequestResolver().resolveXmlRequest(headerClass, new ByteArrayInputStream("<m><order/></m>".getBytes("UTF-8")), "UTF-8",
					container, "10.0.0.1");
			fail("a request without header was resolved");
		} catch (InvalidRequestMessageException expected) {
		}
	}

	@Test
	public void fixedLength() throws Exception {
		// fldRequest writes the header through fld, followed by the raw BODY bytes.
		ResolvedRequest req = new FixedLengthDataRequestResolver().resolveFldRequest(headerClass, fldRequest(BODY), "UTF-8", container, "10.0.0.1");
		assertRequest(req, "alice");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new FixedLengthDataResponseResolver().resolveFldResponse(req, respond(req, RequestTrace.MessageType.FLD), out, "UTF-8");
		ByteArrayInputStream in = new ByteArrayInputStream(out.toByteArray());
		ContextHeader header = (ContextHeader) fld.unmarshal(headerClass, in, "UTF-8");
		assertEquals("0", header.getReturnCode());
		assertEquals("OrderService", header.getService());
		// What is left after the header is exactly the body.
		byte[] rest = new byte[in.available()];
		in.read(rest);
		// "alice@Seoul" is 11 characters padded to the 12-wide customer field, and the amount
		// 12.50 becomes 0000050.00 in its 10-wide field.
		assertEquals("alice@Seoul 0000050.00Seoul   02pen   003ink   001", new String(rest, "UTF-8"));
		assertResponse("alice", (IOmmObject) fld.unmarshal(req.requestData.getClass(), new ByteArrayInputStream(rest), "UTF-8"));
		try {
			// BODY is 50 characters; the first 40 stop after "pen   00", in the middle of the
			// first item's qty, so the record is short.
			new FixedLengthDataRequestResolver().resolveFldRequest(headerClass, fldRequest(BODY.substring(0, 40)), "UTF-8", container,
					"10.0.0.1");
			fail("a truncated record was resolved");
		} catch (InvalidRequestMessageException expected) {
		}
		// a blank qty fails the operation: the header alone goes back, with the message the exception resolver set
		req = new FixedLengthDataRequestResolver().resolveFldRequest(headerClass, fldRequest(BODY.replace("003", "   ")),
				"UTF-8", container, "10.0.0.1");
		ResolvedResponse response;
		try {
			response = respond(req, RequestTrace.MessageType.FLD);
			fail("a missing qty was priced");
		} catch (RuntimeException e) {
			// respond never builds error responses, so one is made here with RETURN_SERVICE_ERROR
			// and a SimpleExceptionResolver.
			response = new ResolvedResponse(req.header, null, EndpointResult.RETURN_SERVICE_ERROR, e, RequestTrace.MessageType.FLD,
					new SimpleExceptionResolver());
		}
		out = new ByteArrayOutputStream();
		new FixedLengthDataResponseResolver().resolveFldResponse(req, response, out, "UTF-8");
		in = new ByteArrayInputStream(out.toByteArray());
		header = (ContextHeader) fld.unmarshal(headerClass, in, "UTF-8");
		// No bytes follow the header, since an error response carries no body.
		assertEquals(0, in.available());
		assertEquals("2", header.getReturnCode());
		assertEquals("BXME39999", header.getMessageCode());
		assertEquals("An unexpected system error occurred [BXME39999].", header.getMessages().get(0));
	}

	@Test
	public void serialized() throws Exception {
		// The Order class is taken from the application's class loader, so the object written
		// matches the one the resolver reads back.
		Class<?> type = container.lookupApplication("omm-app").getClassLoaderRef().getClassLoader().loadClass("omm.app.Order");
		Object order = fld.unmarshal(type, new ByteArrayInputStream(BODY.getBytes("UTF-8")), "UTF-8");
		ResolvedRequest req = new SerializedRequestResolver().resolveSerializedObjectRequest(headerClass, serializedRequest(header(), order),
				container, "10.0.0.1");
		assertRequest(req, "alice");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new SerializedResponseResolver().resolveSerializedObjectResponse(req, respond(req, RequestTrace.MessageType.SERIALIZED_OBJ), out);
		// The deserializer resolves classes through the application's loader and reads the header
		// first, then the body.
		OmmDeserializer in = new OmmDeserializer(new ByteArrayInputStream(out.toByteArray()), req.application.getClassLoaderRef().getClassLoader());
		assertEquals("0", ((ContextHeader) in.readObject()).getReturnCode());
		assertResponse("alice", (IOmmObject) in.readObject());
		try {
			// A string where the header object belongs must be rejected.
			new SerializedRequestResolver().resolveSerializedObjectRequest(headerClass, serializedRequest("not a header", order), container, "10.0.0.1");
			fail("a stream without header was resolved");
		} catch (InvalidRequestMessageException expected) {
		}
	}

	@Test
	public void json() throws Exception {
		ObjectMapper mapper = new ObjectMapper();
		// The amount is inserted as raw JSON, so 12.50 is a number and "twelve" a string the
		// resolver must refuse.
		ResolvedRequest req = new DefaultRequestResolver().resolveJsonRequest(headerClass, json("12.50"), container, "10.0.0.1");
		assertRequest(req, "alice");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new DefaultResponseResolver().resolveJsonResponse(req, respond(req, RequestTrace.MessageType.JSON), out);
		JsonNode tree = mapper.readTree(out.toByteArray());
		assertEquals("0", tree.get("header").get("rstTyp").asText());
		// The Order node is converted back into the request's class for the shared checks.
		assertResponse("alice", (IOmmObject) mapper.treeToValue(tree.get("Order"), req.requestData.getClass()));
		try {
			new DefaultRequestResolver().resolveJsonRequest(headerClass, json("\"twelve\""), container, "10.0.0.1");
			fail("a non-numeric amount was resolved");
		} catch (InvalidRequestMessageException expected) {
		}
	}

	private static ByteArrayInputStream json(String amount) throws Exception {
		return new ByteArrayInputStream(("{\"header\":{\"application\":\"omm-app\",\"service\":\"OrderService\",\"operation\":\"price"
				+ "\"},\"Order\":{\"customer\":\"alice\",\"amount\":" + amount + ",\"address\":{\"city\":\"Seoul\"},\"itemCnt\":2,"
				+ "\"items\":[{\"name\":\"pen\",\"qty\":3},{\"name\":\"ink\",\"qty\":1}]}}").getBytes("UTF-8"));
	}

	private static IOmmObject header() throws Exception {
		// The header class is instantiated reflectively, then the three routing fields are set on
		// it.
		IOmmObject header = (IOmmObject) headerClass.newInstance();
		header.set("application", "omm-app");
		header.set("service", "OrderService");
		header.set("operation", "price");
		return header;
	}

	private ByteArrayInputStream fldRequest(String body) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		fld.marshal(header(), out, "UTF-8");
		out.write(body.getBytes("UTF-8"));
		return new ByteArrayInputStream(out.toByteArray());
	}

	/**
	 * Header then body, in the order the serialized resolver reads them.
	 */
	private static ByteArrayInputStream serializedRequest(Object header, Object body) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ObjectOutputStream oout = new ObjectOutputStream(out);
		oout.writeObject(header);
		oout.writeObject(body);
		oout.close();
		return new ByteArrayInputStream(out.toByteArray());
	}

	/**
	 * Always wraps the result as RETURN_OK; any exception from execution goes to the caller, which
	 * fixedLength relies on.
	 */
	private static ResolvedResponse respond(ResolvedRequest req, RequestTrace.MessageType type) throws Exception {
		Object result = ServiceExecutor.execute(container, req);
		return new ResolvedResponse(req.header, result, EndpointResult.RETURN_OK, type);
	}

	private static void assertRequest(ResolvedRequest req, String customer) {
		assertEquals("omm-app", req.application.getApplicationName());
		assertEquals("OrderService", req.service.getServiceName());
		assertEquals("price", req.serviceOperation.getOperationName());
		assertEquals("10.0.0.1", req.header.getRemoteAddr());
		// The request data must come from the application's class loader, not the test's.
		assertSame(req.application.getClassLoaderRef().getClassLoader(), req.requestData.getClass().getClassLoader());
		IOmmObject in = (IOmmObject) req.requestData;
		assertEquals(customer, in.get("customer"));
		// compareTo rather than equals, because BigDecimal equals also compares scale and 12.50
		// would not equal 12.5.
		assertEquals(0, new BigDecimal("12.5").compareTo((BigDecimal) in.get("amount")));
		assertEquals("Seoul", ((IOmmObject) in.get("address")).get("city"));
		assertEquals("ink", ((IOmmObject) ((List<?>) in.get("items")).get(1)).get("name"));
	}

	/** price: customer tagged with the city, amount times 4 pieces, the items as they came. */
	private static void assertResponse(String customer, IOmmObject out) {
		assertEquals(customer + "@Seoul", out.get("customer"));
		// compareTo again, so 50 and 50.00 count as equal.
		assertEquals(0, new BigDecimal("50").compareTo((BigDecimal) out.get("amount")));
		List<?> items = (List<?>) out.get("items");
		assertEquals(2, items.size());
		assertEquals("pen", ((IOmmObject) items.get(0)).get("name"));
		// qty comes back as an Integer, so it is compared with the int 3.
		assertEquals(3, ((IOmmObject) items.get(0)).get("qty"));
	}
}
