/*
 * Talks to a server over a blocking TCP socket using length-prefixed packets. Construction opens
 * the socket and sends an init message naming an optional ini file. Each XmlApi call sends the
 * serialized XML request, reads chunks into one shared buffer until the whole reply packet is
 * assembled, checks its status and parses the embedded XML. reconnect replaces the socket and
 * buffer, so the same object can be reused after a failure.
 */
package com.talsatro.trip.jxp.internal.tripnet;

import com.talsatro.trip.jxp.TdbException;
import com.talsatro.trip.jxp.internal.utils.DOMUtils;
import com.talsatro.trip.jxp.internal.utils.DOMWriter;
import com.talsatro.trip.jxp.session.TdbHostInterface;
import com.talsatro.trip.jxp.session.TdbInterfaceType;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.nio.charset.Charset;

import org.w3c.dom.Document;

public class TRIPnet implements TdbHostInterface {
  /**
   * Command codes written into the header of each outgoing packet.
   */
  private final static int XML_API = 4001 ;
  private final static int XML_INIT = 4002 ;
  private final static Charset m_utf8 = Charset.forName ("UTF-8") ;

  private SocketChannel m_sock ;
  private ByteBuffer m_buffer ;
  private String m_server ;
  private int m_port ;
  
  private String m_inifile ;
  private int m_timeout ;
  
  public
  TRIPnet (String server, int port) throws TdbException {
    // Defaults to no ini file and a 60000 ms read timeout.
    this(server, port, null, 60000) ;
  }
  
  public
  TRIPnet (String server, int port, String inifile, int timeout) throws TdbException {
    m_server = server ;
    m_port = port ;
    m_inifile = inifile ;
    m_timeout = timeout ;
    reconnect () ;
  }
  
  
  public TdbInterfaceType
  getInterfaceType()
  {
    return TdbInterfaceType.NET ;
  }
  
  
  private ByteBuffer toUtf8ByteBuffer(String str) {
	    byte[] ba = null;
	    try {
			ba = str.getBytes("UTF-8");
			for(int i = 0; i < ba.length; i++) {
				short c = ba[i];
				if(c < 0) c+=256;
				if(i > 0) System.out.print(" ");
				System.out.print(c);
			}
			System.out.println();
		} catch (UnsupportedEncodingException x) { }
	    ByteBuffer bb =  ByteBuffer.allocate(ba.length);
	    bb.put(ba);
	    return bb;
	  }

  
  
  /**
   * Reads through the socket's stream so the read timeout set in reconnect applies; returns -1 at
   * end of stream and fills at most the buffer's remaining space.
   */
  private int readSome (ByteBuffer buf) throws IOException {
    byte[] tmp = new byte[buf.remaining()] ;
    int n = m_sock.socket().getInputStream().read (tmp) ;
    if (n > 0) {
      buf.put (tmp, 0, n) ;
    }
    return n ;
  }

  @Override
  public Document
  XmlApi (Document request) throws TdbException {
    if (!m_sock.isConnected()) {
      throw new TdbException (-1, "No connection.") ;
    }
    try {
      ByteBuffer msg = new OutgoingMessage (XML_API).
    		  addByteBuffer (m_utf8.encode(DOMWriter.nodeToString (request, false)))
                       .toBuffer () ;

    	msg.flip() ;
      m_sock.write (msg) ;
      
      IncomingMessage inc = null ;
      do {
        // Each chunk is read from the start of the shared buffer, so IncomingMessage must copy it
        // before the next read.
        m_buffer.clear();
        if (readSome (m_buffer) < 0) {
          throw new TdbException (-1, "Connection closed.") ;
        }
        m_buffer.flip() ;
        if (inc == null) {
          inc = new IncomingMessage (m_buffer) ;
        } else {
          inc.moredata(m_buffer) ;
        }
      } while (!inc.ready()) ;
      // The status check also moves past the header, so the following byte array is the UTF-8 XML
      // reply.
      inc.checkHeader() ;
      
      return DOMUtils.parse (inc.getByteArray()) ;
    } catch (IOException e) {
      throw new TdbException (-2, e) ;
    }
  }
  
  @Override
  public void
  close () throws TdbException {
    try {
      if (null != m_sock && m_sock.isConnected()) {
        m_sock.close() ;
      }
    } catch (IOException e) {
      throw new TdbException (-2, e) ;
    }
  }

  @Override
  public void
  reconnect () throws TdbException {
    try {
      close() ;
    } catch (Exception ignore) {
    }
    try {
      m_sock = SocketChannel.open (new InetSocketAddress (m_server, m_port)) ;
      m_sock.socket().setKeepAlive (true) ;
      // The timeout applies to reads through the socket's stream, which is what readSome uses.
      m_sock.socket().setSoTimeout (m_timeout) ;
      m_sock.configureBlocking (true) ;
      m_buffer = ByteBuffer.allocateDirect (4096) ;
      
      ByteBuffer msg = new OutgoingMessage (XML_INIT).
                         addString (m_inifile == null ? "" : m_inifile).
                           toBuffer() ;
      
      msg.flip() ;
      m_sock.write (msg) ;
      // The init reply must arrive complete in this one read, otherwise reconnect fails.
      readSome (m_buffer) ;
      m_buffer.flip() ;
      IncomingMessage response = new IncomingMessage (m_buffer) ;
      if (!response.ready()) {
        throw new TdbException (-1) ;
      }
      response.checkHeader() ;
    } catch (IOException e) {
      throw new TdbException (-2, e) ;
    }
  }
}
