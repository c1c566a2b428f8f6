/*
 * Tests the TRIPnet connection pool through a subclass that records each session it creates and
 * every activity-log entry without a document. One test fills the pool up to its limit, takes
 * every session, checks that an empty pool fails at once or waits for a returned session, and
 * checks that close logs every session out. The other lets the purge timer close idle sessions
 * until only the minimum is left.
 */
package com.talsatro.trip.jxp.pool;

import static com.talsatro.trip.jxp.StandIn.MANAGER;
import static com.talsatro.trip.jxp.StandIn.PASSWORD;
import static org.junit.jupiter.api.Assertions.*;

import com.talsatro.trip.jxp.StandIn;
import com.talsatro.trip.jxp.TdbException;
import com.talsatro.trip.jxp.TdbLanguage;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class SessionPoolTest
{
	/** A TRIPnet pool of two-session steps whose sessions begin behind the licence check. */
	static class Pool extends TdbTripNetConnectionPool
	{
		/**
		 * Filled by the pool initializer, so it holds every session the pool created, including
		 * ones later closed.
		 */
		final List<TdbPooledSession> made = new ArrayList<TdbPooledSession>();
		final StringBuilder log = new StringBuilder();

		Pool() throws Exception
		{
			super("localhost", StandIn.server().netPort(), MANAGER, PASSWORD, TdbLanguage.English, 2);
			// Only entries with a null document are kept; StringBuilder is not synchronized, so
			// appends take its lock.
			setActivityLog((text, doc) -> { if (doc == null) synchronized (log) { log.append(text); } });
			setPoolInitializer(made::add);
		}

		@Override
		protected TdbPooledSession newSession() throws TdbException
		{
			try {
				// Wraps each new session with StandIn.licensed so it passes the licence check; a
				// TdbException passes through unchanged and any other exception becomes one with
				// code -1.
				return StandIn.licensed(super.newSession());
			}
			catch (TdbException x) {
				throw x;
			}
			catch (Exception x) {
				throw new TdbException(-1, x);
			}
		}
	}

	@Test
	void reservesAcquiresAndTakesSessionsBack() throws Exception
	{
		Pool pool = new Pool();
		pool.setLimit(3);
		// Asks for 20, but the limit of 3 caps the pool, so exactly three sessions are made.
		pool.reserve(20);
		assertEquals(3, pool.getSize());
		assertEquals(3, pool.made.size());
		TdbPooledSession a = pool.acquire(-1L), b = pool.acquire(-1L), c = pool.acquire(-1L);
		// With all three sessions out and a zero wait, acquire fails at once with code -11.
		assertEquals(-11, assertThrows(TdbException.class, () -> pool.acquire(0L)).getCode());
		// Hands b back after 200 ms, so the 5000 ms acquire below is answered with b.
		new Thread(() -> { try { Thread.sleep(200); b.logout(); } catch (Exception x) { } }).start();
		assertSame(b, pool.acquire(5000L));
		a.logout();
		// Logout on a pooled session returns it to the pool while the underlying session stays
		// logged in.
		assertTrue(a.isLoggedIn());
		assertEquals(3, pool.getSize());
		assertSame(a, pool.acquire(0L));
		pool.close();
		// After close, acquire fails with code -1.
		assertEquals(-1, assertThrows(TdbException.class, () -> pool.acquire(0L)).getCode());
		for (TdbPooledSession s : pool.made)
			assertFalse(s.isLoggedIn());
		assertTrue(pool.log.toString().contains("pool closed"));
	}

	@Test
	void purgesIdleSessionsDownToTheMinimum() throws Exception
	{
		Pool pool = new Pool();
		pool.reserve(4);
		pool.acquire(-1L).logout();
		pool.setIdleTimeout(1);
		pool.setMinIdle(1);
		pool.setPurgeInterval(1);
		// Polls up to 50 times at 100 ms, about five seconds, until only one created session is
		// still logged in.
		for (int i = 0; i < 50 && pool.made.stream().filter(TdbPooledSession::isLoggedIn).count() > 1; i++)
			Thread.sleep(100);
		assertEquals(1, pool.getSize());
		// Four sessions were made and one is kept as the minimum idle, so three were purged and
		// logged out.
		assertEquals(3, pool.made.stream().filter(s -> !s.isLoggedIn()).count());
		assertTrue(pool.log.toString().contains("purged 3 session(s)"));
		pool.close();
	}
}
