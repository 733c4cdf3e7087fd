/*
 * Checks, without sending anything, the request XML that Enterprise builds, the refusals raised
 * when calls come in the wrong order or with wrong names, a fetch that gets no answer, and the
 * proxy-only credentials. It also checks the key entry and signing request that CertificateManager
 * makes. HOME is a class rule, so the home that ClientHome.kept sets up serves every test here.
 * certificateInTheKeyStore runs once, before any test, and stores the entry for CERTIFICATE that
 * the Enterprise objects and the certificate test below rely on.
 */
package com.cyvifen.enterprise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.cyvifen.ClientHome.assertRefused;

import com.cyvifen.ClientHome;
import com.cyvifen.security.CertificateManager;
import com.cyvifen.util.CurrentSettings;

import java.net.Authenticator.RequestorType;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.Base64;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.jce.PKCS10CertificationRequest;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TestRule;

/** Requests as the Enterprise component builds them, before anything is sent. */
public class EnterpriseRequestTest {
	static final String CERTIFICATE = "{0123ABCD-0123-4567-89AB-0123456789AB}";
	static final String APPLICATION = "{11111111-2222-3333-4444-555555555555}";

	@ClassRule
	public static final TestRule HOME = ClientHome.kept();

	/**
	 * Runs once per class, so every test shares this single entry; the certificate test reads it
	 * back instead of making its own.
	 */
	@BeforeClass
	public static void certificateInTheKeyStore() throws Exception {
		// the keys and self-signed entry that a certificate request makes first
		new CertificateManager().createSelfSignedEntry(CERTIFICATE, new char[0], CERTIFICATE, "a@b.example", "Retail", "XYZ, Inc.", "Town", "State", "ZA");
	}

	@Test
	public void debitRequestIsLoggableWithTheCardNumberMasked() throws Exception {
		Enterprise enterprise = new Enterprise("nedbank", CERTIFICATE);
		// APPLICATION is passed in lower case while the assertion below expects it exactly as
		// declared, braced and upper case, so the ID is normalised on the way into the request.
		enterprise.debit(APPLICATION.toLowerCase(), "Test", "order-1");
		// The attribute lands on the Transaction element that debit opened, because that element
		// is still the current one.
		enterprise.setAttribute("Trial", "False");
		enterprise.setTag("Amount", "100");
		enterprise.setTag("CCNumber", "4242424242424242");
		// openElement makes Card current so that the attribute and value go onto it; closeElement
		// returns to Transaction, so CardZipCode becomes a sibling of Card.
		enterprise.openElement("Card");
		enterprise.setAttribute("Present", "No");
		enterprise.setValue("visa");
		enterprise.closeElement();
		enterprise.setTag("CardZipCode", "2000");
		// Whitespace between tags is removed so the assertions match however the loggable form is
		// indented.
		String xml = enterprise.getLoggableRequest().replaceAll(">\\s+<", "><");

		// The leading "?>" requires the V_XML root to follow the XML declaration directly.
		assertTrue(xml, xml.contains("?><V_XML CertificateID=\"" + CERTIFICATE + "\" Direction=\"Request\" ProductType=\"Enterprise\""));
		// Children keep the order in which they were set. The tag set as CardZipCode comes out as
		// CardZIPCode, and the card number is replaced by six asterisks.
		assertTrue(xml, xml.contains("<Transaction ApplicationID=\"" + APPLICATION + "\" Command=\"Debit\" Mode=\"Test\" Trial=\"False\">"
				+ "<MerchantReference>order-1</MerchantReference><Amount>100</Amount><CCNumber>******</CCNumber>"
				+ "<Card Present=\"No\">visa</Card><CardZIPCode>2000</CardZIPCode></Transaction>"));
		// the masking is the log's alone
		assertTrue(enterprise.getLoggableRequest().contains("******"));
	}

	@Test
	public void requestRulesRefuseWhatTheGatewayCannotTake() throws Exception {
		Enterprise enterprise = new Enterprise("nedbank", CERTIFICATE);
		assertRefused("ApplicationID Error", () -> enterprise.credit("not-a-guid", "Test", "r"));
		enterprise.authorisation(APPLICATION, "Test", "r");
		// A second action is refused while authorisation is still pending, because only one action
		// may be prepared per execute.
		assertRefused("Cannot prepare more than one action before an execute", () -> enterprise.ping(APPLICATION, "Test"));
		// Currency is refused as an attribute whatever its value; both values are tried to show
		// this.
		assertRefused("Currency is a tag, not an attribute", () -> enterprise.setAttribute("Currency", "ZAR"));
		assertRefused("Currency is a tag, not an attribute", () -> enterprise.setAttribute("Currency", "USD"));
		assertRefused("The CertificateID can only be set once", () -> enterprise.setCertificateID("{99999999-2222-3333-4444-555555555555}"));
		assertRefused("execute() or executeAsync() must be called before this method is allowed", () -> enterprise.getResultStatus());
		assertRefused("Method not implemented", () -> enterprise.setXml("<V_XML/>"));

		// reset drops the pending authorisation, so a fresh action can be prepared on the same
		// object.
		enterprise.reset();
		enterprise.enquiryPAN(APPLICATION, "Live");
		assertTrue(enterprise.getLoggableRequest().contains("<Enquiry ApplicationID=\"" + APPLICATION + "\" Command=\"PAN\" Mode=\"Live\"/>"));
		// one close too many stays at the root
		enterprise.closeElement();
		// The second close has nothing left to leave, and the assertion below shows Amount placed
		// after the self-closed Enquiry, directly under V_XML.
		enterprise.closeElement();
		enterprise.setTag("Amount", "1");
		assertTrue(enterprise.getLoggableRequest().replaceAll(">\\s+<", "><").contains("Mode=\"Live\"/><Amount>1</Amount></V_XML>"));

		// The no-argument constructor leaves the certificate unset, so debit refuses, and
		// setCertificateID refuses an ID that has no key-store entry.
		Enterprise noCertificate = new Enterprise();
		noCertificate.setGateway("nedbank");
		assertRefused("setCertificateID() must be called before this method is allowed", () -> noCertificate.debit(APPLICATION, "Test", "r"));
		assertRefused("certificate not installed", () -> noCertificate.setCertificateID("{99999999-2222-3333-4444-555555555555}"));
		// prepare still builds a request with no certificate set and writes the CertificateID
		// attribute as empty.
		noCertificate.prepare("Security", "GetTrack2SessionKey", null, "Live");
		assertTrue(noCertificate.getLoggableRequest().contains("CertificateID=\"\""));
		// The setXml refusal above goes with this setting, which is off here.
		assertFalse(CurrentSettings.allowSetXml());
	}

	@Test(timeout = 20000)
	public void fetchWithNoAnswerGivesUpAfterTheTimeout() throws Exception {
		Enterprise enterprise = new Enterprise();
		// With a timeout of 1, fetch must give up well inside the 20-second JUnit limit on this
		// test.
		enterprise.setTimeout(1);
		assertRefused("Timeout waiting for response", enterprise::fetch);
	}

	@Test
	public void proxyCredentialsAnswerTheProxyAlone() throws Exception {
		// The same shared authenticator gives no credentials to a server request and gives some to
		// a proxy request; only the requestor type separates the two calls.
		assertNull(CertificateErrorListener.authenticator.requestPasswordAuthenticationInstance("localhost", null, 443, "https", "", "basic", null, RequestorType.SERVER));
		assertNotNull(CertificateErrorListener.authenticator.requestPasswordAuthenticationInstance("proxy", null, 8080, "http", "", "basic", null, RequestorType.PROXY));
	}

	@Test
	public void certificateEntryAndRequestUseSha256AndRsa2048AndKeepEachNameField() throws Exception {
		CertificateManager manager = new CertificateManager();
		X509Certificate entry = (X509Certificate) manager.getCertificate(CERTIFICATE);
		assertEquals("SHA256withRSA", entry.getSigAlgName());
		assertEquals(2048, ((RSAPublicKey) entry.getPublicKey()).getModulus().bitLength());
		// getName gives the RFC 2253 form, in which a comma inside a value is escaped with a
		// backslash, so this match shows that the organisation value was kept whole rather than
		// split at its comma.
		assertTrue(entry.getSubjectX500Principal().getName(), entry.getSubjectX500Principal().getName().contains(",O=XYZ\\, Inc.,"));

		String pem = manager.createCertificateRequest(CERTIFICATE, new char[0]);
		// The PEM armour lines are stripped, and the MIME decoder skips the line breaks in the
		// base64 body; the empty password matches the one the entry was created with.
		PKCS10CertificationRequest request = new PKCS10CertificationRequest(Base64.getMimeDecoder().decode(pem.replaceAll("-----[A-Z ]+-----", "")));
		// This is the standard object identifier for SHA-256 with RSA encryption, so the request
		// is signed the same way as the entry.
		assertEquals("1.2.840.113549.1.1.11", request.getSignatureAlgorithm().getObjectId().getId());
		String subject = new X500Principal(request.getCertificationRequestInfo().getSubject().getEncoded()).getName();
		assertTrue(subject, subject.contains(",O=XYZ\\, Inc.,"));
	}
}
