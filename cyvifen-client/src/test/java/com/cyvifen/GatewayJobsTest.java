/*
 * Runs the gateway jobs end to end against a GatewayStandIn on local ports, with the settings
 * rewritten so one gateway entry points at its HTTPS port and another at its HTTP port. The tests
 * share state through static fields and the server's data directory: b saves the certificate id
 * that later tests use, c retrieves the certificate that d validates and g renews, and m downloads
 * the files l uploaded. NAME_ASCENDING order is therefore required. Menu tests drive ClientConfig
 * through ClientHome.Console, answering each prompt by its label, while library tests call
 * Enterprise and FileTransfer directly.
 */
package com.cyvifen;

import static com.cyvifen.ClientHome.assertRefused;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.cyvifen.ClientHome.Console;
import com.cyvifen.enterprise.Enterprise;
import com.cyvifen.enterprise.FileTransfer;
import com.cyvifen.enterprise.ResultExceptionAction;
import com.cyvifen.enterprise.ResultStatus;
import com.cyvifen.standin.GatewayStandIn;
import com.cyvifen.util.CurrentSettings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.time.Year;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runners.MethodSorters;

/**
 * The jobs that talk to the gateway, against the stand-in in stubs/: ClientConfig's menu over
 * HTTPS (gateway nedbank) in the order a merchant takes it, then the library, partly over HTTP
 * (gateway iveriqa).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GatewayJobsTest {
	static final String APPLICATION = "{11111111-2222-3333-4444-555555555555}";
	/**
	 * Expiry in MMYYYY form: month 12 of the year five years ahead, so it stays in the future
	 * whenever the tests run.
	 */
	static final String GOOD_EXPIRY = "12" + (Year.now().getValue() + 5);
	static GatewayStandIn gateway;
	static File data, work;
	/**
	 * Set by test b from the screen and read by every later test, so those tests only pass after b
	 * in the same run.
	 */
	static String certificateId;

	@ClassRule
	public static final TestRule HOME = ClientHome.kept();

	@BeforeClass
	public static void startTheGatewayAndPointTheSettingsAtIt() throws Exception {
		// data goes to GatewayStandIn, which keeps what it issues under it (test g reads
		// ids/<id>.pem from it); work holds the files the upload and download tests make.
		data = Files.createTempDirectory("gateway").toFile();
		work = Files.createTempDirectory("files").toFile();
		// Both ports are given as 0; the ports actually bound are read back through securePort()
		// and clearPort() when the settings are rewritten.
		gateway = GatewayStandIn.start(0, 0, data);
		// The first address becomes a local HTTPS entry on the secure port and the second a local
		// HTTP entry on the clear port. ALLOWSETXML is added to the defaults for test j's setXml.
		// writeSettings stamps a new modification time so cached settings are reread.
		ClientHome.writeSettings(ClientHome.settings()
				.replace("<ADDRESS>gateway1.example</ADDRESS>",
						"<ADDRESS>localhost</ADDRESS><SECURE>on</SECURE><PORT><SECURE>" + gateway.securePort() + "</SECURE></PORT>")
				.replace("<ADDRESS>gateway5.example</ADDRESS>",
						"<ADDRESS>localhost</ADDRESS><SECURE>off</SECURE><PORT><CLEAR>" + gateway.clearPort() + "</CLEAR></PORT>")
				.replace("</DEFAULTS>", "<ALLOWSETXML>true</ALLOWSETXML></DEFAULTS>"));
		// The default gateway, used by prompts answered with an empty line and by the Enterprise
		// and FileTransfer objects built with a null gateway.
		CurrentSettings.setGateway("nedbank");
	}

	@AfterClass
	public static void stopAndRestore() throws Exception {
		// Only the server and the temp directories are undone here; the class rule restores the
		// settings and the truststore afterwards.
		gateway.stop();
		ClientHome.delete(data.toPath());
		ClientHome.delete(work.toPath());
	}

	/**
	 * Counts the roots this client added to the JRE truststore: aliases with the cyvifen: prefix
	 * whose subject names the server's root CA. The store is opened with changeit, the JDK default
	 * password.
	 */
	static int storedRoots() throws Exception {
		KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
		try (FileInputStream in = new FileInputStream(CurrentSettings.DEFAULT_CACERTS_FILE)) {
			trusted.load(in, "changeit".toCharArray());
		}
		int roots = 0;
		for (String alias : Collections.list(trusted.aliases()))
			if (alias.startsWith("cyvifen:")
					&& ((X509Certificate) trusted.getCertificate(alias)).getSubjectX500Principal().getName().contains("Gateway Stand-in Root CA"))
				roots++;
		return roots;
	}

	@Test
	public void a_menuAStoresTheUntrustedRootOnce() throws Exception {
		Console console = new Console();
		console.answer("Choice", "A");
		console.answer("Gateway [nedbank]", "");
		assertTrue(console.exit().contains("nedbank CA Retrieved successfully"));
		// The count must stay at 1 after the second fetch below, so fetching a root already stored
		// must not add a second alias.
		assertEquals(1, storedRoots());

		// This Console gets menu A and the gateway as arguments, so no prompt is answered; waiting
		// for the message is enough because the program thread is a daemon.
		new Console("A", "nedbank").waitFor("nedbank CA Retrieved successfully");
		assertEquals(1, storedRoots());
	}

	@Test
	public void b_menu2RequestsACertificate() throws Exception {
		Console console = new Console();
		console.answer("Choice", "2");
		console.answer("Gateway", "");
		console.answer("User Group", "12");
		console.answer("Email Address", "merchant@shop.example");
		console.answer("Organizational Unit", "Retail");
		console.answer("Organization", "Shop");
		console.answer("City or Locality", "Town");
		console.answer("Province or State", "State");
		console.answer("Country Code", "za");
		console.answer("Is this information correct?", "Y");
		console.waitFor("Default CertificateID set to ");
		// Once the marker is consumed, waitFor returns the text up to the next newline, which is
		// the id alone.
		certificateId = console.waitFor("\n").trim();
		// After 2 the menu offers 3 as its default; answering 4 instead shows the status, which
		// must read Pending before any retrieval.
		console.answer("Choice [3]", "4");
		String screen = console.exit();

		assertTrue(screen, screen.contains("Certificate ID " + certificateId + " received."));
		assertTrue(screen, screen.contains("Certificate signing request submitted."));
		assertTrue(screen, screen.contains(certificateId + " : Pending"));
		// The id must also be saved as the gateway's default, which later tests rely on when they
		// leave the CertificateID prompt empty.
		assertEquals(certificateId, CurrentSettings.getCertificateID("nedbank", null));
	}

	@Test
	public void c_menu3RetrievesTheIssuedCertificate() throws Exception {
		// a reply whose root no store trusts is refused (over HTTP, with the root taken away)
		byte[] trusted = Files.readAllBytes(CurrentSettings.DEFAULT_CACERTS_FILE.toPath());
		// ClientHome.cacerts holds the truststore as it was before test a stored the root, so
		// writing it back removes the root; the current bytes are kept to restore it. The HTTP
		// gateway is used so the connection itself needs no trust and the refusal comes from the
		// reply's chain.
		Files.write(CurrentSettings.DEFAULT_CACERTS_FILE.toPath(), ClientHome.cacerts);
		Console console = new Console();
		console.answer("Choice", "3");
		console.answer("Gateway", "iveriqa");
		console.answer("CertificateID", certificateId);
		console.waitFor("Top-level certificate in reply is not trusted");
		Files.write(CurrentSettings.DEFAULT_CACERTS_FILE.toPath(), trusted);

		console.answer("Choice", "3");
		console.answer("Gateway", "nedbank");
		// The prompt now offers the id from b as its default, so an empty answer takes it.
		console.answer("CertificateID [" + certificateId + "]", "");
		console.waitFor("Certificate retrieved.");
		console.answer("Choice [4]", "4");
		String screen = console.exit();
		assertTrue(screen, screen.contains(certificateId + " : Issued : Gateway Stand-in Root CA"));
	}

	@Test
	public void d_menu5ValidatesAndMenu6PingsWithTheCertificate() throws Exception {
		// Every prompt but ApplicationID is left empty, so gateway, certificate id and mode come
		// from the defaults; after 5 the menu offers 6.
		Console console = new Console();
		console.answer("Choice", "5");
		console.answer("Gateway", "");
		console.answer("CertificateID", "");
		console.answer("Choice [6]", "6");
		console.answer("Gateway", "");
		console.answer("CertificateID", "");
		console.answer("ApplicationID", APPLICATION);
		console.answer("Mode", "");
		String screen = console.exit();
		assertTrue(screen, screen.contains("The Certificate was validated succesfully.\n          Request ID : {"));
		assertTrue(screen, screen.contains("The Gateway Ping was successful:\n          Request ID : {"));
	}

	@Test
	public void e_menu7ShowsTheResultFieldsOrTheRefusal() throws Exception {
		Console console = new Console();
		console.answer("Choice", "7");
		console.answer("Gateway", "");
		console.answer("CertificateID", "");
		console.answer("ApplicationID", APPLICATION);
		// The card number is the shown default; only the expiry is replaced by one in the future.
		console.answer("Credit Card Number [4242424242424242]", "");
		console.answer("Expiry Date (MMYYYY) [052009]", GOOD_EXPIRY);
		console.answer("Currency", "ZAR");
		console.waitFor("Choice [8]");
		// The merchant reference holds the time to the second: a new second makes a new one.
		Thread.sleep(1100);
		// An empty label makes waitFor match at once, so the answer is typed after the next " : ",
		// the rest of the Choice [8] prompt.
		console.answer("", "7");
		console.answer("Gateway", "");
		console.answer("CertificateID", "");
		// The second run answers every prompt with an empty line and so takes whatever defaults
		// the program shows.
		console.answer("ApplicationID", "");
		console.answer("Credit Card Number", "");
		console.answer("Expiry Date", "");
		console.answer("Currency", "");
		String screen = console.exit();
		assertTrue(screen, screen.contains("The transaction was processed successfully :"));
		assertTrue(screen, screen.contains("      Application ID : " + APPLICATION + "\n                Mode : Test\n"));
		assertTrue(screen, screen.contains("              Amount : 1\n  Authorisation Code : "));
		// The index must be 36 upper-case hex digits and dashes inside braces.
		assertTrue(screen, screen.matches("(?s).*   Transaction Index : \\{[0-9A-F-]{36}\\}.*"));
		assertTrue(screen, screen.contains("  Return value : -1\n          Code : 16\n        Source : Gateway stand-in\n"));
	}

	@Test
	public void f_menuBKeepsTheTrack2KeyForTheDay() throws Exception {
		Console console = new Console();
		console.answer("Choice", "B");
		console.answer("Gateway", "");
		console.answer("Mode", "Live");
		console.waitFor("Track2 Session Key obtained succesfully:");
		// waitFor("\n\n") takes the key block up to the blank line that ends it; the key must be
		// two hex strings joined by a colon.
		String first = console.waitFor("\n\n").trim();
		console.answer("Choice", "B");
		console.answer("Gateway", "");
		console.answer("Mode", "Live");
		console.waitFor("Track2 Session Key obtained succesfully:");
		String second = console.waitFor("\n\n").trim();
		console.exit();
		assertTrue(first, first.matches("[0-9A-F]+:[0-9A-F]+"));
		// Both requests must give the same key, and the settings file must now hold the live
		// Track2 session data.
		assertEquals(first, second);
		assertTrue(ClientHome.settings().contains("<LIVETRACK2SESSIONDATA>"));
	}

	@Test
	public void g_menu0RenewsTheCertificate() throws Exception {
		// The certificate the server issued for b's id, read before the renewal so its bytes can
		// be compared afterwards.
		File issued = new File(data, "ids" + File.separator + certificateId + ".pem");
		byte[] before = Files.readAllBytes(issued.toPath());
		Console console = new Console();
		console.answer("Choice", "0");
		console.answer("Gateway", "");
		console.answer("User Group", "12");
		console.answer("CertificateID", "");
		console.answer("Email Address", "merchant@shop.example");
		console.answer("Organizational Unit", "");
		console.answer("Organization", "");
		console.answer("City or Locality", "");
		console.answer("Province or State", "");
		console.answer("Country Code", "ZA");
		// An empty answer takes the offered choice; the menu then offers 3, which retrieves the
		// renewed certificate, and 5 validates it.
		console.answer("Is this information correct?", "");
		console.answer("Choice [3]", "3");
		console.answer("Gateway", "");
		console.answer("CertificateID", "");
		console.answer("Choice [4]", "5");
		console.answer("Gateway", "");
		console.answer("CertificateID", "");
		String screen = console.exit();
		assertTrue(screen, screen.contains("Certificate ID " + certificateId + " renewal sent."));
		assertTrue(screen, screen.contains("Certificate retrieved."));
		assertTrue(screen, screen.contains("The Certificate was validated succesfully."));
		assertFalse(java.util.Arrays.equals(before, Files.readAllBytes(issued.toPath())));
	}

	@Test
	public void h_enterpriseExecutesAndReadsTheResult() throws Exception {
		// nanoTime keeps the reference unused, since the second debit below shows that a repeated
		// reference gets the earlier result.
		String reference = "order-" + System.nanoTime();
		// The null gateway and certificate id fall back to the defaults set in @BeforeClass and by
		// test b.
		Enterprise enterprise = new Enterprise(null, null);
		enterprise.debit(APPLICATION, "Test", reference);
		enterprise.setTag("Amount", "250");
		enterprise.setTag("CCNumber", "4111111111111111");
		enterprise.setTag("ExpiryDate", GOOD_EXPIRY);
		assertEquals(ResultStatus.SUCCESSFUL, enterprise.execute());
		assertEquals(0, enterprise.getResultCode());
		assertEquals("Gateway stand-in", enterprise.getResultSource());
		assertEquals("250", enterprise.getTag("Amount"));
		assertEquals(reference, enterprise.getAttribute("MerchantReference"));
		assertEquals("Test", enterprise.getTag("Mode"));
		assertTrue(enterprise.getTag("AuthorisationCode").matches("[0-9]{6}"));
		assertFalse(enterprise.isResultPrevious());
		String index = enterprise.getTag("TransactionIndex");

		// reset() clears the request. The repeat with the same reference and no card must come
		// back flagged as previous, with the same TransactionIndex.
		enterprise.reset();
		enterprise.debit(APPLICATION, "Test", reference);
		enterprise.setTag("Amount", "250");
		assertEquals(ResultStatus.SUCCESSFUL, enterprise.execute());
		assertTrue(enterprise.isResultPrevious());
		assertEquals(index, enterprise.getTag("TransactionIndex"));

		enterprise.reset();
		enterprise.authorisation(APPLICATION, "Test", reference + "-2");
		enterprise.setTag("Amount", "1.50");
		enterprise.setTag("CCNumber", "4111111111111111");
		enterprise.setTag("ExpiryDate", GOOD_EXPIRY);
		// An authorisation for 1.50 must be refused with code 11; the status value -1 matches the
		// Return value the menu prints for a refusal.
		assertEquals(ResultStatus.UNSUCCESSFUL, enterprise.execute());
		assertEquals(11, enterprise.getResultCode());
		assertEquals("-1", String.valueOf(enterprise.getResultStatus().getValue()));

		enterprise.reset();
		enterprise.enquiryPAN(APPLICATION, "Live");
		// This number differs from the accepted one only in its last digit and must be refused
		// with code 14.
		enterprise.setTag("CCNumber", "4111111111111112");
		enterprise.setTag("ExpiryDate", GOOD_EXPIRY);
		assertEquals(ResultStatus.UNSUCCESSFUL, enterprise.execute());
		assertEquals(14, enterprise.getResultCode());
		assertEquals("Invalid card number", enterprise.getResultDescription());
	}

	@Test
	public void i_executeAsyncNotifiesTheListenersAndFetchReadsTheAnswerOnce() throws Exception {
		// RESULT_EXCEPTION_ON_UNSUCCESSFUL makes an unsuccessful answer come out of fetch() as a
		// ResultException, as the second request shows.
		Enterprise enterprise = new Enterprise("iveriqa", certificateId, ResultExceptionAction.RESULT_EXCEPTION_ON_UNSUCCESSFUL);
		CountDownLatch done = new CountDownLatch(1);
		// A one-element array lets the handler, which may run on another thread, hand back the
		// RequestID; returning from await makes that write visible here.
		String[] seen = new String[1];
		enterprise.addEnterpriseEventHandler(sender -> {
			seen[0] = sender.getTag("RequestID");
			done.countDown();
		});
		enterprise.ping(APPLICATION, "Live");
		enterprise.executeAsync();
		// fetch() returns the asynchronous answer; afterwards nothing is pending and the end is
		// reached, so a second fetch() is refused.
		assertEquals(ResultStatus.SUCCESSFUL, enterprise.fetch());
		assertFalse(enterprise.mustWait());
		assertTrue(enterprise.isEOF());
		assertTrue(done.await(10, TimeUnit.SECONDS));
		assertTrue(seen[0], seen[0].startsWith("{"));
		assertRefused("A fetch() was called after the end-of-file was reached", enterprise::fetch);

		Enterprise refused = new Enterprise("iveriqa", certificateId, ResultExceptionAction.RESULT_EXCEPTION_ON_UNSUCCESSFUL);
		refused.credit(APPLICATION, "Test", "r");
		refused.setTag("CCNumber", "4111111111111111");
		refused.setTag("ExpiryDate", "012001");
		refused.setTag("Amount", "5");
		refused.executeAsync();
		// The past expiry 012001 makes fetch() throw with code 16, and getResultCode() still gives
		// 16 after the throw.
		assertRefused("[16] Invalid expiry date or card expired", refused::fetch);
		assertEquals(16, refused.getResultCode());
	}

	@Test
	public void j_setXmlSendsTheGivenRequestAndGetXmlShowsTheAnswer() throws Exception {
		Enterprise enterprise = new Enterprise();
		enterprise.setGateway("iveriqa");
		// A hand-written request with single-quoted attributes, sent to the HTTP gateway.
		enterprise.setXml("<V_XML CertificateID='" + certificateId + "'><System ApplicationID='" + APPLICATION
				+ "' Mode='Live' Command='Ping'/></V_XML>");
		// Before sending, the loggable request already carries a Direction attribute set to
		// Request.
		assertTrue(enterprise.getLoggableRequest().contains("Direction=\"Request\""));
		assertRefused("Unable to modify XML once 'setXML()' has been called", () -> enterprise.setTag("Amount", "1"));
		assertEquals(ResultStatus.SUCCESSFUL, enterprise.execute());
		String answer = enterprise.getXml();
		// The answer comes back reserialised, with double quotes and Command before Mode, not in
		// the order sent.
		assertTrue(answer, answer.contains("<System ApplicationID=\"" + APPLICATION + "\" Command=\"Ping\" Mode=\"Live\""));
		assertEquals(answer, enterprise.getLoggableResponse());
	}

	@Test
	public void k_getTrack2SessionKeyFromTheLibrary() throws Exception {
		// For the HTTP gateway the key must be the same whether b's id or null is given, and it
		// must differ from the HTTPS gateway's key.
		String key = new Enterprise("iveriqa", certificateId).getTrack2SessionKey("Test");
		assertTrue(key, key.matches("[0-9A-F]+:[0-9A-F]+"));
		assertEquals(key, new Enterprise("iveriqa", null).getTrack2SessionKey("Test"));
		assertNotEquals(key, new Enterprise("nedbank", null).getTrack2SessionKey("Test"));
	}

	@Test
	public void l_uploadZipsAPlainFilePostsAZipAsItIsAndRefusesTheSameNameTwice() throws Exception {
		// A plain CSV and a one-entry zip to upload; test m downloads both.
		File plain = new File(work, "batch.csv");
		Files.write(plain.toPath(), "1,2,3\n".getBytes());
		File zip = new File(work, "pack.zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			out.putNextEntry(new ZipEntry("inside.txt"));
			out.write("packed".getBytes());
		}

		FileTransfer transfer = new FileTransfer("iveriqa", certificateId);
		transfer.setCommand("upload");
		// A plain file is zipped before posting and stored under its name plus .zip. A zip is
		// posted as it is, so the stored size equals its length, and posting that name again
		// returns 101 with an unsuccessful status.
		assertEquals(0, transfer.upload(plain.getPath()));
		assertEquals("batch.csv.zip", transfer.getAttribute("FileName"));
		assertEquals(0, transfer.upload(zip.getPath()));
		assertEquals("pack.zip", transfer.getAttribute("FileName"));
		assertEquals(String.valueOf(zip.length()), transfer.getAttribute("Size"));
		assertEquals(101, transfer.upload(zip.getPath()));
		assertEquals(ResultStatus.UNSUCCESSFUL, transfer.getResultStatus());

		// A null gateway sends to the HTTPS default; the command is given capitalised, and a name
		// not yet uploaded avoids the duplicate refusal.
		FileTransfer secure = new FileTransfer(null, null);
		secure.setCommand("Upload");
		File other = new File(work, "other.csv");
		Files.write(other.toPath(), "4\n".getBytes());
		assertEquals(0, secure.upload(other.getPath()));
	}

	@Test
	public void m_downloadKeepsAZipUnzipsTheFirstEntryOrGivesTheRefusal() throws Exception {
		FileTransfer transfer = new FileTransfer("iveriqa", certificateId);
		transfer.setCommand("download");
		File kept = new File(work, "pack.zip");
		File copy = new File(work, "copy.zip");
		transfer.setTag("FileName", "pack.zip");
		// A target ending in .zip gets the stored archive byte for byte; batch.csv.zip saved to a
		// .csv path gets its first entry unpacked, the line test l uploaded.
		assertEquals(ResultStatus.SUCCESSFUL, transfer.download(copy.getPath()));
		assertArrayEquals(Files.readAllBytes(kept.toPath()), Files.readAllBytes(copy.toPath()));

		File single = new File(work, "batch-copy.csv");
		transfer.setTag("FileName", "batch.csv.zip");
		assertEquals(ResultStatus.SUCCESSFUL, transfer.download(single.getPath()));
		assertEquals("1,2,3\n", new String(Files.readAllBytes(single.toPath())));

		assertEquals(ResultStatus.UNSUCCESSFUL, transfer.download(new File(work, "missing.zip").getPath()));
		// A name the server does not hold must give code 100.
		assertEquals(100, transfer.getResultCode());
		assertTrue(transfer.getResultDescription().contains("missing.zip"));
		try (ZipFile zip = new ZipFile(copy)) {
			assertEquals("inside.txt", zip.entries().nextElement().getName());
		}

		// a corrupt archive is an error, not an empty file
		byte[] broken = Files.readAllBytes(kept.toPath());
		// A zip local file header is 30 bytes, with the low bytes of the name and extra-field
		// lengths at offsets 26 and 28, so this index is the entry's first data byte: for
		// inside.txt, 30 + 10 + the extra length. 0xFF sets the final-block bit and block type 3,
		// which deflate reserves.
		broken[30 + broken[26] + broken[28]] = (byte) 0xFF; // the entry's data starts with an invalid block
		File corrupt = new File(work, "corrupt.zip");
		Files.write(corrupt.toPath(), broken);
		FileTransfer upload = new FileTransfer("iveriqa", certificateId);
		upload.setCommand("upload");
		// The server stores the broken archive as it is; unpacking it on download must raise a
		// ResultException saying Corrupt archive.
		assertEquals(0, upload.upload(corrupt.getPath()));
		transfer.setTag("FileName", "corrupt.zip");
		assertRefused("Corrupt archive", () -> transfer.download(new File(work, "corrupt.txt").getPath()));
	}
}
