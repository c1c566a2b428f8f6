/*
 * Builds one outgoing request packet in memory and frames it for the socket. A constructor writes
 * a three-byte header: a type byte, then the low 16 bits of the command. Add calls then append
 * fields in call order, and check grows the array when needed. toBuffer prefixes a 4-byte length
 * and can encrypt the packet with AES or DES. Every multi-byte number is written least significant
 * byte first.
 */
package com.talsatro.trip.jxp.internal.tripnet;

import com.talsatro.trip.jxp.TdbException;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

class OutgoingMessage
{
	/**
	 * m_offset is both the next write position and the packet length so far; m_size must match
	 * m_packet.length whenever check replaces the array.
	 */
	private byte[] m_packet = new byte[1024];
	private int m_offset = 0;
	private int m_size = 1024;
	
	public OutgoingMessage(int cmd)
	{
		// For cmd 4001 (0xFA1) the header is 'T', 0xA1, 0x0F.
		m_packet[m_offset++] = 'T';
		m_packet[m_offset++] = (byte) cmd;
		m_packet[m_offset++] = (byte) (cmd >> 8);
	}

	public OutgoingMessage(final int cmd, final char pkgtype)
	{
		m_packet[m_offset++] = (byte) pkgtype;
		m_packet[m_offset++] = (byte) cmd;
		m_packet[m_offset++] = (byte) (cmd >> 8);
	}

	public OutgoingMessage addInteger(int i)
	{
		check(4);
		m_packet[m_offset++] = (byte) i;
		m_packet[m_offset++] = (byte) (i >> 8);
		m_packet[m_offset++] = (byte) (i >> 16);
		m_packet[m_offset++] = (byte) (i >> 24);
		return this;
	}

	public OutgoingMessage addShort(short i)
	{
		check(2);
		m_packet[m_offset++] = (byte) i;
		m_packet[m_offset++] = (byte) (i >> 8);
		return this;
	}

	public OutgoingMessage addString(String s)
	{
		try
		{
			// Writes a 16-bit byte count through addShort, then one ISO-8859-1 byte per character.
			byte[] tmp = s.getBytes("ISO-8859-1");
			addShort((short) tmp.length);
			check(tmp.length);
			System.arraycopy(tmp, 0, m_packet, m_offset, tmp.length);
			m_offset += tmp.length;
		}
		catch (UnsupportedEncodingException ex)
		{
		}

		return this;
	}

	public OutgoingMessage addByteBuffer(final ByteBuffer buf)
	{
		int sz;
		// The array path copies the remaining bytes from the current position without moving it;
		// the direct path sizes by limit and advances the position with get, so it expects a
		// buffer at position zero.
		if (buf.hasArray())
		{
			byte[] arr = buf.array();
			sz = buf.remaining();
			addInteger(sz);
			check(sz);
			System.arraycopy(arr, buf.arrayOffset() + buf.position(), m_packet, m_offset, sz); 
			m_offset += sz;
		}
		else
		{
			sz = buf.limit();
			addInteger(sz);
			check(sz);
			byte[] tmp = new byte[sz];
			buf.get(tmp);
			System.arraycopy(tmp, 0, m_packet, m_offset, sz); 
			m_offset += sz;
		}
		return this;
	}

	public OutgoingMessage addByteArray(final byte[] arr)
	{
		int offset = 0;
		int length = arr.length;
		addInteger(length);
		check(length);
		System.arraycopy(arr, offset, m_packet, m_offset, length); 
		m_offset += length;
		return this;
	}

	/**
	 * The output starts with the 4-byte value m_offset+4: 7 packet bytes with no cipher give 11
	 * bytes whose first word is 11. With DES a second word holds the ciphertext length, and AES
	 * wins if both ciphers are given. The buffer is returned unflipped, so callers flip before
	 * writing.
	 */
	public ByteBuffer toBuffer(final AesCrypt aes, final DesCrypt des) throws TdbException
	{
		int dataLength = m_offset;
		int dataOffset = 4;
		byte[] encrypted = null; 
		if (aes != null)
		{
			encrypted = aes.encrypt(m_packet, 0, m_offset);
			dataLength = encrypted.length;
		}
		else if (des != null)
		{
			encrypted = des.encrypt(m_packet, 0, m_offset);
			dataLength = encrypted.length;
			dataOffset += 4;
		}
		ByteBuffer buf = ByteBuffer.allocateDirect(dataLength + dataOffset);
		int len = m_offset + 4;
		buf.put((byte) len);			// so length applies correctly 
		buf.put((byte) (len >> 8));		// if doing desryption will hold
		buf.put((byte) (len >> 16));		// total unencrypted size
		buf.put((byte) (len >> 24));
		if (des != null)
		{
			buf.put((byte) encrypted.length);
			buf.put((byte) (encrypted.length >> 8));
			buf.put((byte) (encrypted.length >> 16));
			buf.put((byte) (encrypted.length >> 24));
		}
		if (encrypted != null)
			buf.put(encrypted, 0, encrypted.length);
		else
			buf.put(m_packet, 0, m_offset);
		return buf;
	}

	private void check(int sz)
	{
		if (m_size - m_offset < sz)
		{
			// Grows by 1024 for small requests, otherwise by sz+1024: at m_size 1024, a 5000-byte
			// write makes 7048. Only the m_offset bytes in use are copied.
			int newlen = m_size + (sz < 1024 ? 1024 : sz + 1024);
			byte tmp[] = new byte[newlen];	
			System.arraycopy(m_packet, 0, tmp, 0, m_offset);
			m_packet = tmp;
			m_size = newlen;
		}
	}
}
