/*
 * Client for a length-framed binary protocol over one blocking socket that carries XML requests.
 * The constructor stores its settings and calls reconnect, which opens the socket, can agree a
 * session key through RSA, and then sends XML_INIT. After that, XmlApi sends serialized DOM
 * requests and parses the replies. m_aes and m_des, set only by reconnect, pick the cipher for
 * both OutgoingMessage.toBuffer and readResponse. getKernelVersion caches its answer until the
 * next reconnect.
 */
package com.talsatro.trip.jxp.internal.tripnet;

import com.talsatro.trip.jxp.TdbException;
import com.talsatro.trip.jxp.internal.utils.DOMUtils;
import com.talsatro.trip.jxp.internal.utils.DOMWriter;
import com.talsatro.trip.jxp.session.TdbHostInterface;
import com.talsatro.trip.jxp.session.TdbInterfaceType;
import com.talsatro.trip.jxp.session.TdbNotificationSink;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.Charset;

import org.w3c.dom.Document;

public class TRIPnet implements TdbHostInterface
{
	private static final int XML_API =							0xFA1;	// 4001
	private static final int XML_INIT =							0xFA2;	// 4002
	private static final int START_ENCRYPT =					0xBC8;	// 3016
	private static final int STOP_ENCRYPT =						0xBC9;	// 3017
	private static final int VERSION =							0x323;	// 803
	private static final Charset m_utf8 = Charset.forName("UTF-8");
	
	private SocketChannel 		m_sock;
	private ReadableByteChannel	m_in;
	private ByteBuffer			m_buffer;
	/**
	 * Read-ahead store for readBytes: m_cache from m_cacheOffset up to m_cacheFill is not yet
	 * consumed, and it is empty when the two are equal.
	 */
	private byte[]				m_cache;
	private int 				m_cacheOffset;
	private int 				m_cacheFill;
	private String				m_server;
	private int					m_port;
	private String				m_inifile;
	private int					m_timeout;
	private boolean				m_encrypt;
	/**
	 * After reconnect at most one of m_des and m_aes is set; both null means plaintext.
	 */
	private DesCrypt 			m_des;
	private AesCrypt			m_aes;
	private TdbNotificationSink m_notifySink = null;
	private int[] 				m_kernelver = null;
	
	/**
	 * Connects at once with a 60000 ms read timeout, no ini file and no encryption.
	 */
	public TRIPnet(String server, int port) throws TdbException
	{
		this(server, port, null, 60000);
	}
	
	public TRIPnet(String server, int port, boolean encrypt) throws TdbException
	{
		this(server, port, null, 60000, encrypt);
	}
	
	public TRIPnet(String server, int port, String inifile, int timeout) throws TdbException
	{
		this(server, port, inifile, timeout, false);
	}
	
	public TRIPnet(String server, int port, String inifile, int timeout, boolean encrypt) throws TdbException
	{
		m_server = server;
		m_port = port;
		m_inifile = inifile;
		m_timeout = timeout;
		m_encrypt = encrypt;
		m_des = null;
		reconnect();
	}

	public TdbInterfaceType getInterfaceType()
	{
		return TdbInterfaceType.NET;
	}

	public TdbNotificationSink getNotificationSink()
	{
		return m_notifySink;
	}

	public void setNotificationSink(TdbNotificationSink sink)
	{
		m_notifySink = sink;
	}

	private ByteBuffer toUtf8ByteBuffer(String str)
	{
		byte[] ba = null;
		try
		{
			ba = str.getBytes("UTF-8");
			// Each byte is printed to standard output as an unsigned decimal, so -61 prints as
			// 195; the returned buffer is left at its end, not flipped.
			for (int i=0; i < ba.length; ++i)
			{
				short c = ba[i];
				if (c < 0) 
					c += 256;
				if (i > 0)
					System.out.print(" "); 
				System.out.print(c);
			}
			System.out.println();
		}
		catch (UnsupportedEncodingException ex) {}
		ByteBuffer bb = ByteBuffer.allocate(ba.length);
		bb.put(ba);
		return bb;
	}

	public boolean isConnected()
	{
		return m_sock != null && m_sock.isConnected(); 
	}


	public Document XmlApi(Document request) throws TdbException
	{
		if (m_sock != null && m_sock.isConnected())
		{
			try { 
				ByteBuffer msg = new OutgoingMessage(XML_API)
					.addByteBuffer(m_utf8.encode(DOMWriter.nodeToString(request, false)))
					.toBuffer(m_aes, m_des);
				IncomingMessage inc;
				for (;;)
				{
					// Flipping at the top of the loop readies both the first request and each
					// notification reply built below.
					msg.flip();
					m_sock.write(msg);
					inc = readResponse();
					inc.checkHeader();
					// An 'N' packet is a server notification that comes before the final answer;
					// its payload goes to the sink, the sink's document is sent back, and the loop
					// waits for the next packet.
					if (inc.getPacketType() == 'N')
					{
						Document nres = null;
						try {
							if (m_notifySink != null)
								nres = m_notifySink.sinkNotification(inc.getByteArray());
						} catch (Exception ignore) {
							nres = null;
						}
						// With no sink, a sink that throws, or a null result, the reply tells the
						// server OP=CONTINUE.
						if (null == nres) {
							nres = DOMUtils.createRequest(null, "NOTIFY_RES");
							nres.getDocumentElement().setAttribute("OP", "CONTINUE");
						}
						msg = new OutgoingMessage(XML_API, 'N')
							.addByteBuffer(m_utf8.encode(DOMWriter.nodeToString(nres, false)))
							.toBuffer(m_aes, m_des);
					}
					else
						break;
				}
				return DOMUtils.parse(inc.getByteArray());
			} catch (IOException e) {
				throw new TdbException(-2, e);
			}
		}
		throw new TdbException(-1,
					"No connection.");
	}

	public int[] getKernelVersion() throws TdbException
	{
		if (m_kernelver != null && m_kernelver.length >= 4)
			return m_kernelver;
		
		try { 
			OutgoingMessage omsg = new OutgoingMessage(VERSION);
			ByteBuffer msg = omsg.toBuffer(m_aes, m_des);
			msg.flip();
			m_sock.write(msg);
			msg.clear();
			IncomingMessage imsg = readResponse();
			imsg.checkHeader();
			String verstr = imsg.getString();
			int idx = 0;
			int versionNumbers[] = new int[4]; 
			// Digits build four fields separated in order by '.', '-' and ':'; a wrong separator,
			// or any non-digit after the fourth field, stops parsing and leaves later fields 0.
			// "8.2-1:5" gives [8,2,1,5] and "8.1-99" gives [8,1,99,0].
			for (char c : verstr.toCharArray())
			{
				if (Character.isDigit(c))
				{
					versionNumbers[idx] *= 10;		
					versionNumbers[idx] += Character.getNumericValue(c);
				}
				else
				{
					if (idx >= 3) break;
					if (idx == 0 && c != '.') break;
					if (idx == 1 && c != '-') break;
					if (idx == 2 && c != ':') break;
					++idx;
				}
			}
			m_kernelver = versionNumbers;
			return versionNumbers;
			
		} catch (IOException e) {
			throw new TdbException(-2, e);
		}
	}

	public void close() throws TdbException
	{
		try
		{
			if (null != m_sock && m_sock.isConnected())
				m_sock.close();
		} catch (IOException e) {
			throw new TdbException(-2, e);
		}
	}

	/**
	 * Fills buffer with exactly length bytes, so its capacity must be at least length. Bytes come
	 * from m_cache, which is refilled from m_in up to 4096 bytes at a time, and bytes past length
	 * stay cached for the next call. The buffer is flipped for reading; end of stream first raises
	 * a truncated-packet error with code -2.
	 */
	private	void readBytes(ByteBuffer buffer, int length) throws TdbException, IOException
	{
		int remaining = length;
		byte[] chunk = new byte[length];
		buffer.clear();
		while (m_sock.isConnected() && remaining > 0)
		{
			if (m_cacheFill - m_cacheOffset < 1)
			{
				m_buffer.clear();
				int count = m_in.read(m_buffer);
				m_buffer.flip();
				if (count == 0)     
					continue;
				if (count < 0)
					break;
				m_cacheOffset = 0;
				m_cacheFill = m_buffer.remaining();
				m_buffer.get(m_cache, 0, m_cacheFill);
				m_buffer.clear();
			}
			if (m_cacheFill - m_cacheOffset > 0)
			{
				int readCount = m_cacheFill - m_cacheOffset;
				if (readCount > remaining)	
					readCount = remaining;
				buffer.put(m_cache, m_cacheOffset, readCount);
				m_cacheOffset += readCount;
				remaining -= readCount;
			}
		}
		buffer.flip();
		if (remaining > 0)
		{
			throw new TdbException(-2, 
					"Truncated packet receieved from server ("+
					Integer.toString(length - remaining)+"/"+
					Integer.toString(length) + 
					" byte). Server-side crash likely. Please check logs.");
		}
	}

	private IncomingMessage readResponse() throws TdbException, IOException
	{
		IncomingMessage inmsg = null;
		ByteBuffer buffer = ByteBuffer.allocate(4096);
		ByteBuffer decrypted = null;
		// Without AES, blocks of up to 4096 bytes are read. The first block starts an
		// IncomingMessage, which handles DES itself, and later blocks go to parseChunk until it
		// reports ready.
		if (m_aes == null)
		{
			while (inmsg == null || !inmsg.ready())
			{
				buffer.clear();
				if (m_in.read(buffer) < 0)
					throw new TdbException(-1, 
							"No response received. Server crash or shutdown likely. Please check logs.");
				buffer.flip();
				if (inmsg == null)
					inmsg = new IncomingMessage(buffer, m_des);
				else
					inmsg.parseChunk(buffer);
			}
		}
		else
		{
			// AES frame: a 4-byte plaintext size counting this prefix, a 16-byte IV and a 4-byte
			// chunk count. Each chunk then has a 2-byte encrypted size, a 2-byte original size and
			// the encrypted bytes. All these reads go through readBytes, so read-ahead bytes are
			// kept.
			readBytes(buffer, 4);
			int unencryptedSize = IncomingMessage.getIntegerFrom(buffer.array(), 0);
			if (unencryptedSize > 500000000) // 500 megs
			{
				throw new TdbException(-2, 
						"Oversize packet receieved from server. Server-side crash likely. Please check logs.");
			}
			decrypted = ByteBuffer.allocate(unencryptedSize);
			decrypted.put(buffer.array(), 0, 4);
			readBytes(buffer, 16);
			byte[] ivdata = new byte[16];
			buffer.get(ivdata);
			m_aes.setIV(ivdata);
			readBytes(buffer, 4);
			int chunkCount = IncomingMessage.getIntegerFrom(buffer, 0);
			for (int chunkidx = 0; chunkidx < chunkCount; ++chunkidx)
			{
				readBytes(buffer, 2);
				int chunkSize = IncomingMessage.getShortFrom(buffer, 0);
				if (chunkSize > buffer.capacity())
					buffer = ByteBuffer.allocate(chunkSize);
				readBytes(buffer, 2);
				int origSize = IncomingMessage.getShortFrom(buffer, 0);
				readBytes(buffer, chunkSize);
				byte[] chunk = m_aes.decrypt(buffer, 0, chunkSize);
				// Only origSize bytes of each decrypted chunk are kept; the rest of the chunk is
				// dropped.
				decrypted.put(chunk, 0, origSize);
			}
			decrypted.flip();
			inmsg = new IncomingMessage(decrypted, null);
			if (!inmsg.ready())
			{
				throw new TdbException(-1, 
						"Response was not complete. Server crash likely. Please check logs.");
			}
				
		}
		if (inmsg == null)
		{
			throw new TdbException(-1, 
					"No response received. Server crash or shutdown likely. Please check logs.");
		}
		return inmsg;
	}

	public final void reconnect() throws TdbException
	{
		boolean aesCompatible = false;
		try {
			// Close errors are ignored and the cached version and keys are cleared, so each new
			// connection is negotiated from scratch in plaintext.
			close();
		} catch (Exception e) {
		}
		m_kernelver = null;
		m_des = null;
		m_aes = null;
		try {
			m_sock = SocketChannel.open(new InetSocketAddress(m_server, m_port));
			m_sock.socket().setKeepAlive(true);
			m_sock.socket().setSoTimeout(m_timeout);
			m_sock.configureBlocking(true);
			// Reads go through the socket's input stream, where the SO_TIMEOUT set above applies;
			// SocketChannel.read ignores that timeout.
			m_in = Channels.newChannel(m_sock.socket().getInputStream());
			m_buffer = ByteBuffer.allocateDirect(4096);
			m_cache = new byte[4096];        
			m_cacheFill = 0;
			m_cacheOffset = 0;
			if (m_encrypt)
			{
				// This runs before any key exists, so the version exchange is plaintext. AES is
				// chosen for version 9 or later, 8.2 or later, or exactly 8.1 with third field 99;
				// [8,1,5,0] falls back to DES.
				int[] kversion = getKernelVersion();
				if (kversion[0] > 8 ||
						(kversion[0] == 8 && kversion[1] >= 2) ||
						(kversion[0] == 8 && kversion[1] == 1 && kversion[2] == 99))
		          aesCompatible = true;

				RsaCrypt rsa = new RsaCrypt();
				OutgoingMessage omsg = new OutgoingMessage(START_ENCRYPT);
				byte[] bytes;
				// 3 requests AES, 1 requests DES
				omsg.addInteger(aesCompatible ? 3 : 1);
				omsg.addByteArray(rsa.getModulus());
				omsg.addByteArray(rsa.getExponent());
				// The key request stays unencrypted, and its reply is taken from a single read
				// into m_buffer.
				ByteBuffer msg = omsg.toBuffer(null,null);
				msg.flip();
				m_sock.write(msg);
				m_in.read(m_buffer);
				m_buffer.flip();
				IncomingMessage imsg = new IncomingMessage(m_buffer, null);
				if (!imsg.ready())
					throw new TdbException(-1);
				imsg.checkHeader();
				m_buffer.clear();
				if (aesCompatible)
				{
					// With AES only the key arrives, since readResponse sets a fresh IV from each
					// response; DES gets its IV and then its key.
					bytes = imsg.getByteArray();	// aes key
					byte[] key = rsa.decrypt(bytes, 0, bytes.length);
					m_aes = new AesCrypt(key);
				}
				else			
				{
					bytes = imsg.getByteArray();	// iv
					byte[] iv = rsa.decrypt(bytes, 0, bytes.length);
					bytes = imsg.getByteArray();	//key
					byte[] key = rsa.decrypt(bytes, 0, bytes.length);
					m_des = new DesCrypt(key, iv);
				}
			}
			// XML_INIT goes out under the negotiated cipher, with an empty string when no ini file
			// is set; any failure in the whole sequence becomes code -2.
			ByteBuffer msg = new OutgoingMessage(XML_INIT)
				.addString(m_inifile == null ? "" : m_inifile)
				.toBuffer(m_aes, m_des);
			msg.flip();
			m_sock.write(msg);
			IncomingMessage response = readResponse();
			if (null == response || !response.ready())
				throw new TdbException(-1);
			response.checkHeader();
		} catch (Exception e) {
			throw new TdbException(-2, e);
		}
	}

}
