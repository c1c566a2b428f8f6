/*
 * Reads one length-prefixed packet from a socket and decodes it into typed fields. read takes a
 * 4-byte little-endian size and then that many body bytes, and decode walks the body with the
 * shared offset cursor. Each field starts with a one-byte tag ('I', 'S' or 'B') followed by a
 * little-endian int value or length. The leading int selects the packet type, which decides which
 * string or blob fields follow. Info and property packets share the same name and value fields.
 */
package com.talsatro.trip.jxp.data;

import com.talsatro.trip.jxp.TdbException;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.Arrays;

class TripCofPacket
{

	private TripCofPacket(int size)
	{
		m_strMessage = "";
		m_strText = "";
		m_strName = "";
		m_strValue = "";
		m_binary = null;
		data = new byte[size];
		type = -1;
		offset = 0;
	}

	/**
	 * Stores num low byte first and returns the offset just past it, e.g. 0x01020304 becomes 04 03
	 * 02 01.
	 */
	static int encodeInt(int num, byte data[], int offset)
	{
		data[offset + 0] = (byte) (num);
		data[offset + 1] = (byte) (num >> 8);
		data[offset + 2] = (byte) (num >> 16);
		data[offset + 3] = (byte) (num >> 24);
		return offset + 4;
	}

	/**
	 * Builds a complete 9-byte frame: a length prefix of 5, then a body of tag 'I' and the int
	 * OT_HANDSHAKE in little-endian form, so decode would read it back as a handshake.
	 */
	static byte[] createHandshakeResponse()
	{
		int nCount = 5;
		byte[] data = new byte[9];
		data[0] = (byte) nCount;
		data[1] = (byte) (nCount >> 8);
		data[2] = (byte) (nCount >> 16);
		data[3] = (byte) (nCount >> 24);
		data[4] = 'I';
		data[5] = OT_HANDSHAKE;
		data[6] = 0;
		data[7] = 0;
		data[8] = 0;
		return data;
	}

	int getType()
	{
		return type;
	}

	String getMessage()
	{
		return m_strMessage;
	}

	String getText()
	{
		return m_strText;
	}

	String getInfoLabel()
	{
		return m_strName;
	}

	String getInfoValue()
	{
		return m_strValue;
	}

	String getPropertyName()
	{
		return m_strName;
	}

	String getPropertyValue()
	{
		return m_strValue;
	}

	byte[] getBinaryData()
	{
		return m_binary;
	}

	/**
	 * Does not move the cursor. Masking each byte with 0xff stops sign extension, e.g. FF 00 00 00
	 * gives 255, not -1.
	 */
	private static int decodeIntImpl(byte b[], int offset)
		throws TdbException
	{
		int idx = offset;
		if (b.length - offset < 4)
			throw new TdbException("INTERNAL ERROR: Not enough data left in packet to decode an integer.");
		int i = (b[idx++] & 0xff);
		i += ((b[idx++] & 0xff) << 8);
		i += ((b[idx++] & 0xff) << 16);
		i += ((b[idx++] & 0xff) << 24);
		return i;
	}

	/**
	 * Reads at the shared cursor and advances it, so the get* helpers must be called in field
	 * order.
	 */
	private int decodeInt(byte b[])
		throws TdbException
	{
		int i = decodeIntImpl(b, offset);
		offset += 4;
		return i;
	}

	private int getInt(byte b[])
		throws TdbException
	{
		// Five bytes are the tag plus the 4-byte value.
		if (b.length - offset < 5)
			throw new TdbException("INTERNAL ERROR: Not enough data left in packet to decode an integer.");
		char fieldtype = (char) b[offset++];
		if (fieldtype != 73)
			throw new TdbException("INTERNAL ERROR: Invalid data type code '" + fieldtype + "' - expected 'I' for integer value.");
		else
			return decodeInt(b);
	}

	private String getText(byte b[])
		throws TdbException
	{
		// Five bytes are the tag plus the 4-byte length; the length itself is checked against the
		// remaining bytes below.
		if (b.length - offset < 5)
			throw new TdbException("INTERNAL ERROR: Not enough data left in packet to decode a string.");
		char fieldtype = (char) b[offset++];
		if (fieldtype != 83)
			throw new TdbException("INTERNAL ERROR: Invalid data type code '" + fieldtype + "' - expected 'S' for string value.");
		int len = decodeInt(b);
		if (b.length - offset < len)
			throw new TdbException("INTERNAL ERROR: Overlong string in TRIPcof packet. " + Integer.toString(len) + " byte(s) expected, " + Integer.toString(b.length - offset) + " byte(s) available.");
		int rtrim;
		// Counts trailing zero bytes so they are left out of the string. The cursor still skips
		// the full len, e.g. "ab\0\0" with len 4 gives "ab" and advances 4.
		for (rtrim = 0; len - rtrim > 0 && b[(offset + len) - rtrim - 1] == 0;)
			rtrim++;

		String s = null;
		try
		{
			if (len > 0)
				s = new String(b, offset, len - rtrim, "UTF-8");
			else
				s = "";
		}
		catch (Exception x)
		{
			throw new TdbException("Error while decoding text string from UTF-8 byte array.", x);
		}
		offset += len;
		return s;
	}

	private byte[] getBinary(byte b[])
		throws TdbException
	{
		if (b.length - offset < 5)
			throw new TdbException("INTERNAL ERROR: Not enough data left in packet to decode binary data.");
		char fieldtype = (char) b[offset++];
		if (fieldtype != 66)
			throw new TdbException("INTERNAL ERROR: Invalid data type code '" + fieldtype + "' - expected 'B' for binary data.");
		int len = decodeInt(b);
		if (b.length - offset < len)
			throw new TdbException("INTERNAL ERROR: Overlong blob in TRIPcof packet. " + Integer.toString(len) + " byte(s) expected, " + Integer.toString(b.length - offset) + " byte(s) available.");
		byte blob[] = new byte[len];
		for (int i = 0; i < len; i++)
			blob[i] = b[offset + i];

		offset += len;
		return blob;
	}

	/**
	 * Restarts at byte 0 so the first int is always read as the packet type; an unknown type
	 * throws.
	 */
	private void decode()
		throws TdbException
	{
		offset = 0;
		type = getInt(data);
		switch (type)
		{
		case OT_ERROR:
			m_strMessage = getText(data);
			break;

		case OT_TEXT:
			m_strText = getText(data);
			break;

		case OT_PROPERTY:
			m_strName = getText(data);
			m_strValue = getText(data);
			break;

		case OT_BINARY:
			m_binary = getBinary(data);
			break;

		case OT_INFO:
			m_strName = getText(data);
			m_strValue = getText(data);
			break;

		case OT_HANDSHAKE:
			break;

		default:
			throw new TdbException("INTERNAL ERROR: Invalid packet type " + Integer.toString(type) + " from TRIPcof");
		}
	}

	static TripCofPacket read(Socket s, Process proc, int timeoutSeconds)
		throws TdbException
	{
		byte pkgblock[] = new byte[1024];
		TripCofPacket self = null;
		InputStream stream;
		try
		{
			// The timeout is given in seconds but applied in milliseconds.
			s.setSoTimeout(timeoutSeconds * 1000);
			stream = s.getInputStream();
			// A first read that returns fewer than 4 bytes is reported as a reset connection
			// rather than retried.
			if (stream.read(pkgblock, 0, 4) != 4)
				throw new TdbException(-999, "Incomplete package size from TRIPcof. Connection reset.");
		}
		catch (IOException x)
		{
			throw new TdbException("I/O error while reading packet size from TRIPcof.", x);
		}
		int packetsize = decodeIntImpl(pkgblock, 0);
		if (packetsize < 0)
			throw new TdbException(-999, "Invalid package size from TRIPcof. Connection reset.");
		// The buffer starts at no more than 1024 bytes and doubles, capped at packetsize, e.g.
		// 3000 grows 1024, 2048, 3000. The long arithmetic keeps the doubling from overflowing.
		byte packet[] = new byte[Math.min(packetsize, pkgblock.length)];
		int received = 0;
		try
		{
			while (received < packetsize)
			{
				if (received == packet.length)
					packet = Arrays.copyOf(packet, (int) Math.min((long) packetsize, 2L * packet.length));
				int n = stream.read(packet, received, packet.length - received);
				// A return of -1 means the stream ended before the whole packet arrived.
				if (n < 0)
					throw new TdbException(-999, "Incomplete data packet from TRIPcof. Connection reset.");
				received += n;
			}
		}
		catch (IOException x)
		{
			throw new TdbException("I/O error while reading packet from TRIPcof.", x);
		}
		// When the loop ends, the packet length equals packetsize, so the bounds checks in the
		// getters stop at the true end of the packet.
		self = new TripCofPacket(0);
		self.data = packet;
		self.decode();
		return self;
	}

	private String m_strMessage;
	private String m_strText;
	private String m_strName;
	private String m_strValue;
	private byte m_binary[];
	/**
	 * These hold the packet body and the read cursor shared by the decode helpers.
	 */
	private byte data[];
	private int type;
	private int offset;
	/**
	 * Packet type codes carried by the first int of each body; a handshake carries no further
	 * fields.
	 */
	static final int OT_ERROR = -1;
	static final int OT_TEXT = 1;
	static final int OT_PROPERTY = 2;
	static final int OT_BINARY = 3;
	static final int OT_INFO = 4;
	static final int OT_HANDSHAKE = 5;
}
