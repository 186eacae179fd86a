/*
 * Stand-in for DatacollectorAgent, the collecting agent that DatacollectorClient
 * reports to at 127.0.0.1:20005; the real agent is not to be had here.
 * It serves the requests that the client sends and prints the records that it
 * would collect. Start it with: java stubs/dcagent/DatacollectorAgent.java
 */
package dcagent;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DatacollectorAgent implements Runnable {
	// CmdType of the client
	private static final byte API_REQ_GET_SEQ = 0x01;
	private static final byte API_REQ_WRITE_LOG = 0x02;
	private static final byte API_REQ_WRITE_BASE_LOG = 0x03;
	private static final byte API_REQ_COMMIT = 0x04;

	private final ServerSocket server;

	private final PrintStream out;

	private long nextSeq = 0;

	/**
	 * records of API_REQ_WRITE_LOG held under their sequence until the commit
	 */
	private final Map<Long, List<String>> held = new HashMap<Long, List<String>>();

	public DatacollectorAgent(PrintStream out) throws IOException {
		this.out = out;
		server = new ServerSocket(20005, 50, InetAddress.getByName("127.0.0.1"));
	}

	public void run() {
		try {
			while (true) {
				final Socket socket = server.accept();
				new Thread(new Runnable() {
					public void run() {
						serve(socket);
					}
				}).start();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void serve(Socket socket) {
		try {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			DataOutputStream os = new DataOutputStream(socket.getOutputStream());
			byte[] header = new byte[16];
			while (true) {
				try {
					in.readFully(header);
				} catch (EOFException e) {
					return;
				}
				DataInputStream fields = new DataInputStream(
						new ByteArrayInputStream(header));
				byte cmd = fields.readByte();
				byte logType = fields.readByte();
				int length = fields.readUnsignedShort();
				fields.skipBytes(4);
				long seq = fields.readLong();

				if (cmd == API_REQ_GET_SEQ) {
					os.writeLong(nextSeq());
					os.writeLong(0);
					os.flush();
				} else if (cmd == API_REQ_WRITE_BASE_LOG) {
					out.println(line("API_REQ_WRITE_BASE_LOG", logType, null,
							read(in, length)));
				} else if (cmd == API_REQ_WRITE_LOG) {
					String record = line("API_REQ_WRITE_LOG", logType, seq,
							read(in, length));
					synchronized (held) {
						if (!held.containsKey(seq)) {
							held.put(seq, new ArrayList<String>());
						}
						held.get(seq).add(record);
					}
				} else if (cmd == API_REQ_COMMIT) {
					List<String> records;
					synchronized (held) {
						records = held.remove(seq);
					}
					if (records != null) {
						for (String record : records) {
							out.println(record);
						}
					}
				}
			}
		} catch (IOException e) {
			// the client went away
		} finally {
			try {
				socket.close();
			} catch (IOException e) {
			}
		}
	}

	private synchronized long nextSeq() {
		return ++nextSeq;
	}

	private String read(DataInputStream in, int length) throws IOException {
		byte[] data = new byte[length];
		in.readFully(data);
		return new String(data, "UTF-8");
	}

	private String line(String cmd, byte logType, Long seq, String data) {
		return cmd + " logtype=" + (logType & 0x7F) + " fall="
				+ ((logType & 0x80) != 0) + (seq != null ? " seq=" + seq : "")
				+ " " + data;
	}

	public static void main(String[] args) throws IOException {
		System.out.println("stand-in DatacollectorAgent listening on 127.0.0.1:20005");
		new DatacollectorAgent(System.out).run();
	}
}
