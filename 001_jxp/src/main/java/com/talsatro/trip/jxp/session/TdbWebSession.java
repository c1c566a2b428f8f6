package com.talsatro.trip.jxp.session;

import com.talsatro.trip.jxp.TdbException;
import com.talsatro.trip.jxp.internal.http.WebService;

/**
 * A session connected to a TRIP server through its web service (XML over HTTP).
 */
public class TdbWebSession extends TdbSession
{
	private final String m_host;

	/**
	 * Creates a session for the web service at the given host and port.
	 *
	 * @param host
	 *            The web server host name or address.
	 * @param port
	 *            The HTTP port number.
	 * @throws TdbException
	 *             when the session cannot be set up.
	 */
	public TdbWebSession(String host, int port) throws TdbException
	{
		super(new WebService(host, port));
		m_host = host;
	}

	/**
	 * @return the host this session was given.
	 */
	@Override
	public String getServerName()
	{
		return m_host;
	}
}
