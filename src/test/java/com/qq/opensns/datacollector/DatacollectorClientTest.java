/*
 * Drives DatacollectorClient against an in-process DatacollectorAgent and checks the lines the
 * agent prints into one shared buffer. One agent, one client and one buffer serve every test, so
 * each test waits for text that only it produces, usually by putting its own sequence number in
 * the record. The agent prints the low seven bits of the type byte as logtype and the top bit as
 * fall, so the expected strings pin down the bytes the client sends.
 */
package com.qq.opensns.datacollector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

import dcagent.DatacollectorAgent;

public class DatacollectorClientTest {
	private static final ByteArrayOutputStream agentOut = new ByteArrayOutputStream();

	private static DatacollectorClient client;

	@BeforeClass
	public static void startAgent() throws Exception {
		Thread agent = new Thread(new DatacollectorAgent(new PrintStream(
				agentOut, true, "UTF-8")));
		agent.setDaemon(true);
		agent.start();
		client = DatacollectorClient.init("game/zone1");
	}

	/**
	 * Polls every 20 ms for up to 5 s and returns everything printed so far, so callers can also
	 * check what is absent; on timeout the error carries the whole output.
	 */
	private static String awaitAgent(String expected) throws Exception {
		long deadline = System.currentTimeMillis() + 5000;
		while (System.currentTimeMillis() < deadline) {
			String printed = agentOut.toString("UTF-8");
			if (printed.contains(expected)) {
				return printed;
			}
			Thread.sleep(20);
		}
		throw new AssertionError("agent never printed: " + expected + "\n"
				+ agentOut.toString("UTF-8"));
	}

	@Test
	public void sequencesComeFromTheAgentCountingUp() {
		long first = client.getNextSeq();
		long second = client.getNextSeq();
		assertNotEquals(-1, first);
		assertTrue(second > first);
	}

	@Test
	public void baseLogReachesTheAgentWithAppNameAndFallFlag() throws Exception {
		client.writeBaseLog(LogType.LT_MONITOR, "cpu=90\nmem=70", true);
		// The test expects LT_MONITOR to arrive as 3 with the fall bit set, the slash of the app
		// name sent as $, the line break as %0D, and the line to end right after the data.
		awaitAgent("API_REQ_WRITE_BASE_LOG logtype=3 fall=true _appname=game$zone1&cpu=90%0Dmem=70\n");
	}

	@Test
	public void continueLogsAreGivenOutAtTheCommit() throws Exception {
		long seq = client.getNextSeq();
		client.writeContinueLog(LogType.LT_MOD, "step=1", seq);
		client.writeContinueLog(LogType.LT_MOD, "step=2", seq);
		client.writeBaseLog(LogType.LT_NORMAL, "before_commit=" + seq, false);
		// Once this later base record is printed, step=1 must not be, because the agent holds
		// WRITE_LOG records under their sequence until a commit.
		String printed = awaitAgent("before_commit=" + seq);
		assertFalse(printed.contains("step=1"));

		client.commit(seq, false);
		// The commit is expected to print both held records, in the order written, under the same
		// seq.
		awaitAgent("API_REQ_WRITE_LOG logtype=1 fall=false seq=" + seq
				+ " _appname=game$zone1&step=1\n"
				+ "API_REQ_WRITE_LOG logtype=1 fall=false seq=" + seq
				+ " _appname=game$zone1&step=2\n");
	}

	@Test
	public void encodeEscapesPercentFirst() {
		// With % escaped first, "%26&=" gives %25, 26, %26, %3D; escaping & first would have
		// turned its %26 into %2526.
		assertEquals("%2526%26%3D", client.encode("%26&="));
	}

	@Test
	public void recordsOverTheLimitThrowAndAreNotSent() throws Exception {
		long seq = client.getNextSeq();
		char[] data = new char[30720];
		Arrays.fill(data, 'x');
		try {
			// 18 characters of name plus 2000 x's make 2018 bytes, over the 2000 limit; the base
			// record below is 14 plus 30720 bytes.
			client.writeContinueLog(LogType.LT_NORMAL, "too_long_continue="
					+ new String(data, 0, 2000), seq);
			fail("a continuous record over 2000 bytes was taken");
		} catch (Exception e) {
			assertEquals("Too Long Data,Max Length Is 2000", e.getMessage());
		}
		try {
			client.writeBaseLog(LogType.LT_NORMAL, "too_long_base="
					+ new String(data), true);
			fail("a base record over 30720 bytes was taken");
		} catch (Exception e) {
			assertEquals("Too Long Data,Max Length Is 30720", e.getMessage());
		}
		client.writeContinueLog(LogType.LT_NORMAL, "limits_checked=" + seq, seq);
		client.commit(seq, false);
		// The committed record under the same seq shows the agent received this sequence's
		// records, and no rejected record may appear in its output.
		String printed = awaitAgent("limits_checked=" + seq);
		assertFalse(printed.contains("too_long_"));
	}
}
