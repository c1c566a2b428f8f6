package com.talsatro.trip.jxp.internal.tripnet;

import com.talsatro.trip.jxp.TdbException;

import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.nio.ReadOnlyBufferException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES encryption/decryption for TRIP buffers
 * <dl>
 * <dt>Package:</dt>
 * <dd>com.talsatro.trip.jxp.internal.tripnet</dd>
 * <dt>Classname:</dt>
 * <dd>AesCrypt</dd>
 * </dl>
 *
 */
class AesCrypt {
  /**
   * TRIP default encrypted chunk size for AES.
   */
  private static final int AES_CHUNK_SIZE      =  8192;
  /**
   * TRIP maximum encrypted chunk size for AES.  
   */
  private static final int AES_MAX_CHUNK_SIZE  = 32736;

  private SecureRandom     random;
  private SecretKeySpec    key;
  /**
   * Set by generateIV on every encrypt, or by setIV. decrypt uses whichever vector was set last.
   */
  private IvParameterSpec  iv = null;

  private int m_chunkCount = 0;
  /**
   * Number of plaintext bytes per chunk. Nothing here changes it, so every chunk except the last
   * holds exactly 8192 input bytes.
   */
  private int m_chunkSize = AES_CHUNK_SIZE;

  /**
   * Construct instance for encrypting/decrypting TRIP message buffers
   * using AES without padding
   * @param keydata key data 
   */
  public AesCrypt(byte[] keydata) throws TdbException {
  	try {
      random = new SecureRandom();
      // A null or empty keydata is rejected here and reported with code -999.
      key = new SecretKeySpec(keydata,"AES");
  	} catch(Exception x ) {
      throw new TdbException(-999, x, "Unable to recreate session key . " + x.getMessage());
    }
  }
  /**
   * Create random initialization vector data for AES CBC cipher algorithm
   * @return data (128 bits) to be used as initialization vector for
   * CBC cipher operation 
   */
  private byte[] generateIV() {
    // 16 bytes, which is the AES block size that CBC requires for its vector.
    byte[] ivdata = new byte[16];
    random.nextBytes(ivdata);
    iv = new IvParameterSpec(ivdata);
    return ivdata;
  }
  /**
   * Set initialization vector data for AES CBC cipher algorithm
   * 
   * @param  ivdata (128 bits) to be used as initialization vector for
   * CBC cipher operation 
   */
  void setIV(byte[] ivdata ) {
    iv =  new IvParameterSpec(ivdata);
  }
  /**
   * Size of data after encryption: rounded up to the next full
   * 16-byte block, always including at least one byte of padding.
   * 
   * @param bytes Size to be encrypted
   * @return encrypted size
   */
  private int encryptedSize(int bytes ) {
    // Worked values: 20 bytes gives (1+1)*16 = 32, and 32 bytes gives (2+1)*16 = 48, a whole extra
    // block.
    return (bytes/16 + 1) * 16;
  }
  /**
   * Checks if AES encryption is supported by provider 
   */
	public static boolean isSupported() {
    try {
      Cipher.getInstance("AES/CBC/NoPadding");
      return true;
    } catch (NoSuchAlgorithmException | NoSuchPaddingException ignore) {
      return false;
    }						 
	}	
  /**
   * Encrypt one block and put it into TRIP buffer
   * 
   * @param in Buffer containing TRIP message
   * @param offset Start of the block in the buffer
   * @param len Size to be encrypted
   * @param out Output buffer receiving chunk header and encrypted data
   */
  private void encryptBlock( byte[] in, int offset, int len, ByteBuffer out) 
      throws TdbException, BadPaddingException, BufferOverflowException, ReadOnlyBufferException, IllegalBlockSizeException, InvalidKeyException, InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchPaddingException, ShortBufferException {

    // Both chunk lengths are written in 16 bits. This cap keeps the encrypted size, at most 32752,
    // within that range.
    if( len > AES_MAX_CHUNK_SIZE )
      throw new TdbException(-1, "Unexpected state: AES encryption chunk size too large: " + Integer.toString(len));

    // With NoPadding, the cipher input must be a multiple of 16. Random bytes are appended so the
    // last block is full.
    Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
    cipher.init(Cipher.ENCRYPT_MODE, key, iv);
    // The result is between 1 and 16. For len 20, padlen is 12 and 32 bytes are encrypted. For len
    // 32 it is 16, which agrees with encryptedSize.
    int padlen = 16-(len % 16);
    byte[] result;
    if( padlen > 0 ) {
      result = new byte[encryptedSize(len)];
      byte[] pad = new byte[padlen];
      random.nextBytes(pad);
      int resoff = cipher.update(in,offset,len,result,0);
      cipher.doFinal(pad,0,padlen,result,resoff);
    } else {
      result = cipher.doFinal(in,offset,len);
    }

    /**
     * Create and put chunk header
     */
    out.put((byte)(result.length));
    // The chunk header is little-endian: the encrypted length, then the plaintext length, two
    // bytes each.
    out.put((byte)(result.length>>8));
    out.put((byte)len);
    out.put((byte)(len>>8));
    /**
     * Put data
     */
    out.put(result);
  }
  /**
   * Create TRIP representation for AES encrypted message
   * Data can be split to blocks of maximum size {@link #AES_CHUNK_SIZE}
   * Returns encrypted array
   */
  public byte[] encrypt(byte[] data,  int offset, int inLength) throws TdbException {
		try {

      /**
       * Create the Initialization vector
       * 
       */
      byte[] ivdata = generateIV();
      int ivlen = ivdata.length;

      /**
       * Find chunk count
       */
      int lastInSize = m_chunkSize;
      // Worked example: 20000 bytes gives 2 full chunks plus 3616 bytes, so 3 chunks. For 0 bytes
      // the count is 0, no chunk is written, and the output is only the IV and the count.
      m_chunkCount = inLength / m_chunkSize;
      if( m_chunkCount * m_chunkSize < inLength ) {
        lastInSize = inLength - m_chunkCount * m_chunkSize;
        m_chunkCount++;
      }
      /**
       * Create the output buffer      
       */
      int totalOutSize = ivlen+4; // iv + chunk count
      // Output layout is a 16-byte IV and a 4-byte count, then for each chunk a 4-byte header and
      // its padded data. For 20000 bytes: 20 + 2*(4+8208) + (4+3632) = 36080.
      totalOutSize += (4+encryptedSize(m_chunkSize))*(m_chunkCount - 1);
      totalOutSize += 4+encryptedSize(lastInSize);

      ByteBuffer outputbuffer = ByteBuffer.allocate(totalOutSize);

      /**
       * Put the initialization vector
       */
      outputbuffer.put(ivdata,0,ivlen);

      /**
       * Put the chunk count
       */
      outputbuffer.put((byte)m_chunkCount);
      // The chunk count is written little-endian.
      outputbuffer.put((byte)(m_chunkCount>>8));
      outputbuffer.put((byte)(m_chunkCount>>16));
      outputbuffer.put((byte)(m_chunkCount>>24));

      int i = offset;
      // i runs over absolute array positions, from offset up to offset+inLength.
      while( i < inLength + offset) {
        int curChunkSize;
        if(inLength + offset - i - m_chunkSize < 0) {
          curChunkSize = inLength + offset - i;
        } else {
          curChunkSize = m_chunkSize; 
        }          
        encryptBlock(data,i,curChunkSize, outputbuffer);            
        i += m_chunkSize ;
      }
      // The buffer was sized exactly, so the whole backing array is output.
      return outputbuffer.array();
    } catch( Exception x ) {
      throw new TdbException(-999, x, "Encryption of request failed. " + x.getMessage());
		}
  }
  /**
   * Decrypt AES encrypted TRIP message data using the current
   * initialization vector
   * Returns decrypted array
   */
  public byte[] decrypt(ByteBuffer data, int offset, int inLength) throws TdbException {
		try {
      // No padding is removed, so the result is as long as inLength, random pad bytes included.
      // inLength must be a multiple of 16.
      Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
      cipher.init(Cipher.DECRYPT_MODE, key, iv);
      return cipher.doFinal(data.array(),offset,inLength);
    } catch( Exception x ) {
      throw new TdbException(-999, x, "Decryption of request failed. " + x.getMessage());
		}
  }
}
