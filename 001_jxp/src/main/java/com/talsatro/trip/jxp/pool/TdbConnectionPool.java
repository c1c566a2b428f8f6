package com.talsatro.trip.jxp.pool;

import com.talsatro.trip.jxp.TdbException;
import com.talsatro.trip.jxp.TdbLanguage;
import com.talsatro.trip.jxp.logging.TdbActivityLogger;
import com.talsatro.trip.jxp.session.TdbHostInterface;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * A pool of logged-in sessions for one server and user. Sessions are created
 * on demand, "stepping" at a time, up to the pool limit; acquire() hands one
 * out and the session's logout() hands it back. An optional purge thread logs
 * out sessions that have been idle longer than the idle timeout, keeping at
 * least the minimum number of idle sessions.
 */
public abstract class TdbConnectionPool
{
	private final String m_user;
	private final String m_password;
	private final TdbLanguage m_language;
	private final int m_stepping;

	private TdbPoolInitializer m_init = null;
	private volatile TdbActivityLogger m_log = null;

	/** Maximum number of sessions; 0 means no limit. */
	private int m_limit = 0;
	/** Idle time in seconds after which a session may be purged; 0 means never. */
	private volatile int m_idleTimeout = 0;
	/** Seconds between purge runs; 0 means no purge thread. */
	private volatile int m_purgeInterval = 0;
	/** Number of idle sessions the purge thread keeps. */
	private int m_minIdle = 0;

	/** Idle sessions, most recently used first. */
	private final LinkedList<TdbPooledSession> m_idle = new LinkedList<TdbPooledSession>();
	/** All sessions of the pool, idle or acquired. */
	private final List<TdbPooledSession> m_all = new ArrayList<TdbPooledSession>();
	/** Sessions being created right now; they count against the limit. */
	private int m_creating = 0;
	private Thread m_purger = null;
	private boolean m_closed = false;

	/**
	 * @param user
	 *            The user the pooled sessions log in as.
	 * @param password
	 *            The user's password.
	 * @param language
	 *            The language of the sessions.
	 * @param stepping
	 *            The number of sessions created at once when the pool grows.
	 */
	protected TdbConnectionPool(String user, String password, TdbLanguage language, int stepping)
	{
		m_user = user;
		m_password = password;
		m_language = language != null ? language : TdbLanguage.English;
		m_stepping = stepping > 0 ? stepping : 1;
	}

	/**
	 * Opens a new connection to the server.
	 *
	 * @return the host connection for a new session.
	 * @throws TdbException
	 *             when the connection fails.
	 */
	protected abstract TdbHostInterface createHostInterface() throws TdbException;

	/**
	 * Creates a new session that is not yet logged in.
	 *
	 * @return the new session.
	 * @throws TdbException
	 *             when the session cannot be set up.
	 */
	protected TdbPooledSession newSession() throws TdbException
	{
		return new TdbPooledSession(this, createHostInterface());
	}

	public synchronized void setPoolInitializer(TdbPoolInitializer init)
	{
		m_init = init;
	}

	/**
	 * Sets the activity log for the pool's own events and for the traffic of its sessions.
	 *
	 * @param logger
	 *            The log, or null for none.
	 */
	public synchronized void setActivityLog(TdbActivityLogger logger)
	{
		m_log = logger;
		for (TdbPooledSession s : m_all)
			s.setActivityLog(logger);
	}

	/**
	 * @param seconds
	 *            The idle time after which the purge thread may log out a session; 0 for never.
	 */
	public void setIdleTimeout(int seconds)
	{
		m_idleTimeout = Math.max(0, seconds);
	}

	/**
	 * Sets the time between purge runs and starts the purge thread.
	 *
	 * @param seconds
	 *            The interval; 0 stops the purge thread after its next run.
	 */
	public synchronized void setPurgeInterval(int seconds)
	{
		m_purgeInterval = Math.max(0, seconds);
		if (m_purgeInterval > 0 && m_purger == null && !m_closed) {
			m_purger = new Thread(this::purgeLoop, "TdbConnectionPool purge");
			m_purger.setDaemon(true);
			m_purger.start();
		}
	}

	/**
	 * @param count
	 *            The number of idle sessions the purge thread keeps.
	 */
	public synchronized void setMinIdle(int count)
	{
		m_minIdle = Math.max(0, count);
	}

	/**
	 * @param limit
	 *            The maximum number of sessions in the pool; 0 for no limit.
	 */
	public synchronized void setLimit(int limit)
	{
		m_limit = Math.max(0, limit);
	}

	public synchronized int getLimit()
	{
		return m_limit;
	}

	/**
	 * @return the number of sessions in the pool, idle or acquired.
	 */
	public synchronized int getSize()
	{
		return m_all.size();
	}

	/**
	 * Creates sessions until the pool holds the given number, or as many as the limit allows.
	 *
	 * @param count
	 *            The number of sessions wanted.
	 * @throws TdbException
	 *             when a session cannot be created or the pool is closed.
	 */
	public void reserve(int count) throws TdbException
	{
		int need;
		synchronized (this) {
			checkOpen();
			need = (m_limit > 0 ? Math.min(count, m_limit) : count) - m_all.size() - m_creating;
			if (need <= 0) return;
			m_creating += need;
		}
		grow(need);
	}

	/**
	 * Hands out an idle session, growing the pool when none is idle and the limit allows.
	 *
	 * @param timeout
	 *            Milliseconds to wait for a session when the pool is at its limit;
	 *            0 does not wait, a negative value waits without limit.
	 * @return the session; its logout() hands it back.
	 * @throws TdbException
	 *             when no session becomes available in time (-11), a new session
	 *             cannot be created, or the pool is closed.
	 */
	public TdbPooledSession acquire(long timeout) throws TdbException
	{
		long deadline = System.currentTimeMillis() + timeout;
		for (;;) {
			int grow = 0;
			List<TdbPooledSession> dead = new ArrayList<TdbPooledSession>();
			TdbPooledSession found = null;
			boolean timedOut = false;
			synchronized (this) {
				checkOpen();
				while (found == null && !m_idle.isEmpty()) {
					TdbPooledSession s = m_idle.removeFirst();
					if (s.isLoggedIn() && s.isConnected()) {
						s.m_state = TdbPooledSession.ACQUIRED;
						found = s;
					}
					else {
						m_all.remove(s);
						dead.add(s);
					}
				}
				if (found == null) {
					int room = (m_limit > 0 ? m_limit - m_all.size() - m_creating : m_stepping);
					if (room > 0) {
						grow = Math.min(m_stepping, room);
						m_creating += grow;
					}
					else {
						long wait = timeout < 0 ? 0 : deadline - System.currentTimeMillis();
						if (timeout >= 0 && wait <= 0) {
							timedOut = true;
						}
						else {
							try {
								wait(wait);
							}
							catch (InterruptedException e) {
								Thread.currentThread().interrupt();
								timedOut = true;
							}
						}
					}
				}
			}
			discard(dead);
			if (timedOut)
				throw new TdbException(-11, "No pooled session became available in time.");
			if (found != null) {
				log("session " + found.hashCode() + " acquired");
				return found;
			}
			if (grow > 0)
				grow(grow);
		}
	}

	/**
	 * Takes back a session from its user (called by TdbPooledSession.logout()).
	 */
	void release(TdbPooledSession s)
	{
		boolean keep;
		synchronized (this) {
			if (s.m_state != TdbPooledSession.ACQUIRED) return;
			keep = !m_closed && s.isLoggedIn() && s.isConnected();
			if (keep) {
				s.m_state = TdbPooledSession.IDLE;
				s.touch();
				m_idle.addFirst(s);
			}
			else {
				m_all.remove(s);
				s.m_state = TdbPooledSession.IDLE;
			}
			notifyAll();
		}
		if (keep) {
			log("session " + s.hashCode() + " released");
		}
		else {
			discard(s);
		}
	}

	/**
	 * Logs out every session and stops the purge thread. The pool cannot be used afterwards.
	 */
	public void close()
	{
		List<TdbPooledSession> all;
		Thread purger;
		synchronized (this) {
			if (m_closed) return;
			m_closed = true;
			all = new ArrayList<TdbPooledSession>(m_all);
			m_all.clear();
			m_idle.clear();
			purger = m_purger;
			m_purger = null;
			notifyAll();
		}
		if (purger != null)
			purger.interrupt();
		discard(all);
		log("pool closed");
	}

	/**
	 * Creates, logs in and initializes the given number of sessions, already
	 * counted in m_creating, and adds them to the idle list.
	 */
	private void grow(int count) throws TdbException
	{
		int left = count;
		try {
			while (left > 0) {
				TdbPooledSession s = newSession();
				TdbPoolInitializer init;
				synchronized (this) {
					s.setActivityLog(m_log);
					init = m_init;
				}
				try {
					s.login(m_user, m_password, m_language, false);
					if (init != null)
						init.initializePooledSession(s);
				}
				catch (TdbException x) {
					discard(s);
					throw x;
				}
				boolean closed;
				synchronized (this) {
					--left;
					--m_creating;
					closed = m_closed;
					if (!closed) {
						s.m_state = TdbPooledSession.IDLE;
						s.touch();
						m_all.add(s);
						m_idle.addLast(s);
						notifyAll();
					}
				}
				if (closed) {
					discard(s);
					checkOpen();
				}
				log("session " + s.hashCode() + " created");
			}
		}
		finally {
			synchronized (this) {
				m_creating -= left;
				notifyAll();
			}
		}
	}

	/**
	 * Logs out sessions that are idle longer than the idle timeout, oldest first,
	 * and those that lost their connection, keeping at least the minimum idle count.
	 */
	private void purge()
	{
		List<TdbPooledSession> victims = new ArrayList<TdbPooledSession>();
		synchronized (this) {
			long now = System.currentTimeMillis();
			long maxIdle = m_idleTimeout * 1000L;
			for (Iterator<TdbPooledSession> it = m_idle.descendingIterator(); it.hasNext();) {
				TdbPooledSession s = it.next();
				boolean dead = !s.isLoggedIn() || !s.isConnected();
				boolean expired = maxIdle > 0 && now - s.getLastUsed() > maxIdle
						&& m_idle.size() > m_minIdle;
				if (dead || expired) {
					it.remove();
					m_all.remove(s);
					victims.add(s);
				}
			}
		}
		if (!victims.isEmpty()) {
			discard(victims);
			log("purged " + victims.size() + " session(s), pool size now " + getSize());
		}
	}

	private void purgeLoop()
	{
		try {
			for (;;) {
				int interval = m_purgeInterval;
				synchronized (this) {
					if (m_closed || interval <= 0) {
						if (m_purger == Thread.currentThread()) m_purger = null;
						return;
					}
				}
				Thread.sleep(interval * 1000L);
				purge();
			}
		}
		catch (InterruptedException e) {
			// the pool was closed
		}
	}

	/**
	 * Really logs out sessions that left the pool; failures are ignored, the sessions are gone either way.
	 */
	private void discard(List<TdbPooledSession> sessions)
	{
		for (TdbPooledSession s : sessions)
			discard(s);
	}

	private void discard(TdbPooledSession s)
	{
		try {
			s.logout(false);
		}
		catch (Exception e) {
			log("logout of session " + s.hashCode() + " failed: " + e.getMessage());
		}
	}

	private void checkOpen() throws TdbException
	{
		if (m_closed)
			throw new TdbException(-1, "The connection pool is closed.");
	}

	private void log(String text)
	{
		TdbActivityLogger l = m_log;
		if (l != null) {
			try {
				l.log("[pool] " + text + "\r\n", null);
			}
			catch (TdbException e) {
				// a failing log must not break the pool
			}
		}
	}
}
