package com.talsatro.trip.jxp.pool;

import com.talsatro.trip.jxp.TdbException;
import com.talsatro.trip.jxp.TdbLanguage;
import com.talsatro.trip.jxp.internal.http.WebService;
import com.talsatro.trip.jxp.session.TdbHostInterface;

/**
 * A connection pool whose sessions connect to the server through the web service (XML over HTTP).
 */
public class TdbWebConnectionPool extends TdbConnectionPool
{
	private final String m_host;
	private final int m_port;

	/**
	 * @param host
	 *            The server host name or address.
	 * @param port
	 *            The server port number.
	 * @param user
	 *            The user the pooled sessions log in as.
	 * @param password
	 *            The user's password.
	 * @param language
	 *            The language of the sessions.
	 * @param stepping
	 *            The number of sessions created at once when the pool grows.
	 */
	public TdbWebConnectionPool(String host, int port, String user, String password, TdbLanguage language, int stepping)
	{
		super(user, password, language, stepping);
		m_host = host;
		m_port = port;
	}

	@Override
	protected TdbHostInterface createHostInterface() throws TdbException
	{
		return new WebService(m_host, m_port);
	}
}
