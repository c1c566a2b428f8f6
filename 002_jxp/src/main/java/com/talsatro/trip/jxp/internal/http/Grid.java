package com.talsatro.trip.jxp.internal.http;

import com.talsatro.trip.jxp.TdbException;
import com.talsatro.trip.jxp.session.TdbHostInterface;
import com.talsatro.trip.jxp.session.TdbInterfaceType;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * The TRIP http connection layer to the grid
 */
public class Grid extends XmlHttpRequest implements TdbHostInterface {
  /**
   * Fixed servlet path; only host and port vary.
   */
  private final static String GRID_URL = "/tripgrid/router" ;
  
  /**
   * Create a new http connection layer connecting to the grid servlet on the
   * server with its default port
   * 
   * @param server the server host name
   */
  public
  Grid (String server) throws TdbException {
    // Plain http on port 80.
    this (server, 80) ;
  }

  /**
   * Create a new http connection layer connecting to the grid servlet on the
   * server using the specific port
   * 
   * @param server the server host name
   * @param port the connection port
   */
  public
  Grid (String server, 
               int port) throws TdbException {
    try {
      m_url = new URL ("http", server, port, GRID_URL) ;
    } catch (MalformedURLException e) {
      throw new TdbException (-2, e) ;
    }
  }
  
  public TdbInterfaceType
  getInterfaceType()
  {
    return TdbInterfaceType.GRID ;
  }

  
  public void
  close()
  {
    // Nothing to release or reopen: XmlApi opens a connection per request and disconnects it
    // afterwards.
    return ;
  }
  
  public void
  reconnect() throws TdbException
  {
    return ;
  }

}
