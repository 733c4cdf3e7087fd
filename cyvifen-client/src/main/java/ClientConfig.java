/*
 * Connects a ClientConfigImpl to the console through two daemon relay threads: one copies what the
 * impl emits to standard output, the other forwards standard input to the impl. Both relays are
 * started before the Java version check, and impl.run receives the command-line arguments only if
 * that check passes.
 */
import com.cyvifen.util.ClientConfigImpl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ClientConfig {
	public static void main(String args[]) {
		ClientConfigImpl impl = new ClientConfigImpl();

		Thread outputRelay = new OutputRelay(impl.getOutputStream());
		// Daemon threads, so relays blocked in read do not keep the JVM alive once main returns.
		outputRelay.setDaemon(true);

		Thread inputRelay = new InputRelay(impl.getInputStream());
		inputRelay.setDaemon(true);

		outputRelay.start();
		inputRelay.start();

		if (confirmSupportedJava(impl)) impl.run(args);
	}

	public static boolean confirmSupportedJava(ClientConfigImpl impl) {
		String java = System.getProperty("java.version");

		// Only these two exact version strings lead to the prompt; any other version returns true
		// at once.
		if (java.equals("1.4.2") || java.equals("1.4.2_01")) {
			ClientConfigImpl.display(1, "Northwind Client 2.4.2 is not supported with Java " + java + ".");

			return impl.getInput("Are you sure you want to continue? (Y/N)", "N", 1).equalsIgnoreCase("Y");
		}

		return true;
	}

	// Copies everything read from the given stream to standard output.
	static final class OutputRelay extends Thread {
		OutputRelay(InputStream is) {
			this.is = is;
		}

		InputStream is;

		public final void run() {
			byte buffer[] = new byte[1024];
			int len = 0;

			try {
				while ((len = this.is.read(buffer, 0, buffer.length)) != -1) {
					System.out.write(buffer, 0, len);
					System.out.flush();
				}
			} catch (IOException e) { // Terminate
			}
		}
	}

	// Forwards everything read from standard input to the given stream.
	static final class InputRelay extends Thread {
		InputRelay(OutputStream os) {
			this.os = os;
		}

		OutputStream os;

		public final void run() {
			byte buffer[] = new byte[1024];
			int len = 0;

			try {
				while ((len = System.in.read(buffer, 0, buffer.length)) != -1) {
					this.os.write(buffer, 0, len);
					this.os.flush();
				}
			} catch (IOException e) { // Terminate
			}
		}
	}
}
