package com.cyvifen.enterprise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.cyvifen.ClientHome.assertRefused;

import com.cyvifen.ClientHome;
import com.cyvifen.security.CertificateManager;
import com.cyvifen.util.CurrentSettings;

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

	@BeforeClass
	public static void certificateInTheKeyStore() throws Exception {
		// the keys and self-signed entry that a certificate request makes first
		new CertificateManager().createSelfSignedEntry(CERTIFICATE, new char[0], CERTIFICATE, "a@b.example", "Retail", "XYZ", "Town", "State", "ZA");
	}

	@Test
	public void debitRequestIsLoggableWithTheCardNumberMasked() throws Exception {
		Enterprise enterprise = new Enterprise("nedbank", CERTIFICATE);
		enterprise.debit(APPLICATION.toLowerCase(), "Test", "order-1");
		enterprise.setAttribute("Trial", "False");
		enterprise.setTag("Amount", "100");
		enterprise.setTag("CCNumber", "4242424242424242");
		enterprise.openElement("Card");
		enterprise.setAttribute("Present", "No");
		enterprise.setValue("visa");
		enterprise.closeElement();
		enterprise.setTag("CardZipCode", "2000");
		String xml = enterprise.getLoggableRequest().replaceAll(">\\s+<", "><");

		assertTrue(xml, xml.contains("?><V_XML CertificateID=\"" + CERTIFICATE + "\" Direction=\"Request\" ProductType=\"Enterprise\""));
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
		assertRefused("Cannot prepare more than one action before an execute", () -> enterprise.ping(APPLICATION, "Test"));
		assertRefused("Currency is a tag, not an attribute", () -> enterprise.setAttribute("Currency", "ZAR"));
		assertRefused("The CertificateID can only be set once", () -> enterprise.setCertificateID("{99999999-2222-3333-4444-555555555555}"));
		assertRefused("execute() or executeAsync() must be called before this method is allowed", () -> enterprise.getResultStatus());
		assertRefused("Method not implemented", () -> enterprise.setXml("<V_XML/>"));

		enterprise.reset();
		enterprise.enquiryPAN(APPLICATION, "Live");
		assertTrue(enterprise.getLoggableRequest().contains("<Enquiry ApplicationID=\"" + APPLICATION + "\" Command=\"PAN\" Mode=\"Live\"/>"));

		Enterprise noCertificate = new Enterprise();
		noCertificate.setGateway("nedbank");
		assertRefused("setCertificateID() must be called before this method is allowed", () -> noCertificate.debit(APPLICATION, "Test", "r"));
		assertRefused("certificate not installed", () -> noCertificate.setCertificateID("{99999999-2222-3333-4444-555555555555}"));
		noCertificate.prepare("Security", "GetTrack2SessionKey", null, "Live");
		assertTrue(noCertificate.getLoggableRequest().contains("CertificateID=\"\""));
		assertFalse(CurrentSettings.allowSetXml());
	}
}
