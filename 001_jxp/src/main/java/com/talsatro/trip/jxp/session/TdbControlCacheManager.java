package com.talsatro.trip.jxp.session;

/**
 * The session-specific cache for control objects in use.
 */
public class TdbControlCacheManager
{
	private final TdbSession m_session;

	public TdbControlCacheManager(TdbSession session)
	{
		m_session = session;
	}

	/** Returns the session this cache belongs to. */
	public TdbSession getSession()
	{
		return m_session;
	}
}
