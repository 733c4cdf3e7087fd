import java.io.IOException;
import java.io.OutputStream;

// Forwards everything read from standard input to the given stream.
final class ClientConfig$2 extends Thread {
	ClientConfig$2(OutputStream os) {
		this.os = os;
	}

	OutputStream os;

	public final void run() {
		byte buffer[] = new byte[1024];
		int len = 0;

		try {
			while ((len = System.in.read(buffer, 0, buffer.length)) != -1) {
				this.os.write(buffer, 0, len);
				// Flush each chunk so typed input reaches the tool at once rather than waiting in
				// a buffer.
				this.os.flush();
			}
		} catch (IOException e) { // Terminate
		}
	}
}
