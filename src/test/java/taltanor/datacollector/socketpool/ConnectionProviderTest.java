package taltanor.datacollector.socketpool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import dcagent.DatacollectorAgent;

/**
 * Every test gives back what it takes: a pool with no free socket left waits.
 */
public class ConnectionProviderTest {
	private static ConnectionProvider provider;

	@BeforeClass
	public static void startAgent() throws Exception {
		// The agent binds its port in the constructor, so newInstance below can connect at once.
		Thread agent = new Thread(new DatacollectorAgent(System.out));
		agent.setDaemon(true);
		agent.start();
		provider = ConnectionProvider.newInstance("127.0.0.1", 20005);
	}

	private static List<ConnectionAdapter> take(int count) throws Exception {
		List<ConnectionAdapter> taken = new ArrayList<ConnectionAdapter>();
		for (int i = 0; i < count; i++) {
			taken.add(provider.getConnection());
		}
		return taken;
	}

	@Test
	public void freeSocketIsHandedOutAgainAndBusyOnesAreNot()
			throws Exception {
		ConnectionAdapter first = provider.getConnection();
		first.close();
		// Given back by close, the same adapter is the one handed out next.
		assertSame(first, provider.getConnection());

		// more than the pool opened at its start: the last ones are new
		List<ConnectionAdapter> taken = take(7);
		taken.add(first);
		Map<ConnectionAdapter, Boolean> distinct = new IdentityHashMap<ConnectionAdapter, Boolean>();
		for (ConnectionAdapter adapter : taken) {
			assertTrue(adapter.isConnected() && !adapter.isClosed());
			distinct.put(adapter, true);
			adapter.close();
		}
		// Seven taken while first is still out, plus first itself, give eight distinct open
		// adapters.
		assertEquals(8, distinct.size());
	}

	@Test
	public void callerWaitsForAFreeSocketWithoutSpinning() throws Exception {
		// The test relies on nine taken adapters leaving no free socket, so the waiter below
		// blocks.
		List<ConnectionAdapter> taken = take(9);
		final ConnectionAdapter[] got = new ConnectionAdapter[1];
		Thread waiter = new Thread() {
			public void run() {
				try {
					got[0] = provider.getConnection();
				} catch (Exception e) {
				}
			}
		};
		waiter.start();
		Thread.sleep(500);
		ThreadMXBean threads = ManagementFactory.getThreadMXBean();
		// CPU time spent during the 500 ms of blocking; under 200 ms (200000000 ns) shows a wait
		// rather than a busy loop.
		long cpu = threads.getThreadCpuTime(waiter.getId());
		taken.get(0).close();
		waiter.join(5000);
		for (ConnectionAdapter adapter : taken) {
			adapter.close();
		}
		// The waiter gets exactly the adapter given back, which shows it stayed blocked until that
		// close.
		assertSame(taken.get(0), got[0]);
		assertTrue("cpu ns " + cpu, cpu < 200000000L);
	}

	@Test
	public void closedSocketIsDropped() throws Exception {
		ConnectionAdapter broken = provider.getConnection();
		broken.trueClose();
		broken.close();
		// The pool is expected to discard the adapter whose socket was closed and hand out
		// another, open one.
		ConnectionAdapter next = provider.getConnection();
		next.close();
		assertNotSame(broken, next);
		assertFalse(next.isClosed());
	}

	@Test
	public void destroyClosesThePooledSockets() throws Exception {
		List<ConnectionAdapter> pooled = take(5);
		for (ConnectionAdapter adapter : pooled) {
			adapter.close();
		}
		// destroy is expected to close the sockets of every adapter given back to the pool.
		provider.destroy();
		for (ConnectionAdapter adapter : pooled) {
			assertTrue(adapter.isClosed());
		}
	}
}
