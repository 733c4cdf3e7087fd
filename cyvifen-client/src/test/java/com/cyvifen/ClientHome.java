package com.cyvifen;

import com.cyvifen.enterprise.ResultException;
import com.cyvifen.util.ClientConfigImpl;
import com.cyvifen.util.CurrentSettings;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import org.junit.rules.ExternalResource;
import org.junit.rules.TestRule;

/**
 * The client's files under the running JRE: keep() moves $JAVA_HOME/lib/corvex aside and keeps
 * the JRE truststore; restore() puts both back. Also drives ClientConfig's piped console.
 */
public final class ClientHome {
	public static final File CORVEX = new File(System.getProperty("java.home"), "lib" + File.separator + "corvex");
	static final File SAVED = new File(CORVEX.getPath() + ".saved-by-test");
	static byte[] cacerts;
	static long writes = 0;

	public static void keep() throws IOException {
		cacerts = Files.readAllBytes(CurrentSettings.DEFAULT_CACERTS_FILE.toPath());
		if (SAVED.exists())
			delete(CORVEX.toPath());
		else if (CORVEX.exists())
			Files.move(CORVEX.toPath(), SAVED.toPath());
	}

	public static void restore() throws IOException {
		Files.write(CurrentSettings.DEFAULT_CACERTS_FILE.toPath(), cacerts);
		delete(CORVEX.toPath());
		if (SAVED.exists())
			Files.move(SAVED.toPath(), CORVEX.toPath());
	}

	/** Keeps the client's files for a test class (as a class rule) or a test (as a rule). */
	public static TestRule kept() {
		return new ExternalResource() {
			protected void before() throws IOException {
				keep();
			}

			protected void after() {
				try {
					restore();
				} catch (IOException e) {
					throw new UncheckedIOException(e);
				}
			}
		};
	}

	static void delete(Path path) throws IOException {
		if (Files.exists(path))
			try (Stream<Path> all = Files.walk(path)) {
				all.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
			}
	}

	/** The settings file as a user edits it: text in, a new modification time out. */
	public static String settings() throws IOException {
		CurrentSettings.getVersion();
		return new String(Files.readAllBytes(new File(CurrentSettings.getConfigFilePath()).toPath()), StandardCharsets.UTF_8);
	}

	public static void writeSettings(String xml) throws IOException {
		File file = new File(CurrentSettings.getConfigFilePath());
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), xml.getBytes(StandardCharsets.UTF_8));
		// A time of its own, so the settings cached from the last read count as stale.
		file.setLastModified(1000000000000L + 1000 * ++writes);
	}

	public interface Step {
		void run() throws Exception;
	}

	/** The step must be refused with a ResultException whose message holds the text. */
	public static void assertRefused(String message, Step step) throws Exception {
		try {
			step.run();
			fail("not refused: " + message);
		} catch (ResultException e) {
			assertTrue(e.getMessage(), e.getMessage().contains(message));
		}
	}

	/** ClientConfig run through its piped console, the way ClientConfig.main relays it. */
	public static final class Console {
		final ClientConfigImpl impl = new ClientConfigImpl();
		final StringBuffer screen = new StringBuffer();
		final Thread program;
		int mark = 0;

		public Console(final String... args) {
			final InputStream out = impl.getOutputStream();
			Thread reader = new Thread(() -> {
				byte[] buffer = new byte[1024];
				int read;
				try {
					while ((read = out.read(buffer)) != -1)
						screen.append(new String(buffer, 0, read));
				} catch (IOException e) { // the program has ended
				}
			});
			reader.setDaemon(true);
			reader.start();
			program = new Thread(() -> impl.run(args));
			program.setDaemon(true);
			program.start();
		}

		/** Waits for the text to show after what was read before; returns what showed up to it. */
		public String waitFor(String text) {
			long deadline = System.currentTimeMillis() + 60000;
			while (System.currentTimeMillis() < deadline) {
				int at = screen.indexOf(text, mark);
				if (at >= 0) {
					String seen = screen.substring(mark, at + text.length());
					mark = at + text.length();
					return seen;
				}
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
					break;
				}
			}
			fail("\"" + text + "\" did not show; the screen after the last answer:\n" + screen.substring(mark));
			return null;
		}

		/** Waits for the prompt that starts with the label, then types the answer. */
		public String answer(String label, String value) throws IOException {
			String seen = waitFor(label);
			seen += waitFor(" : ");
			OutputStream in = impl.getInputStream();
			in.write((value + "\n").getBytes());
			in.flush();
			return seen;
		}

		/** Answers the menu with X, waits for the program to end and returns the whole screen. */
		public String exit() throws Exception {
			answer("Choice", "X");
			waitFor("Exit.");
			program.join(10000);
			return screen.toString();
		}
	}
}
