import java.io.IOException;
import java.io.InputStream;

// Copies everything read from the given stream to standard output.
final class ClientConfig$1 extends Thread {
	ClientConfig$1(InputStream is) {
		this.is = is;
	}

	InputStream is;

	public final void run() {
		byte buffer[] = new byte[1024];
		int len = 0;

		try {
			// A read of -1 ends the copy; an IOException also ends the thread silently.
			while ((len = this.is.read(buffer, 0, buffer.length)) != -1) {
				System.out.write(buffer, 0, len);
				System.out.flush();
			}
		} catch (IOException e) { // Terminate
		}
	}
}
