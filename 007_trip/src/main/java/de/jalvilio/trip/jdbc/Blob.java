package de.jalvilio.trip.jdbc;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.sql.SQLException;

/**
 * TRIPsql implementation of the JDBC java.sql.Blob interface.
 * A Blob object is associated with a binary value.
 */
public class Blob extends AbstractBlob implements java.sql.Blob
{
   byte[] binaryData;    // binary data

   /**
    * The caller's array is kept by reference, so later changes to it show through this Blob.
    */
   public Blob(byte[] data) {
      this.binaryData = data;
   }

   public void free() throws SQLException {

      // After free, every accessor dereferences null and throws NullPointerException.
      this.binaryData=null;
   }

   /**
    * Returns part of this Blob as a binary stream.
    * @return part of this Blob as a binary stream
    * @param pos    index to first byte to copy
    * @param length no of bytes to return
    * @throws SQLException    pos or length parameter is bad
    */
   public java.io.InputStream getBinaryStream(long pos,long length) throws SQLException {
      // pos is 1-based
      int nOffset=(int)(pos-1);

      int nLength=(int)length;

      // pos must lie in 1..length, so an empty Blob rejects every pos.
      if (pos<1 || pos>this.binaryData.length) {
         throw new SQLException("Invalid starting position "+Long.toString(pos),"22023");
      }

      // Here a too-long length throws, unlike getBytes, which clamps. With 10 bytes and pos 4,
      // length 7 ends exactly at the last byte, and length 8 throws.
      if (nOffset+nLength > this.binaryData.length) {
         throw new SQLException("Parameter length too large.","22023");
      }

      return new ByteArrayInputStream(this.binaryData,nOffset,nLength);
   }

   /**
    * Returns the length of this object
    * @return Length of this Blob object
    */
   public long length() throws SQLException {

      return this.binaryData.length;
   }

   /**
    * Returns the data in this Blob as a Java array of bytes.
    * @param pos Start of substring to be copied from this Blob
    * @param len length of substring to be copied from this Blob
    * @return Array of bytes as Java array
    * @throws SQLException Blob pos or len was out out bounds
    */
   public byte[] getBytes(long pos, int len) throws SQLException{

      byte[] bytes;
      int nMaxCount = len;

      // Check the parameters

      if (pos < 1 || pos > this.binaryData.length) {
         throw new SQLException ("Parameter 'pos' out of bounds: " + pos, "22023");
      }

      // Check the parameters and adjust the max byte count
      if (nMaxCount > this.binaryData.length - pos + 1) {
         // The count is clamped to the bytes left. With 10 bytes, pos 8 and len 5, 3 bytes are
         // returned.
         nMaxCount = this.binaryData.length - (int) pos + 1;
      }

      // Create a suitable buffer and copy the data to it
      bytes = new byte[nMaxCount];
      System.arraycopy(this.binaryData,(int)(pos-1),bytes,0,nMaxCount);
      return bytes;
   }

   /**
    * Returns the data in this Blob as a binary stream.
    */
   public InputStream getBinaryStream() throws SQLException {

      return new ByteArrayInputStream(binaryData);
   }

   public long position(java.sql.Blob blob, long pos) throws SQLException {
      // Reads the whole pattern blob from position 1 and searches with the byte-array overload.
      return position(blob.getBytes(1,(int)blob.length()),pos);
   }
}
