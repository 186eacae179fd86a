/*
 * Checks DatacollectorClient with no agent answering: getNextSeq gives -1, and records fall back
 * to lines appended to the agent's files under /data/dcagent.
 */
package com.qq.opensns.datacollector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs in a JVM of its own, with no agent listening on 127.0.0.1:20005.
 */
public class NoAgentTest {
	private static final File baseLog = new File("/data/dcagent/baselog.dat");
	private static final File writeLog = new File("/data/dcagent/log.dat");

	private static DatacollectorClient client;

	@BeforeClass
	public static void init() {
		// the agent's folder, that an installed agent provides
		baseLog.getParentFile().mkdirs();
		client = DatacollectorClient.init("game/zone1");
	}

	/**
	 * Reads only the lines appended after the byte offset from, taken before the write, so content
	 * from earlier runs is skipped; a missing file counts as no lines.
	 */
	private static List<String> linesAddedTo(File file, long from)
			throws Exception {
		List<String> lines = new ArrayList<String>();
		if (!file.exists()) {
			return lines;
		}
		RandomAccessFile added = new RandomAccessFile(file, "r");
		try {
			added.seek(from);
			String line;
			while ((line = added.readLine()) != null) {
				lines.add(line);
			}
		} finally {
			added.close();
		}
		return lines;
	}

	@Test
	public void noSequenceWithoutAgent() {
		assertEquals(-1, client.getNextSeq());
	}

	@Test
	public void recordsFallToTheAgentFiles() throws Exception {
		// nanoTime makes the mark differ from run to run, so the regexes match only this run's
		// lines.
		String mark = "run=" + System.nanoTime();

		long baseFrom = baseLog.length();
		// With fall false nothing is expected in baselog.dat; with fall true exactly one line,
		// prefixed with the app name (slash as $, escaped in the regex) and ended by a numeric
		// _timestamp.
		client.writeBaseLog(LogType.LT_BASE, mark + "&fall=false", false);
		assertEquals(0, linesAddedTo(baseLog, baseFrom).size());
		client.writeBaseLog(LogType.LT_BASE, mark + "&fall=true", true);
		List<String> base = linesAddedTo(baseLog, baseFrom);
		assertEquals(1, base.size());
		assertTrue(base.get(0), base.get(0).matches(
				"_appname=game\\$zone1&" + mark + "&fall=true&_timestamp=\\d+"));

		long writeFrom = writeLog.length();
		// A continuous record under seq -1, the value given without an agent, is expected in
		// log.dat even though this call takes no fall flag.
		client.writeContinueLog(LogType.LT_NORMAL, mark + "&seq=bad", -1L);
		List<String> continued = linesAddedTo(writeLog, writeFrom);
		assertEquals(1, continued.size());
		assertTrue(continued.get(0), continued.get(0).matches(
				"_appname=game\\$zone1&" + mark + "&seq=bad&_timestamp=\\d+"));
	}
}
