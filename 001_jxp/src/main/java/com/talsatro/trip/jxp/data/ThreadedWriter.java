package com.talsatro.trip.jxp.data;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.List;

/**
 * Sends a reply over one socket in three parts: a hit block, a hit-word block and then the raw
 * input stream. The hit block is a count followed by every int in the vector; for example, a
 * vector of 4 ints gives a count of 2 and 20 bytes in all. Any failure is swallowed, and the
 * socket is closed at the end either way.
 */
class ThreadedWriter implements Runnable
{
	private Socket sock;
	private InputStream input;
	private int [] hitvector;
	private List<String> hitwords;
	private boolean enablehits;
	private boolean sendhitwords;
	
	ThreadedWriter (Socket s, InputStream i, boolean sendhits, int [] hv, boolean sendwords, List<String> hwd)
	{
		sock = s;
		input = i;
		enablehits = sendhits;
		hitvector = hv;
		// Words are only sent when hits are enabled.
		sendhitwords = enablehits ? sendwords : false;
		hitwords = hwd;
	}

	public void run ()
	{
		byte [] block = new byte [1024];
		try
		{
			OutputStream ns = sock.getOutputStream ();
			byte [] hitdata;
			if (enablehits && hitvector != null && hitvector.length >= 1)
			{
				hitdata = new byte [4+4*hitvector.length];
				// The count written is half the vector length, with all elements after it;
				// `encodeInt` returns the next write offset.
				int off = TripCofPacket.encodeInt (hitvector.length / 2, hitdata, 0);
				for (int i = 0; i < hitvector.length; i++) off = TripCofPacket.encodeInt (hitvector [i], hitdata, off);
			}
			else
			{
				hitdata = new byte [4];
				hitdata [3] = 0;
				hitdata [2] = 0;
				hitdata [1] = 0;
				hitdata [0] = 0;
			}			
			ns.write (hitdata, 0, hitdata.length);

			// Writes the word count directly, then buffers each word as a 4-byte length plus its
			// UTF-8 bytes, and sends the buffer below. An empty or disabled list sends four zero
			// bytes.
			if (sendhitwords && hitwords != null && hitwords.size () >= 1)
			{
				ByteArrayOutputStream worddata = new ByteArrayOutputStream ();
				hitdata = new byte [4];
				TripCofPacket.encodeInt (hitwords.size (), hitdata, 0);
				ns.write (hitdata, 0, hitdata.length);
				for (int i = 0; i < hitwords.size (); i++)
				{
					String hw = hitwords.get (i);
					byte [] wb = hw.getBytes ("UTF-8");
					TripCofPacket.encodeInt (wb.length, hitdata, 0);
					worddata.write (hitdata);
					worddata.write (wb);
				}
				hitdata = worddata.toByteArray ();
			}
			else
			{
				hitdata = new byte [4];
				hitdata [3] = 0;
				hitdata [2] = 0;
				hitdata [1] = 0;
				hitdata [0] = 0;
			}
			ns.write (hitdata, 0, hitdata.length);

			int blocksize;
			while (true)
			{
				// Copies in 1024-byte blocks until `read` returns zero or end of stream.
				blocksize = input.read (block, 0, block.length);
				if (blocksize <= 0) break;
				ns.write (block, 0, blocksize);
			}
		}
		catch (Exception e) {}
		finally
		{
			if (sock != null && !sock.isClosed ()) try { sock.close (); } catch (Exception e) {}
		}
	}
}
