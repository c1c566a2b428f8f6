package com.talsatro.trip.jxp.pool;

import com.talsatro.trip.jxp.TdbException;
import com.talsatro.trip.jxp.session.TdbHostInterface;
import com.talsatro.trip.jxp.session.TdbSession;

/**
 * A session owned by a TdbConnectionPool. Its logout() hands it back to the
 * pool instead of ending the server session.
 */
public class TdbPooledSession extends TdbSession
{
	static final int NEW = 0;
	static final int IDLE = 1;
	static final int ACQUIRED = 2;

	private final TdbConnectionPool m_pool;

	/**
	 * NEW while the pool sets the session up, then IDLE in the pool or ACQUIRED by a user.
	 * Guarded by the pool.
	 */
	int m_state = NEW;

	/**
	 * @param pool
	 *            The pool owning the session.
	 * @param iface
	 *            The host connection to use.
	 * @throws TdbException
	 *             when the session cannot be set up.
	 */
	protected TdbPooledSession(TdbConnectionPool pool, TdbHostInterface iface) throws TdbException
	{
		super(iface);
		m_pool = pool;
	}

	/**
	 * Hands an acquired session back to its pool. The server session stays
	 * logged in for the next user.
	 */
	@Override
	public void logout() throws TdbException
	{
		int state;
		synchronized (m_pool)
		{
			state = m_state;
		}
		if (state == ACQUIRED)
			m_pool.release(this);
		else if (state == NEW)
			super.logout();
	}

	/**
	 * Marks the session as idle from now on.
	 */
	void touch()
	{
		setLastUsed();
	}
}
