/*
 * Reassembles one length-prefixed reply from socket reads and then decodes it field by field. The
 * constructor takes the first chunk, moredata appends later chunks until ready reports the whole
 * packet is held, and checkHeader must run before getInteger, getString or getByteArray, since it
 * moves the read offset past the header. All numbers are little-endian.
 */
package com.talsatro.trip.jxp.internal.tripnet;

import com.talsatro.trip.jxp.TdbException;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public class IncomingMessage {
  private byte[] m_packet ;
  private boolean m_readlen = false ;
  private byte[] m_lenbuf = new byte[4] ;
  private int m_lenoffs = 0 ;
  private int m_offset = 0 ;
  private int m_size = 0 ;
  private int m_limit = 0 ;
  
  private void
  setup()
  {
    // The 4-byte prefix counts itself, so the packet holds that many bytes less; a prefix of
    // 10,0,0,0 gives a 6-byte packet.
    m_size = getIntegerFrom (m_lenbuf, 0) - 4 ;
    m_packet = new byte [m_size] ;
    m_offset = 0 ;
  }
  
  public IncomingMessage (ByteBuffer buf)
  {
    try {
      buf.get (m_lenbuf) ;
      m_readlen = true ;
      setup() ;
      // Assumes the buffer was flipped with position 0, so every byte after the prefix belongs to
      // the packet.
      m_limit = buf.limit() - 4 ;
      buf.get (m_packet, 0, m_limit) ;
      m_offset = 0 ;
    } catch (BufferUnderflowException e) {
      // Not enough bytes; keep it for later read
      m_lenoffs = buf.limit() ;
    }
  }
  
  public boolean
  ready ()
  {
    return m_readlen && m_limit >= m_size ;
  }
  
  public void
  moredata (ByteBuffer buf) throws TdbException
  {
    int discount = 0 ;
    
    if (!m_readlen) {
      discount = 4 - m_lenoffs ;
      buf.get (m_lenbuf, m_lenoffs, discount) ;
      m_readlen = true ;
      setup() ;
    }
    int avail = buf.limit() - discount ;
    
    // A chunk longer than the bytes still missing is refused rather than written past the end of
    // the packet.
    if (avail > m_size - m_limit) {
      throw new TdbException (-1) ;
    }
    
    buf.get (m_packet, m_limit, avail) ;
    m_limit += avail ;
  }

  public void
  checkHeader() throws TdbException
  {
    // Skips the first packet byte, then reads a short and a status integer whose low bit marks
    // success: a status of 1 passes, while 2 throws with the message that follows it.
    m_offset = 1 ;
    getShort() ;
    int rc = getInteger() ;
    String msg = getString() ;
    
    if ((rc & 1) == 0) {
      throw new TdbException (msg) ;
    }
  }
  
  public short
  getShort() throws TdbException
  {
    if (m_offset + 2 > m_size) {
      throw new TdbException (-1) ;
    }
    return (short) ((m_packet[m_offset++]&0xff) + ((m_packet[m_offset++]&0xff)<<8)) ;
  }
  
  public int
  getInteger() throws TdbException
  {
    if (m_offset + 4 > m_size) {
      throw new TdbException (-1) ;
    }
    int rc = getIntegerFrom (m_packet, m_offset) ;
    m_offset += 4 ;
    return rc ;
  }

  public String
  getString() throws TdbException
  {
    try {
      short len = getShort() ;
      String rc ;
      
      if (m_offset + len > m_size) {
        throw new TdbException (-1) ;
      }
      if (len <= 0) {
        return "" ;
      }
      rc =  new String (m_packet, m_offset, len, "ISO-8859-1") ;
      m_offset += len ;
      return rc ;
    } catch (Exception e) {
      throw new TdbException (-1, e) ;
    }
  }

  private int
  getIntegerFrom (byte[] arr, int offset)
  {
    return (arr[offset++]&0xff)
                     + ((arr[offset++]&0xff)<<8)
                     + ((arr[offset++]&0xff)<<16)
                     + ((arr[offset++]&0xff)<<24) ;
  }
  
  public byte[]
  getByteArray () throws TdbException
  {
    int sz = getInteger() ;
    byte[] arr = new byte[sz] ;

    System.arraycopy (m_packet, m_offset, arr, 0, sz) ;
    m_offset += sz ;
    return arr ;
  }
}
