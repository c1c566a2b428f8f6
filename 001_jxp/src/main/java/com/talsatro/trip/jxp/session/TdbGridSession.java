package com.talsatro.trip.jxp.session;

import com.talsatro.trip.jxp.TdbException;
import com.talsatro.trip.jxp.internal.http.Grid;

/**
 * A session connected to a TRIPgrid router over HTTP. Grid sessions
 * authenticate instead of logging in.
 */
public class TdbGridSession extends TdbSession
{
	/**
	 * Creates a session for the grid router at the given host and port.
	 *
	 * @param host
	 *            The grid router host name or address.
	 * @param port
	 *            The HTTP port number.
	 * @throws TdbException
	 *             when the session cannot be set up.
	 */
	public TdbGridSession(String host, int port) throws TdbException
	{
		super(new Grid(host, port));
	}
}
