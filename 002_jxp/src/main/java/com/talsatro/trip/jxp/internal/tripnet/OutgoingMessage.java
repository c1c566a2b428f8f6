/*
 * Builds one request packet in a growing byte array: a 'T' marker and the 2-byte command, then
 * little-endian fields, with each string or buffer preceded by its length. toBuffer returns the
 * packet behind a 4-byte total length that counts the prefix too.
 */
package com.talsatro.trip.jxp.internal.tripnet;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

public class OutgoingMessage {
  private byte[] m_packet = new byte[1024] ;
  private int m_offset = 0 ;
  private int m_size = 1024 ;
  
  public OutgoingMessage (int cmd)
  {
    m_packet[m_offset++] = 'T' ;
    m_packet[m_offset++] = (byte) cmd ;
    m_packet[m_offset++] = (byte) (cmd>>8) ;
  }
  
  public OutgoingMessage addInteger (int i)
  {
    check (4) ;
    m_packet[m_offset++] = (byte) i ;
    m_packet[m_offset++] = (byte) (i>>8) ;
    m_packet[m_offset++] = (byte) (i>>16) ;
    m_packet[m_offset++] = (byte) (i>>24) ;
    return this ;
  }
  
  public OutgoingMessage addShort (short i)
  {
    check (2) ;
    m_packet[m_offset++] = (byte) i ;
    m_packet[m_offset++] = (byte) (i>>8) ;
    return this ;
  }

  public OutgoingMessage
  addString (String s)
  {
    try {
      byte[] tmp = s.getBytes ("ISO-8859-1") ;
    
      // Strings go out as ISO-8859-1 bytes behind a 2-byte length, the layout
      // IncomingMessage.getString reads back.
      addShort ((short)tmp.length) ;
      check (tmp.length) ;
      System.arraycopy (tmp, 0, m_packet, m_offset, tmp.length) ;
      m_offset += tmp.length ;
    } catch (UnsupportedEncodingException e) {
    }
    return this ;
  }
  
  public OutgoingMessage
  addByteBuffer (ByteBuffer buf)
  {
    if (buf.hasArray()) {
      byte[] arr = buf.array() ;
      int sz = buf.remaining() ;
      
      // Only this array-backed branch leaves the source buffer's position unchanged; the other
      // branch consumes the source through get.
      addInteger (sz) ;
      check (sz) ;
      System.arraycopy (arr, buf.arrayOffset() + buf.position(), m_packet, m_offset, sz) ;
      m_offset += sz ;
    } else {
      int sz = buf.remaining() ;
      
      addInteger (sz) ;
      check (sz) ;
      byte[] tmp = new byte[sz] ;
      buf.get (tmp) ;
      System.arraycopy (tmp, 0, m_packet, m_offset, sz) ;
      m_offset += sz ;
    }
    return this ;
  }
  
  public ByteBuffer
  toBuffer()
  {
    // The buffer is returned with its position at the end, so callers must flip it before writing.
    int len = m_offset+4 ;
    ByteBuffer rc = ByteBuffer.allocateDirect (len) ;
    
    rc.put ((byte) len) ;
    rc.put ((byte) (len>>8)) ;
    rc.put ((byte) (len>>16)) ;
    rc.put ((byte) (len>>24)) ;
    rc.put (m_packet, 0, m_offset) ;
    return rc ;
  }

  private void
  check (int sz) 
  {
    if (m_size - m_offset < sz) {
      // Grows by 1024 bytes, or by the request plus 1024 when the request is larger; for example,
      // 1024 bytes with 1020 used and 10 needed becomes 2048.
      int newlen = m_size + (sz < 1024 ? 1024 : sz+1024) ;
      byte[] tmp = new byte[newlen] ;
      
      System.arraycopy (m_packet, 0, tmp, 0, m_offset) ;
      m_packet = tmp ;
      m_size = newlen ;
    }
  }
}
