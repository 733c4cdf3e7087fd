/*
 * Turns on DEBUG in the settings and checks that one INFO and one SEVERE record reach the debug
 * file, the console and a local socket. The error file, held at WARNING, must get only the SEVERE
 * one. The class rule puts the client's files back afterwards.
 */
package com.cyvifen.enterprise;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cyvifen.ClientHome;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.logging.Handler;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TestRule;

/** The library's log under DEBUG: error file, debug file, console and socket. */
public class EnterpriseClientLoggingTest {

	@ClassRule
	public static final TestRule HOME = ClientHome.kept();

	@Test
	public void debugWritesEverythingEverywhereAndTheErrorFileOnlyWarnings() throws Exception {
		File debugFile = new File(ClientHome.CORVEX, "debug.txt");
		PrintStream console = System.err;
		ByteArrayOutputStream consoleText = new ByteArrayOutputStream();
		try (ServerSocket socketLog = new ServerSocket(0)) {
			ClientHome.writeSettings(ClientHome.settings().replace("</DEFAULTS>", "</DEFAULTS><DEBUG><STATUS>on</STATUS><CONSOLE>yes</CONSOLE><FILE>"
					+ debugFile.getPath() + "</FILE><ADDRESS>localhost</ADDRESS><PORT>" + socketLog.getLocalPort() + "</PORT></DEBUG>"));
			// ConsoleHandler takes System.err when it is made, and the handlers are only made on
			// the logger's first use, so that first use must fall inside this redirect.
			System.setErr(new PrintStream(consoleText, true));
			try {
				EnterpriseClient.requestLogger().info("Connecting to 'somewhere'");
				EnterpriseClient.getLogger().severe("Gateway not set");
			} finally {
				System.setErr(console);
			}
			ByteArrayOutputStream socketText = new ByteArrayOutputStream();
			try (Socket socket = socketLog.accept()) {
				for (Handler handler : EnterpriseClient.getLogger().getHandlers())
					handler.close();
				InputStream in = socket.getInputStream();
				in.transferTo(socketText);
			}
			String errors = new String(Files.readAllBytes(new File(ClientHome.CORVEX, "logs/CorvexClientErrors0.txt").toPath()));
			assertTrue(errors, errors.contains("SEVERE: Gateway not set"));
			assertFalse(errors, errors.contains("Connecting to"));
			for (String log : new String[] { new String(Files.readAllBytes(debugFile.toPath())), consoleText.toString(), socketText.toString() }) {
				assertTrue(log, log.contains("INFO: Connecting to 'somewhere'"));
				assertTrue(log, log.contains("SEVERE: Gateway not set"));
			}
		}
	}
}
