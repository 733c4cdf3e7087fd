import com.cyvifen.util.ClientConfigImpl;

/**
 * Runs the configuration tool with its output and input relayed through the console by two
 * threads.
 */
public class ClientConfig {
	public static void main(String args[]) {
		ClientConfigImpl impl = new ClientConfigImpl();

		Thread t;

		t = new ClientConfig$1(impl.getOutputStream());
		// Daemon threads, so a relay still blocked on a read never keeps the JVM alive after main
		// returns.
		t.setDaemon(true);

		Thread t2;

		t2 = new ClientConfig$2(impl.getInputStream());
		t2.setDaemon(true);

		t.start();
		t2.start();

		if (confirmSupportedJava(impl)) impl.run(args);
	}

	public static boolean confirmSupportedJava(ClientConfigImpl impl) {
		String java = System.getProperty("java.version");

		// Exact version matches only; any other release passes without a prompt.
		if (java.equals("1.4.2") || java.equals("1.4.2_01")) {
			ClientConfigImpl.display(1, "Northwind Client 2.4.2 is not supported with Java " + java + ".");

			return impl.getInput("Are you sure you want to continue? (Y/N)", "N", 1).equalsIgnoreCase("Y");
		}

		return true;
	}
}
