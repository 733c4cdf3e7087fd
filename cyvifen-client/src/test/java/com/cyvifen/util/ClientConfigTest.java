/*
 * Drives the configuration menu through ClientHome's Console, answering prompts and reading what
 * is shown. It covers choosing a gateway on first start, the settings-file path shown by menu 9,
 * the address and port shown by menu 1, and menu 4 on an empty key store. HOME is a class rule, so
 * the tests share one home, and defaultGateway resets the default gateway before each test.
 */
package com.cyvifen.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cyvifen.ClientHome;
import com.cyvifen.ClientHome.Console;

import java.io.File;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TestRule;

/** ClientConfig's menu jobs that need no gateway. */
public class ClientConfigTest {

	@ClassRule
	public static final TestRule HOME = ClientHome.kept();

	/**
	 * The first-start test saves a different default, so it is set back before each test to keep
	 * the tests independent of their order.
	 */
	@Before
	public void defaultGateway() {
		CurrentSettings.setGateway("nedbank");
	}

	@Test
	public void firstStartCreatesTheSettingsAndSavesTheChosenDefaultGateway() throws Exception {
		// With the settings file removed, the Console starts as on first use and asks for a
		// gateway.
		new File(CurrentSettings.getConfigFilePath()).delete();
		Console console = new Console();
		// An unknown name makes the menu list the gateways, each indented by a tab, then print
		// "Invalid entry!" and ask again.
		String listed = console.answer("Gateway", "nowhere");
		assertTrue(listed, listed.contains("\tnedbank") && listed.contains("\tiveriqa"));
		console.waitFor("Invalid entry!");
		console.answer("Gateway", "cbz");
		console.exit();

		assertTrue(new File(CurrentSettings.getConfigFilePath()).exists());
		// The gateway chosen at the prompt is saved as the default, together with the default
		// timeout of 60.
		assertEquals("cbz", CurrentSettings.getGateway(null));
		assertEquals("60", String.valueOf(CurrentSettings.getTimeout()));
	}

	@Test
	public void menu9ShowsTheSettingsFile() throws Exception {
		Console console = new Console();
		// pasted: both answers come at once
		console.answer("Choice", "9\nX");
		String shown = console.waitFor("Exit.");
		assertTrue(shown, shown.contains("The configuration file location is: . . ."));
		assertTrue(shown, shown.contains(new File(ClientHome.CORVEX, "CorvexClient.config").getAbsolutePath()));
	}

	@Test
	public void menu1ShowsTheAddressAndThePortThatTheSecureFlagPicks() throws Exception {
		// The second gateway gets SECURE off and both a clear port and a secure port. The empty
		// answer keeps the default gateway, which still shows https on 443, while the second
		// gateway shows http on its clear port, 8081.
		ClientHome.writeSettings(ClientHome.settings().replace("<ADDRESS>gateway2.example</ADDRESS>",
				"<ADDRESS>gateway2.example</ADDRESS><SECURE>off</SECURE><PORT><CLEAR>8081</CLEAR><SECURE>4443</SECURE></PORT>"));
		Console console = new Console();
		console.answer("Choice", "1");
		console.answer("Gateway", "");
		console.answer("Choice", "1");
		console.answer("Gateway", "host");
		String shown = console.exit();
		assertTrue(shown, shown.contains("URL: gateway1.example\nPort: 443"));
		assertTrue(shown, shown.contains("'https://gateway1.example:443'"));
		assertTrue(shown, shown.contains("URL: gateway2.example\nPort: 8081"));
		assertTrue(shown, shown.contains("'http://gateway2.example:8081'"));
	}

	@Test
	public void menu4OnAnEmptyKeyStoreFindsNoCertificates() throws Exception {
		Console console = new Console();
		console.answer("Choice", "4");
		String shown = console.exit();
		// An empty key store prints the heading and then the no-certificates line directly below
		// it.
		assertTrue(shown, shown.contains("The availible certificateIDs are:...\nNo certificates were found"));
	}
}
