/*
 * Checks CurrentSettings against its settings file: the defaults written on first use, migration
 * of a legacy file, per-gateway default and certificate IDs, and URL parts and proxy details read
 * from the file. home is an instance @Rule, so JUnit applies ClientHome.kept around each test
 * rather than once per class. The last test plays the proxy on a real socket and reads the request
 * line and headers that the client sends through it.
 */
package com.cyvifen.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cyvifen.ClientHome;
import com.cyvifen.enterprise.CertificateErrorListener;
import com.cyvifen.enterprise.EnterpriseClient;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;

/** The settings file: defaults, the legacy file, per-gateway values, URL parts and proxy. */
public class CurrentSettingsTest {

	@Rule
	public final TestRule home = ClientHome.kept();

	@Test
	public void defaultsAreWrittenOnFirstUse() throws Exception {
		// Eight gateways are listed, and by the next line the settings file exists in the home
		// folder.
		assertEquals(8, CurrentSettings.getAvailibleGateways().length);
		assertTrue(new File(ClientHome.CORVEX, "CorvexClient.config").exists());
		// No default gateway exists until one is set.
		assertNull(CurrentSettings.getGateway(null));
		assertEquals(60, CurrentSettings.getTimeout());
		assertEquals(120, CurrentSettings.getFileTransferTimeout());
		assertTrue(CurrentSettings.isVXML2());
		assertFalse(CurrentSettings.allowSetXml());
		assertEquals(new File(ClientHome.CORVEX, "security" + File.separator + "Corvex.keys"), CurrentSettings.getKeyStore_File());
		assertEquals(new File(ClientHome.CORVEX, "logs" + File.separator + "CorvexClientErrors%g.txt").getAbsolutePath(),
				CurrentSettings.getErrorFile());
		assertEquals("Corvex", CurrentSettings.getKeyStore_Password());
		assertEquals("changeit", CurrentSettings.getCACerts_Password());
		// Each URL is built from https, the gateway's address, port 443 and a default path; upload
		// and download have their own default paths.
		assertEquals("https://gateway1.example:443/CorvexGateway/Gateway.aspx", EnterpriseClient.createUrl("nedbank").toString());
		assertEquals("https://gateway2.example:443/CorvexLoader/Upload.aspx", EnterpriseClient.uploadUrl("cbz").toString());
		assertEquals("https://gateway5.example:443/CorvexLoader/Download.aspx", EnterpriseClient.downloadUrl("iveriqa").toString());
	}

	@Test
	public void legacyClientconfigIsMigratedAndRemoved() throws Exception {
		File legacy = new File(ClientHome.CORVEX, "clientconfig");
		legacy.getParentFile().mkdirs();
		// The legacy file uses an old gateway name, a timeout of 30 and its own address and path.
		Files.write(legacy.toPath(), ("<XML><GATEWAYS><DEFAULTS><VERSION>1.0</VERSION><TIMEOUT>30</TIMEOUT></DEFAULTS>"
				+ "<GATEWAY Name='nedcor'><ADDRESS>old.example</ADDRESS><PATH>/old/path.asp</PATH></GATEWAY></GATEWAYS></XML>").getBytes());

		// Reading the version triggers migration: the legacy file is removed and the new file
		// written. The timeout of 30 and the address are carried over to the current gateway name.
		assertEquals("2.0", CurrentSettings.getVersion());
		assertFalse(legacy.exists());
		assertTrue(new File(ClientHome.CORVEX, "CorvexClient.config").exists());
		assertEquals(30, CurrentSettings.getTimeout());
		assertEquals("old.example", CurrentSettings.getGatewayAddress("nedbank"));
		// The old PATH is not carried over; the current default path is used instead.
		assertEquals("/CorvexGateway/Gateway.aspx", CurrentSettings.getGatewayPath("nedbank"));
		assertTrue(ClientHome.settings().contains("<DEFAULTGATEWAY/>"));
	}

	@Test
	public void defaultGatewayAndCertificateIdPerGateway() throws Exception {
		// An unknown name leaves no default, the old name is mapped to its current one, and a
		// gateway passed in, trimmed of spaces, wins over the default.
		CurrentSettings.setGateway("nowhere");
		assertNull(CurrentSettings.getGateway(null));
		CurrentSettings.setGateway("nedcor");
		assertEquals("nedbank", CurrentSettings.getGateway(null));
		assertEquals("cbz", CurrentSettings.getGateway(" cbz "));

		// A lower-case GUID without braces is stored braced and upper-cased; the invalid value
		// that follows is ignored, so the first one stays.
		CurrentSettings.setCertificateID("cbz", "0123abcd-0123-4567-89ab-0123456789ab");
		CurrentSettings.setCertificateID("cbz", "not a guid");
		assertEquals("{0123ABCD-0123-4567-89AB-0123456789AB}", CurrentSettings.getCertificateID("cbz", null));
		// A null gateway means the default gateway, which has no ID yet, so the result is empty.
		// After the next set with a null gateway, the ID is read back under the default gateway's
		// name.
		assertEquals("", CurrentSettings.getCertificateID(null, null));
		CurrentSettings.setCertificateID(null, "11111111-2222-3333-4444-555555555555");
		assertEquals("{11111111-2222-3333-4444-555555555555}", CurrentSettings.getCertificateGuid("nedbank", "").toString());
	}

	@Test
	public void gatewayUrlPartsAndProxyComeFromTheFile() throws Exception {
		// Port 0 takes a free port; this socket plays the proxy.
		try (ServerSocket proxy = new ServerSocket(0)) {
			// Proxy host, port, user and password go into DEFAULTS. The third gateway gets SECURE
			// no, clear port 8081, and its own upload and download paths.
			ClientHome.writeSettings(ClientHome.settings()
					.replace("</DEFAULTS>", "<PROXY_HOST>localhost</PROXY_HOST><PROXY_PORT>" + proxy.getLocalPort() + "</PROXY_PORT>"
							+ "<PROXY_USERNAME>user</PROXY_USERNAME><PROXY_PASSWORD>pw</PROXY_PASSWORD></DEFAULTS>")
					.replace("<ADDRESS>gateway3.example</ADDRESS>", "<ADDRESS>gateway3.example</ADDRESS><SECURE>no</SECURE><PORT><CLEAR>8081</CLEAR></PORT>"
							+ "<UPLOADPATH>/in</UPLOADPATH><DOWNLOADPATH>/out</DOWNLOADPATH>"));

			URL url = EnterpriseClient.createUrl("ctlnigeria");
			assertEquals("http://gateway3.example:8081/CorvexGateway/Gateway.aspx", url.toString());
			assertEquals("http://gateway3.example:8081/in", EnterpriseClient.uploadUrl("ctlnigeria").toString());
			assertEquals("http://gateway3.example:8081/out", EnterpriseClient.downloadUrl("ctlnigeria").toString());

			HttpURLConnection connection = CertificateErrorListener.openConnection(url, null, 10, false);
			// The request runs on its own thread because getResponseCode blocks until this
			// thread's socket answers.
			Thread request = new Thread(() -> {
				try {
					connection.getOutputStream().close();
					connection.getResponseCode();
				} catch (Exception e) { // the answer is not what is tested
				}
			});
			request.start();
			StringBuilder head = new StringBuilder();
			try (Socket socket = proxy.accept()) {
				BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
				// Only the request line and headers are read, up to the blank line that ends them.
				for (String line = in.readLine(); line != null && line.length() > 0; line = in.readLine())
					head.append(line).append('\n');
				// A minimal empty 200 answer lets the client's call return.
				socket.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 0\r\n\r\n".getBytes());
			}
			// The join is bounded, so a request that never finishes cannot hang the test.
			request.join(10000);
			// A request sent through a proxy names the full URL in its request line, which proves
			// the proxy was used.
			assertTrue(head.toString(), head.toString().startsWith("POST http://gateway3.example:8081/CorvexGateway/Gateway.aspx "));
			// The Basic credentials must be those of the user and password set in DEFAULTS.
			assertTrue(head.toString(), head.toString().contains("Proxy-Authorization: Basic dXNlcjpwdw==\n"));
		}
	}
}
