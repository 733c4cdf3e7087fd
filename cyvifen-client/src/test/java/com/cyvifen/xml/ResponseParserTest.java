/*
 * Feeds ResponseParser gateway answers that wrap a Result element, and checks the code, status,
 * previous flag and lookups it gives. It also checks which ResultExceptionAction makes a refusal
 * throw, and that a client-side error or a corrupt document throws. The parse helper builds the
 * answer around the attributes under test.
 */
package com.cyvifen.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.cyvifen.ClientHome;
import com.cyvifen.enterprise.ResultException;
import com.cyvifen.enterprise.ResultExceptionAction;
import com.cyvifen.enterprise.ResultStatus;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TestRule;

/** How a gateway answer becomes a result code, status and exception. */
public class ResponseParserTest {

	@ClassRule
	public static final TestRule HOME = ClientHome.kept();

	/**
	 * The Transaction carries RequestID r1 and an Amount child, so getAttribute and getElementText
	 * have something to find.
	 */
	static ResponseParser parse(String result, ResultExceptionAction action) throws ResultException {
		return new ResponseParser(("<V_XML><Transaction RequestID='r1'><Result " + result + "/><Amount>5</Amount></Transaction></V_XML>").getBytes(),
				action);
	}

	@Test
	public void codeComesFromCodeOrTheLastDigitsOfNumber() throws Exception {
		ResultExceptionAction off = ResultExceptionAction.RESULT_EXCEPTION_THROWING_OFF;
		// Code wins when both Code and Number are present. With Number alone, both 0x80049005 and
		// 0x00049005 give 5, while 0x12345678 and a non-numeric Code both give 255. Status 0 with
		// no Code gives 0.
		assertEquals(16, parse("Status='-1' Code='16' Number='0x80049005'", off).getCode());
		assertEquals(5, parse("Status='-1' Number='0x80049005'", off).getCode());
		assertEquals(5, parse("Status='-1' Number='0x00049005'", off).getCode());
		assertEquals(255, parse("Status='-1' Number='0x12345678'", off).getCode());
		assertEquals(255, parse("Status='-1' Code='x'", off).getCode());
		assertEquals(0, parse("Status='0'", off).getCode());

		ResponseParser success = parse("Status='0' Code='0' Source='Gateway' Description='Approved' Previous='True'", off);
		assertEquals(ResultStatus.SUCCESSFUL, success.getStatus());
		assertTrue(success.isPrevious());
		assertEquals("r1", success.getAttribute("RequestID"));
		assertEquals("5", success.getElementText("Amount"));
		// An empty answer counts as successful even under RESULT_EXCEPTION_ON_UNSUCCESSFUL, and
		// nothing is thrown.
		assertEquals(ResultStatus.SUCCESSFUL, new ResponseParser("", ResultExceptionAction.RESULT_EXCEPTION_ON_UNSUCCESSFUL).getStatus());
	}

	@Test
	public void exceptionActionDecidesWhatThrows() throws Exception {
		String refused = "Status='-1' Code='14' Source='Gateway' Description='Invalid card number'";
		// Under ON_GENERAL_ERROR a gateway refusal only sets UNSUCCESSFUL. Under ON_UNSUCCESSFUL
		// the same answer throws, with the message formed as the bracketed code followed by the
		// description.
		assertEquals(ResultStatus.UNSUCCESSFUL, parse(refused, ResultExceptionAction.RESULT_EXCEPTION_ON_GENERAL_ERROR).getStatus());
		try {
			parse(refused, ResultExceptionAction.RESULT_EXCEPTION_ON_UNSUCCESSFUL);
			fail("an unsuccessful result throws");
		} catch (ResultException e) {
			assertEquals(14, e.getCode());
			assertEquals("Gateway", e.getSource());
			assertEquals("[14] Invalid card number", e.getMessage());
		}
		try {
			// The constructor taking a code and a message stands for an error raised in the
			// client, so its source is the client's own, and it throws under ON_GENERAL_ERROR.
			new ResponseParser(255, "Connection error", ResultExceptionAction.RESULT_EXCEPTION_ON_GENERAL_ERROR);
			fail("a general error throws");
		} catch (ResultException e) {
			assertEquals("cyviFen.Client", e.getSource());
			assertEquals("0x80046000", e.getNumber());
		}
		try {
			// Even with throwing off, an answer that cannot be parsed throws, and its message
			// starts with code 255.
			new ResponseParser("<V_XML><Result", ResultExceptionAction.RESULT_EXCEPTION_THROWING_OFF);
			fail("a corrupt answer throws");
		} catch (ResultException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("[255] Corrupt message recieved from the server"));
		}
	}
}
