/*
 * Keeps one process-wide pool of ConnectionAdapter sockets to a single address. getConnection,
 * under a lock, hands out a free connected socket, opens a new one while the pool is small, or
 * waits. Callers return a socket with its close or drop it with remove.
 */
package taltanor.datacollector.socketpool;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetSocketAddress;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class ConnectionProvider {

	private static ConnectionProvider provider = null;

	private static Object object_lock = new Object();

	private String ip;

	private int port;

	private int initsize = 5;

	private int maxsize = 10;

	private final int timeout = 2000;
	private final int readtimeout = 1000;
	private List<ConnectionAdapter> socketpool = null;

	private Lock lock = new ReentrantLock();

	private ConnectionProvider(final String ip, final int port)
			throws IOException {
		this.ip = ip;
		this.port = port;
		init();
	}

	public boolean isPooled() {
		return socketpool != null ? true : false;
	}

	public ConnectionAdapter getConnection() throws IOException {
		ConnectionAdapter socket = null;

		lock.lock();

		try {

			do {
				final Iterator<ConnectionAdapter> ie = socketpool.iterator();
				// Each scan also prunes the pool, removing adapters that are not connected or are
				// truly closed, including the failed connects left by init.
				while (ie.hasNext()) {
					final ConnectionAdapter adapter = ie.next();

					if (adapter.isConnected() && !adapter.isClosed()) {
						if (adapter.isFree()) {
							adapter.setBusy();
							return adapter;
						}
					} else {
						ie.remove();
					}
				}
				// New sockets open only while the pool holds fewer than maxsize - 1, so at most
				// nine; each is marked busy before it is added.
				if ((socketpool.size() < (maxsize - 1)) && (socket == null)) {
					socket = new ConnectionAdapter();

					socket.setSoTimeout(readtimeout);
					socket.connect(new InetSocketAddress(ip, port), timeout);
					socket.setBusy();
					socketpool.add(socket);
					return socket;
				}
				try {
					// The lock stays held while sleeping; a socket is freed through its own close,
					// which needs no lock.
					Thread.sleep(1);
				} catch (final InterruptedException e) {
					Thread.currentThread().interrupt();
					throw new InterruptedIOException();
				}
			} while (socketpool.size() >= (maxsize - 1) && socket == null);

		} finally {
			lock.unlock();
		}
		return socket;

	}

	private void init() throws IOException {
		socketpool = new Vector<ConnectionAdapter>();
		for (int i = 0; i < initsize; i++) {
			final ConnectionAdapter adapter = new ConnectionAdapter();

			try {
				adapter.setSoTimeout(readtimeout);
				adapter.connect(new InetSocketAddress(ip, port), timeout);
			} catch (final Exception e) {

			}
			// Adapters are added even when connect failed.
			socketpool.add(adapter);
		}
	}

	public void destroy() {
		for (int i = 0; i < socketpool.size(); i++) {
			final ConnectionAdapter adapter = socketpool.get(i);

			if (adapter != null) {
				adapter.destroy();
			}
		}
	}

	public static ConnectionProvider newInstance(final String ip, final int port)
			throws IOException {
		// Only the first call's ip and port are used.
		if (provider == null) {
			synchronized (object_lock) {
				if (provider == null) {
					provider = new ConnectionProvider(ip, port);
				}
			}
		}

		return provider;
	}

	public void remove(ConnectionAdapter adapter) {
		if (socketpool != null) {
			socketpool.remove(adapter);
		}
	}
}
