package com.talsatro.trip.jxp.session;

import com.talsatro.trip.jxp.TdbException;
import com.talsatro.trip.jxp.internal.tripnet.TRIPnet;

/**
 * A session connected to a TRIP server over TRIPnet (TCP/IP).
 */
public class TdbTripNetSession extends TdbSession
{
	private final String m_host;

	/**
	 * Connects to the TRIPnet server at the given host and port (unencrypted).
	 *
	 * @param host
	 *            The server host name or address.
	 * @param port
	 *            The TRIPnet port number.
	 * @throws TdbException
	 *             when the connection fails.
	 */
	public TdbTripNetSession(String host, int port) throws TdbException
	{
		this(host, port, false);
	}

	/**
	 * Connects to the TRIPnet server at the given host and port.
	 *
	 * @param host
	 *            The server host name or address.
	 * @param port
	 *            The TRIPnet port number.
	 * @param encrypt
	 *            true to encrypt the traffic on the connection.
	 * @throws TdbException
	 *             when the connection fails.
	 */
	public TdbTripNetSession(String host, int port, boolean encrypt) throws TdbException
	{
		super(new TRIPnet(host, port, encrypt));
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
