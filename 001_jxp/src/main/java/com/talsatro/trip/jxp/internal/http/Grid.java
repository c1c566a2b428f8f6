package com.talsatro.trip.jxp.internal.http;

import com.talsatro.trip.jxp.TdbException;
import com.talsatro.trip.jxp.session.TdbHostInterface;
import com.talsatro.trip.jxp.session.TdbInterfaceType;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Grid session connection and API
 * <dl>
 * <dt>Package:</dt>
 * <dd>com.talsatro.trip.jxp.internal.http</dd>
 * <dt>Classname:</dt>
 * <dd>Grid</dd>
 * </dl>
 *
 */

public class Grid extends XmlHttpRequest implements TdbHostInterface {

	/**
	 * URI for TRIP grid node
	 */	
	private static final String GRID_URL = "/tripgrid/router";
	/**
	 * Creates Grid object connecting to specified server.
	 *
	 * @param server Name of the server to connect
	 * @throws TdbException
	 */	
	public Grid(String server) throws TdbException {
		// Defaults to port 80, the standard plain HTTP port.
		this(server, 80);
	}	
	/**
	 * Creates Grid object connecting to specified server.
	 *
	 * @param server Name of the server to connect
	 * @param port Server port to connect
	 * @throws TdbException
	 */	
	public Grid(String server, int port) throws TdbException {
		super();
		try {
			// Every XmlApi call from this session posts to this fixed path on the given host and
			// port.
			m_url = new URL("http", server, port, GRID_URL);
		} catch (MalformedURLException e) {
			// A malformed host or port is reported with code -2, the same code XmlApi uses for I/O
			// failures.
			throw new TdbException(-2, e);
		}
	}
	/**
	 * Closes grid connection
	 * (HTTP is connectionless)
	 */
	@Override
	public void close() {
	}
	/**
	 * Retrieves version info from grid interface
	 * (not implemented)
	 * 
	 * @return version of grid interface
	 */
	@Override
	public int[] getKernelVersion() throws TdbException {
		// Returns four zeros, so callers get an all-zero version instead of an error.
		return new int[4];
	}
	/**
	 * Is not implemented
	 */	
	@Override
	public void reconnect() throws TdbException {
	}
  /**
   * Returns session interface type.
   * @return constant {@link TdbInterfaceType#GRID}
   */
  @Override
  public TdbInterfaceType getInterfaceType() {
    return TdbInterfaceType.GRID;
  }	
}
