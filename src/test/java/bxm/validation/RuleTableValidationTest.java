/*
 * Starts a container with the omm-validation configuration and seeds the three rules that
 * omm-app's Order names. One request sits exactly at every limit and must pass. Five more each
 * break a single rule and must be refused with the rule row's code as the cause, while the request
 * header carries the generic validation code and text. The rows go in after the container has
 * started, so the rules are read no earlier than the first request.
 */
package bxm.validation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import bxm.container.ApplicationContainer;
import bxm.container.ServiceExecutor;
import bxm.instance.NestedRuntimeException;
import bxm.omm.root.IOmmObject;
import bxm.request.ResolvedRequest;
import bxm.test.TestApps;

/**
 * SimpleValidatePreProcessor as the instance's system pre-processor: every @BxmOmm_Field validationRule of omm-app's
 * Order ("notNull;maxLen[8]", "minValue[0]", nested Address "notNull", listed Item "maxLen[4]") is looked up in
 * BXM_OMM_VALIDATOR and run before the operation.
 */
public class RuleTableValidationTest {

	private static ApplicationContainer container;

	@BeforeClass
	public static void start() throws Exception {
		container = TestApps.start("configs/omm-validation.xml", TestApps.home("omm-app"));
		// Each row maps a rule name used in validationRule to a validator class; the fourth value
		// is 'Integer' for the bracketed rules and NULL for notNull, which has no bracket, and the
		// last is the code asserted below.
		TestApps.sql("INSERT INTO BXM_OMM_VALIDATOR VALUES ('notNull', 'not null', 'bxm.validation.impl.NullValidatorImpl', NULL, 'BXME70000')");
		TestApps.sql("INSERT INTO BXM_OMM_VALIDATOR VALUES ('maxLen', 'max length', 'bxm.validation.impl.MaxLengthValidatorImpl', 'Integer', 'BXME70000')");
		TestApps.sql("INSERT INTO BXM_OMM_VALIDATOR VALUES ('minValue', 'min value', 'bxm.validation.impl.MinValueValidatorImpl', 'Integer', 'BXME70000')");
	}

	@AfterClass
	public static void stop() {
		container.clearDeployHome();
	}

	@Test
	public void refusesEachFieldThatBreaksItsRule() throws Exception {
		// at the limits of maxLen[8], minValue[0] and maxLen[4]
		IOmmObject out = ServiceExecutor.execute(container, request("alexandr", "0", "Seoul", "inkp"));
		assertEquals("alexandr@Seoul", out.get("customer"));

		// Each case breaks one rule: 9 characters, a blank customer, -0.01 below 0, a blank city,
		// and "inkpot" with 6 characters; only the second item changes, since "pen" always fits.
		String[][] cases = { { "alexandra", "0", "Seoul", "inkp" }, { " ", "0", "Seoul", "inkp" }, { "alexandr", "-0.01", "Seoul", "inkp" },
				{ "alexandr", "0", " ", "inkp" }, { "alexandr", "0", "Seoul", "inkpot" } };
		for (String[] c : cases) {
			// Built outside the try so its header can be read after the executor has written the
			// failure into it.
			ResolvedRequest request = request(c[0], c[1], c[2], c[3]);
			try {
				ServiceExecutor.execute(container, request);
				fail("not refused: " + Arrays.toString(c));
			} catch (NestedRuntimeException e) {
				// The executor wraps the validator's exception, and the cause keeps the message
				// code of the rule's row.
				assertEquals("BXME70000", ((BxmValidatorException) e.getCause()).getMessageCode());
				// SimpleExceptionResolver puts the failure into the header
				assertEquals("BXME39999", request.header.getMessageCode());
				assertEquals("The input failed validation.", request.header.getDetailMessages().get(0));
			}
		}
	}

	private static ResolvedRequest request(String customer, String amount, String city, String item) throws Exception {
		// amount is spliced in unquoted as a JSON number, and itemCnt 2 matches the two items
		// listed.
		return TestApps.request(container, "{\"header\":{\"application\":\"omm-app\",\"service\":\"OrderService\",\"operation\":\"price\"},"
				+ "\"Order\":{\"customer\":\"" + customer + "\",\"amount\":" + amount + ",\"address\":{\"city\":\"" + city + "\"},\"itemCnt\":2,"
				+ "\"items\":[{\"name\":\"pen\",\"qty\":3},{\"name\":\"" + item + "\",\"qty\":1}]}}");
	}
}
