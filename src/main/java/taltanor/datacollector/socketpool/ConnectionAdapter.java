/*
 * A socket with a free/busy flag for pooling: close only marks it free for reuse, while trueClose
 * and destroy really close it.
 */
package taltanor.datacollector.socketpool;

import java.io.IOException;
import java.net.Socket;

public class ConnectionAdapter extends Socket {
	private volatile boolean status = true;

	public boolean isFree() {
		return status;
	}

	public void setBusy() {
		this.status = false;
	}

	public void close() {

		this.status = true;
	}

	public void trueClose() throws IOException {
		super.close();
	}

	public void destroy() {
		try {
			trueClose();
		} catch (IOException e) {
		}
	}

}
