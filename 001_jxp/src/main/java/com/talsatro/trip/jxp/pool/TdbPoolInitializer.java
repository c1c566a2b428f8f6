package com.talsatro.trip.jxp.pool;

import com.talsatro.trip.jxp.TdbException;

/**
 * Prepares each session a connection pool creates, after its login and
 * before its first use.
 */
public interface TdbPoolInitializer
{
	/**
	 * Called once for each new pooled session.
	 *
	 * @param session
	 *            The new, logged-in session.
	 * @throws TdbException
	 *             to reject the session; the pool then fails to create it.
	 */
	void initializePooledSession(TdbPooledSession session) throws TdbException;
}
