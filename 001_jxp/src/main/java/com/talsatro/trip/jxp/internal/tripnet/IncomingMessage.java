package com.talsatro.trip.jxp.internal.tripnet;

import com.talsatro.trip.jxp.TdbException;

import java.nio.ByteBuffer;

/**
 * Class for working with Stream in TRIP protocol
 *  <dl>
 *    <dt>Package:</dt>
 *    <dd>com.talsatro.trip.jxp.internal.tripnet</dd>
 *  <dt>Classname:</dt>
 *    <dd>IncomingMessage</dd>
 *  </dl>
 * 
 *
 */
class IncomingMessage {
  /**
   * Initial reads the 4-byte total size. EncryptedSize, used only with DES, reads the 4-byte body
   * length. Data copies the body. Completed and Failed end parsing.
   */
  private enum MsgParseState {
      Initial, EncryptedSize, Data, Failed, Completed;
  }
  /**
   * Position in message
   */
  private int             m_offset    = 0;
  /**
   * Declared message size
   */
  private int             m_size      = 0;
  /**
   * Raw data size
   */
  private int             m_limit     = 0;
  private byte[]          m_packet;
  private DesCrypt        m_des;

  private MsgParseState   m_parseState;

  /**
   * Holds bytes left over when a chunk ends inside a 4-byte field. They are placed ahead of the
   * next chunk.
   */
  private byte[]          m_readCache;
  private int             m_readCacheWPos;
  private int             m_readCacheRPos;

  private int             m_encryptedSize;

  private final static int READ_BUFFER_SIZE = 8192;
 
  /**
   * Create instance from buffer
   * @param buf Buffer with incoming data
   * @param dec DES encryption parameter object or null
   */
  public IncomingMessage(ByteBuffer buf, DesCrypt dec) throws TdbException {
    m_des = dec;
    m_encryptedSize = 0;
    m_limit = 0;
    m_parseState = MsgParseState.Initial;
    m_readCache = new byte[READ_BUFFER_SIZE];
    m_readCacheRPos = 0;
    m_readCacheWPos = 0;
    // The first chunk is parsed at once. Later chunks arrive through parseChunk until ready() is
    // true.
    parseChunk(buf);
  }
  /**
   * Parse incoming data from buffer
   * @param buf Buffer with data
   */
  final void parseChunk(ByteBuffer buf) throws TdbException {
  	int offset = 0;
  	int len = buf.limit(); 

  	int remainder = len;

    // An empty first read marks the message Failed, and ready() then returns true with size 0.
    if( m_parseState == MsgParseState.Initial && len == 0 ) {
      m_parseState = MsgParseState.Failed;
      return;
    }

    // Cached leftover bytes go first, so a size field split across reads is rebuilt in order.
    byte[] chunk = new byte[len + getCacheSize()];

    if( getCacheSize() > 0 ) {
      int ilen = readCache(chunk,0,-1);
      buf.get(chunk,ilen,chunk.length-ilen);
      remainder = chunk.length;
      // From here on, len covers the cached bytes plus the new data.
      len = remainder;
    } else {
      buf.get(chunk);
    }

    try {
      while(remainder > 0 && m_parseState != MsgParseState.Completed && m_parseState != MsgParseState.Failed ) {
        switch (m_parseState) {
          case Initial:
            if(len >= 4) {
              // The size on the wire counts its own 4 bytes.
              m_size = getIntegerFrom(chunk, 0) - 4; // Cause we skip getting first four bytes
            } else {
              m_size = 0;
              addToCache(chunk, 0, len); // Save all readed data to cache
              offset = len;
              break;
            }
            
            /**
             * Check for server crash
             */
            if( m_size > 500000000 && len >= 22 ) { 
            	
            	String chkmsg = new String(chunk,0,22,"ISO-8859-1");
              if( chkmsg.equals("*** glibc detected ***") || chkmsg.startsWith("*** Error in") || chkmsg.startsWith("Killed") ) {
              
              	m_size = 0;
              	m_parseState = MsgParseState.Failed;
	            
                throw new TdbException(-2, "Invalid packet receieved from server. Server-side crash likely. Please check logs.");
              }
            }
            // A size of zero or less means no body follows.
            if(m_size < 1) {
              m_parseState = MsgParseState.Completed;
            } else if(m_des != null) {
              m_parseState = MsgParseState.EncryptedSize;
            } else {
              m_packet = new byte[m_size];
              m_offset = 0;
              m_parseState = MsgParseState.Data;
            }
            offset += 4;
            break;
          case EncryptedSize:
          	if (remainder >= 4) {
              m_encryptedSize = getIntegerFrom(chunk, offset);
              if(m_encryptedSize > 0) {
                m_packet = new byte[m_encryptedSize];
                m_offset = 0;
                m_parseState = MsgParseState.Data;
              } else {
                m_parseState = MsgParseState.Completed;
              }
              offset += 4;
            } else {
            	if (remainder > 0) { 
            		addToCache(chunk, offset, remainder); // Save all readed data to cache
            	  offset = len;
            	}
            }
            break;
          case Data:
            // All remaining bytes are appended. More bytes than the buffer has room for throws.
            moredata(chunk, offset, len - offset);
            offset = len;
            break;
          case Completed:
            break;
          default:
            break;
        }
        // Parsing loops while unparsed bytes remain, so a header and body in one chunk are handled
        // in a single call.
        remainder = len - offset;
      }
    } catch(Exception x ) {
      throw new TdbException(-2, x, 
      		"Error while receiving response. " + x.getMessage());
    }
  }
  /**
   * Add data to cache before processing
   */
  private void addToCache( byte[] chunk, int offset, int len ) {
    if( m_readCache.length - m_readCacheWPos < len ) {
      int newLength = m_readCache.length - m_readCacheWPos + len;
      if (newLength%READ_BUFFER_SIZE > 0) {
      	// Rounded up to a multiple of 8192. For example, 9000 becomes 16384.
      	newLength = (newLength/READ_BUFFER_SIZE+1)*READ_BUFFER_SIZE; // round up to next bufferSize
	     	
      }
      int newCacheIdx = 0;
      byte[] newCache = new byte[newLength];
      System.arraycopy(m_readCache, m_readCacheRPos, newCache, 0, m_readCacheWPos - m_readCacheRPos); // lets copy only portion that is unreaded from initial cache
      m_readCacheRPos = 0;
      m_readCacheWPos = newCacheIdx;
      m_readCache = newCache;
    }
    System.arraycopy(chunk,offset,m_readCache,m_readCacheWPos,len);
    m_readCacheWPos += len;
  }
  /**
   * Extract buffered data to continue processing
   */
  private int readCache( byte[] output, int offset, int maxread ) {
  	int bytesToCopy = m_readCacheWPos - m_readCacheRPos;  // How many byte can be copied
  	// A maxread of zero or less means no limit, which is how parseChunk calls it with -1.
  	if( bytesToCopy > maxread && maxread > 0 ) bytesToCopy = maxread;

    if( bytesToCopy > output.length - offset ) {
      bytesToCopy = output.length - offset;
    }

    System.arraycopy(m_readCache,m_readCacheRPos,output, offset, bytesToCopy);
    m_readCacheRPos += bytesToCopy;
    return bytesToCopy;
  }
  /**
   * Get current cache size
   */
  private int getCacheSize() {
    return m_readCacheWPos - m_readCacheRPos;
  }
  /**
   * Check for completed package
   * @return true if current packet contains all data.
   */
  public boolean ready() {
    return ( m_limit >= m_size
    		&& ( m_parseState == MsgParseState.Completed  || m_parseState == MsgParseState.Failed ) );
  }
  /**
   * Append incoming data to the packet buffer
   */
  private void moredata(byte[] buf, int offset, int len) throws TdbException {
    if(len > (m_packet.length - m_limit) ) {
      throw new TdbException(-1, 
    		  "Request to read " + Integer.toString(len) + " bytes from incoming data when there is only " + Integer.toString(m_packet.length - m_limit) + " bytes available." );
    }
    System.arraycopy(buf,offset,m_packet,m_limit,len);
    m_limit += len;
    // Completed only when the buffer is exactly full.
    if( m_limit == m_packet.length ) m_parseState = MsgParseState.Completed;
  }
  /**
   * Get packet type from first byte of packet data
   * @return packet type character, 'T' if packet is empty
   */
  public char getPacketType() {
    // 'T' is returned when there is no body.
    char pkgtype = 'T';
    if( m_packet != null && m_packet.length > 0 ) {
      pkgtype = (char)m_packet[0];
    }
    return pkgtype;
  }
  /**
   * 
   * Check packet header (decrypting the packet first if needed):
   * - skip packet type byte and a 2-byte value
   * - 4-byte integer return code
   * - message string, thrown as exception if return code is even
   */
  public void checkHeader() throws TdbException {
  	if(m_des != null) { // decrypt incoming packet
		  // Call this once per packet, because a second call would decrypt the plaintext again.
		  // After it, m_size is the decrypted length that bounds all later reads.
		  m_packet = m_des.decrypt(m_packet, 0, m_packet.length);
		  m_size = m_packet.length;
		}
    // Byte 0 is the packet type.
    m_offset = 1;
    getShort();
    int rc = getInteger();
    String msg = getString();
    // An odd rc means success. An even rc throws with the server's message.
    if( ( rc&1 ) == 0 ) {
      throw new TdbException(msg);
    }
  }
  
  public short getShort() throws TdbException {
    if(m_offset + 2 > m_size) {
      throw new TdbException(-1, 
    		  "Unexpected state, cannot continue. Message size is " + m_size + " - expected 2 more bytes at postion " + m_offset );
    }
    // Little-endian, so the bytes 0x10, 0x27 give 10000.
    return (short)(((m_packet[m_offset++] & 0xff) + ((m_packet[m_offset++] & 0xff)<<8)));
  }
  
  public int getInteger() throws TdbException {
    if(m_offset + 4 > m_size) {
      throw new TdbException(-1);
    }
    int rc = getIntegerFrom(m_packet, m_offset);
    m_offset += 4;
    return rc;
  }

  public String getString() throws TdbException {
  	try {
      short len = getShort();
      // The length is a signed short, at most 32767. Zero or a negative value returns an empty
      // string.
      if(m_offset + len  > m_size) {
        throw new TdbException(-1, 
        		"Unexpected state, cannot continue. Message size is " + m_size + 
        		" - expected " + len + " more bytes at postion " + m_offset );
      }
      if(len <= 0) {
      	return "";
      }
      // ISO-8859-1 maps each byte to exactly one char.
      String rc = new String(m_packet,m_offset,len,"ISO-8859-1");
      m_offset += len;
      return rc;
    }
    catch (Exception e) {
    	throw new TdbException(-1, e);
    }
  }
  
  static int getIntegerFrom(final byte[] arr, int offset) {
    // Little-endian, so the bytes 0x10, 0x27, 0, 0 give 10000.
    return (int) ((arr[offset++] & 0xffL)
            + ((arr[offset++] & 0xffL) << 8)
            + ((arr[offset++] & 0xffL) << 16)
            + ((arr[offset++] & 0xffL) << 24)
    );
  }
  
  static int getIntegerFrom(final ByteBuffer arr, int offset) {
    return (int) ((arr.get(offset++) & 0xffL)
            + ((arr.get(offset++) & 0xffL) << 8)
            + ((arr.get(offset++) & 0xffL) << 16)
            + ((arr.get(offset++) & 0xffL) << 24)
    );
  }
  
  static int getShortFrom(final byte[] arr, int offset) {
    return (int) ((arr[offset++] & 0xffL)
            + ((arr[offset++] & 0xffL) << 8)
    );
  }
  
  static int getShortFrom(final ByteBuffer arr, int offset) {
    return (int) ((arr.get(offset) & 0xffL)
            + ((arr.get(offset+1) & 0xffL) << 8)
    );
  }

  public byte[] getByteArray() throws TdbException {
    // A 4-byte length prefix is followed by that many raw bytes.
    int sz = getInteger();
    byte[] arr = new byte[sz];
    System.arraycopy(m_packet,m_offset,arr,0,sz);
    m_offset += sz;
    return arr;
  }
}
