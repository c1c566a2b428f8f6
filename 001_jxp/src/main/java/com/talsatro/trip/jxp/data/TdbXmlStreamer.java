/*
 * Moves a data stream between a local stream and network peers over a small HTTP-like socket
 * protocol, with one background thread per connection. A listener thread owns a server socket and
 * polls `accept`. In import mode it accepts repeatedly and starts a sender that serves files below
 * a root directory, or the given input stream. In export mode it starts a receiver that copies the
 * peer's body into the given output stream. The threads share only the logger and the supplied
 * streams, each copied into its own StreamerData. `close` interrupts the listener, which
 * interrupts the live connection threads before closing its server socket.
 */
package com.talsatro.trip.jxp.data;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * <p>The TdbXmlStreamer class implements the xml stream handler for use by the component API functions.</p>
 * 
 */
class TdbXmlStreamer 
{
	enum StreamType
	{
		STREAM_IMPORT ( 1 ),
		STREAM_EXPORT ( 2 );
		private int m_nMode;
		StreamType (int mode) 
		{
			m_nMode = mode;
		}
		
		/**
		 * Compares by mode value; this overloads rather than overrides Object.equals, so it is
		 * only chosen when the argument is statically a StreamType.
		 */
		public boolean equals (StreamType type)
		{
			return type.m_nMode == m_nMode;
		}
	}

	static class StreamerData
	{
		String rootDir;
		StreamType type;
		ServerSocket sock;
		Socket client;
		PrintStream logger;
		OutputStream outStream;
		InputStream inStream;
		Thread threadData;

		/**
		 * Backlog of 10 pending connections. The 100 ms timeout makes `accept` return regularly,
		 * so the listener can notice an interrupt.
		 */
		StreamerData (int port, StreamType st, PrintStream lgr) throws IOException
		{
			logger = lgr;
			type = st;
			sock = new ServerSocket (port, 10);
			sock.setSoTimeout (100);
		}
		
		/**
		 * Copies the streams, type, logger and root directory but not the server socket, so
		 * closing a per-connection copy closes only its client socket.
		 */
		StreamerData (StreamerData source)
		{
			type = source.type;
			logger = source.logger;
			outStream = source.outStream;
			inStream = source.inStream;
			rootDir = source.rootDir;
		}
		
		public void close ()
		{
	        try
	        {
	          if (sock != null)
	          {
				sock.close();
				sock = null;
	          }
	          if (client != null)
	          {
	              client.close();
	              client = null;
	          }
	        }
	        catch (Exception ex)
	        {
	        	// Nothing to do.
	        }
		}

		public void logPrint (String text)
		{
			if (logger != null) logger.println (text);
		}
		
		/**
		 * Logs the full stack trace as one text block through the logger.
		 */
		public void logPrint (Exception ex)
		{
		    StringWriter sw = new StringWriter (); 
		    PrintWriter pw = new PrintWriter (sw);
		    ex.printStackTrace (pw);
		    String trace = sw.getBuffer ().toString ();
		    logPrint (trace);
		}
	}
	
	class StreamReader extends Thread
	{
		StreamerData m_data;
		private static final int STATE_READ_COMMAND 	= 1;
		private static final int STATE_READ_FILE		= 2;
		private static final int STATE_CANCEL			= 3;

	    public StreamReader (StreamerData data)
	    {
	    	m_data = data;
	    }

		/**
		 * Reads raw bytes up to a CR and then discards one more byte as the LF; a stream that ends
		 * mid-line raises EOFException.
		 */
		private String readLine (InputStream is) throws IOException
		{
			StringBuffer sb = new StringBuffer ();
			int c = is.read ();
			while (c != '\r') 
			{ 
				if (c < 0) throw new EOFException ("Connection closed while reading header line.");
				sb.append ((char)c); 
				c = is.read (); 
			}
			is.read (); // skip LF
			return sb.toString ();
		}
	    
		/**
		 * State machine: read headers, copy the body into the shared output stream, then finish.
		 * Each pass sleeps 5 ms, and any exception, including an interrupt during sleep, ends the
		 * loop and closes the client.
		 */
		public void run ()
		{
			boolean bDone = false;
			byte [] baData = new byte [16384];
			String strErrorMsg = "";
			int nState = STATE_READ_COMMAND;
			int nAccRead = 0;
			int nReadCount = 0;
			int nExpectedSize = 0;
			
			m_data.logPrint ("Reader thread started.");

			InputStream isClient;
			BufferedReader reader;
			OutputStream osClient;
			OutputStream fileStream;
			try
			{
				isClient = m_data.client.getInputStream ();
				reader = new BufferedReader (new InputStreamReader (isClient));
				osClient = m_data.client.getOutputStream ();
				fileStream = m_data.outStream;
			}
			catch (IOException ex)
			{
				m_data.logPrint (ex);
				m_data.logPrint ("Reader thread exiting due to error.");
				return;
			}

			do
			{
				if (isInterrupted ()) nState = STATE_CANCEL;
				try
				{
					switch (nState)
					{
						case STATE_READ_COMMAND:
						{
							// Headers are only read once the reader reports data ready; otherwise
							// the loop polls again after the sleep.
							if (!reader.ready ()) break;
							
							String strLine = readLine (isClient);
							// Header lines are consumed until the empty line; only Content-Length
							// is used, parsed from the text after its 16-character prefix.
							while (strLine.length () > 0)
							{
								if (strLine.startsWith ("Content-Length: "))
								{
									nExpectedSize = Integer.parseInt (strLine.substring (16));
									m_data.logPrint ("Setting exptected size to " + nExpectedSize + " bytes.");
								}
								strLine = readLine (isClient);
							}
							nState = STATE_READ_FILE;
							break;
						}
						
						case STATE_READ_FILE:
						{
							nReadCount = isClient.read (baData);
							if (nReadCount > 0)
							{
								// Without a content length, the stream ends with a trailer marker
								if (nExpectedSize == 0 && nReadCount >= 6)
								{
									String trailer = new String (baData, nReadCount-6, 6);
									if (trailer.compareTo ("HoXXoH") == 0)
									{
										nState = STATE_CANCEL;
										nReadCount -= 6;
									}
								}										

								if (nReadCount > 0)
								{
									fileStream.write (baData, 0, nReadCount);
									nAccRead += nReadCount;
									m_data.logPrint (nReadCount + " bytes read. " + nAccRead + " completed.");
								}
								// With a known length, the receiver stops once the accumulated
								// byte count reaches it, for example 16384 + 4000 bytes for a
								// length of 20384.
								if (nAccRead >= nExpectedSize && nExpectedSize > 0) nState = STATE_CANCEL;
							}
							else if (nReadCount < 0) 
								nState = STATE_CANCEL;
							break;
						}
							
						case STATE_CANCEL:	bDone = true; break;
					}
					if (!bDone) sleep (5);
				}
				catch (Exception ioex)
				{
					m_data.logPrint (ioex);
					if (ioex instanceof InterruptedException) 
						m_data.logPrint ("Reader thread was interrupted.");
					bDone = true;
				}
			}
			while (!bDone);
			m_data.close ();
			m_data.logPrint ("Reader thread finished.");
		}
	}
	
	class StreamWriter extends Thread
	{
		StreamerData m_data;
		private static final int STATE_READ_COMMAND 	= 1;
		private static final int STATE_WRITE_HEADER 	= 2;
		private static final int STATE_SEND_FILE		= 3;
		private static final int STATE_WAIT 	        = 4;
		private static final int STATE_CANCEL			= 5;

	    public StreamWriter (StreamerData data)
	    {
	    	m_data = data;
	    }

		/**
		 * State machine: read the request line, choose a header and a source stream, write the
		 * header, copy the source until end of stream, then finish. A file it opened is closed at
		 * the end, but the shared input stream is never closed here.
		 */
		public void run ()
		{
			boolean bDone = false;
			byte [] baData = new byte [16384];
			String strErrorMsg = "";
			int nState = STATE_READ_COMMAND;
			int nAccRead = 0;
			int nReadCount = 0;
			
			m_data.logPrint ("Sender thread started.");

			InputStream isClient;
			BufferedReader reader;
			OutputStream osClient;
			InputStream fileStream;
			try
			{
				isClient = m_data.client.getInputStream ();
				reader = new BufferedReader (new InputStreamReader (isClient));
				osClient = m_data.client.getOutputStream ();
				fileStream = m_data.inStream;
			}
			catch (IOException ex)
			{
				m_data.logPrint (ex);
				m_data.logPrint ("Sender thread exiting due to error.");
				return;
			}

			do
			{
				if (isInterrupted ()) nState = STATE_CANCEL;
				try
				{
					switch (nState)
					{
						case STATE_READ_COMMAND:
						{
							if (!reader.ready ()) break;
							
							String strLine = reader.readLine ();

							// Read the rest of the headers. Currently not processed.
							while (isClient.available () > 0) isClient.read ();
							
							if (!strLine.startsWith ("GET / ") && m_data.rootDir != null)
							{
								// Takes the text between "GET /" and " HTTP" as the relative path;
								// for example "GET /data/x.xml HTTP/1.1" gives "data/x.xml".
								String strReqFile = strLine.substring (5, strLine.indexOf (" HTTP", 6));
								String strFile = m_data.rootDir;
								if (!strFile.endsWith (File.separator)) strFile += File.separatorChar;
								strFile += strReqFile;

								m_data.logPrint (strLine);
								m_data.logPrint ("Peer requested file " + strFile);

							    try
							    {
		    				    	File f = new File (strFile);
		    				    	// Only serve files located below the root directory
		    				    	String strRoot = new File (m_data.rootDir).getCanonicalPath ();
		    				    	if (!strRoot.endsWith (File.separator)) strRoot += File.separatorChar;
		    				    	if (!f.getCanonicalPath ().startsWith (strRoot)) throw new FileNotFoundException (strFile);
		    				    	fileStream = new FileInputStream (f);
		    				    	strErrorMsg = "HTTP/1.1 200 OK\r\nContent-Type: application/octet-stream\r\nContent-Length: " + f.length () + "\r\n\r\n";
							    }
							    catch (FileNotFoundException notFoundEx)
							    {
							    	strErrorMsg = "HTTP/1.1 404 Not Found\r\nContent-Type: text/plain\r\n\r\n";
		    				    	fileStream = null;
							    }
							    catch (SecurityException securityEx)
							    {
							    	strErrorMsg = "HTTP/1.1 404 Not Found\r\nContent-Type: text/plain\r\n\r\n";
		    				    	fileStream = null;
							    }
							}
							else if (!strLine.startsWith ("GET / ") && m_data.rootDir == null)
							{
								fileStream = null;
						    	strErrorMsg = "HTTP/1.1 404 Not Found\r\nContent-Type: text/plain\r\n\r\n";
								
							}
							else
							{
								m_data.logPrint ("Peer requested default file.");
						    	// The bare root request serves the shared input stream kept in
						    	// fileStream, with no Content-Length because its size is unknown.
						    	strErrorMsg = "HTTP/1.1 200 OK\r\nContent-Type: application/octet-stream\r\n\r\n";
							}
							nState = STATE_WRITE_HEADER;

							break;
						}
						
						case STATE_WRITE_HEADER:
						{
							osClient.write (strErrorMsg.getBytes ());
							// A 404 has no body, so the thread finishes right after the header.
							if (fileStream == null) nState = STATE_CANCEL;
							else nState = STATE_SEND_FILE;
							break;
						}
						
						case STATE_SEND_FILE:
						{
							nReadCount = fileStream.read (baData);
							if (nReadCount < 0) nState = STATE_CANCEL;
							else if (nReadCount > 0)
							{
								osClient.write (baData, 0, nReadCount);
								nAccRead += nReadCount;
								m_data.logPrint (nReadCount + " bytes written. " + nAccRead + " completed.");
								break;
							}
							break;
						}
							
						case STATE_CANCEL:	bDone = true; break;
					}
					if (!bDone) sleep (5);
				}
				catch (Exception ioex)
				{
					m_data.logPrint (ioex);
					if (ioex instanceof InterruptedException) 
						m_data.logPrint ("Sender thread was interrupted.");
					bDone = true;
				}
			}
			while (!bDone);
			if (fileStream != null && fileStream != m_data.inStream)
			{
				try
				{
					fileStream.close ();
				}
				catch (IOException ex)
				{
					m_data.logPrint (ex);
				}
			}
			m_data.close ();
			m_data.logPrint ("Sender thread finished.");
		}
	}
	
	class StreamerListener extends Thread
	{
		StreamerData m_data;
		private static final int STATE_ACCEPT 	= 0;
		private static final int STATE_WAIT 	= 1;
		private static final int STATE_CANCEL	= 2;
		
	    public StreamerListener (StreamerData data)
	    {
	    	m_data = data;
	    }

	    /**
	     * Polls `accept` each 5 ms cycle until a client arrives. A timeout surfaces as an
	     * InterruptedIOException, which is not logged and leaves the state on STATE_ACCEPT. Each
	     * client gets its own StreamerData copy and thread.
	     */
	    @SuppressWarnings("unchecked")
	    public void run ()
	    {
	    	Socket client = null;
	    	Vector clients = new Vector ();
	    	boolean bDone = false;
			int nState = STATE_ACCEPT;
	    	do 
	    	{
	    		try
	    		{
					if (isInterrupted ()) nState = STATE_CANCEL;
					switch (nState)
					{
						case STATE_ACCEPT:
						{
					    	try
				    		{
						        client = m_data.sock.accept ();
						        if (client != null)
						        {
							    	StreamerData clientData = new StreamerData (m_data);
							    	clientData.client = client;
							    	if (m_data.type.equals (StreamType.STREAM_IMPORT))
							    		clientData.threadData = new StreamWriter (clientData);
							    	else
							    		clientData.threadData = new StreamReader (clientData);
							    	clientData.threadData.start ();
							    	clients.add (clientData);
						        }
						        nState = STATE_WAIT;
				    		}
				    		catch (Exception ex)
				    		{
								if (!(ex instanceof InterruptedIOException)) m_data.logPrint (ex);
				    		}
				    		break;
						}
						
						case STATE_WAIT:
						{
							for (int i = clients.size () - 1; i >= 0; i--)
							{
								StreamerData clientData = (StreamerData)clients.get (i); 
								if (!clientData.threadData.isAlive ())
								{
									m_data.logPrint ("Removing data for thread no " + Integer.toString (i+1));
									clients.remove (i);
								}
							}
							// Only import mode goes back to accepting. In export mode, once one
							// client is accepted the listener stays in STATE_WAIT and only prunes
							// finished threads until it is interrupted.
							if (m_data.type.equals (StreamType.STREAM_IMPORT)) nState = STATE_ACCEPT;
							break;
						}
						
						case STATE_CANCEL:
						{
							// Interrupts every live connection thread; each one sees the flag at
							// the top of its loop or in `sleep` and closes its own socket.
							for (int i = clients.size () - 1; i >= 0; i--)
							{
								StreamerData clientData = (StreamerData)clients.get (i);
								if (clientData.threadData.isAlive ()) clientData.threadData.interrupt ();
							}
							bDone = true;
							break;
						}
							
						default: bDone = true;
					}
					if (!bDone) sleep (5);
	    		}
	    		catch (InterruptedException iex)
	    		{
	    			nState = STATE_CANCEL;
	    		}
	    	}
	    	while (!bDone);

	    	// Closes the server socket held by the listener's own data, so the port is released.
	    	m_data.close ();
		}
	}
	
	private StreamerListener m_ear;
	private int m_port;
	private TdbXmlStreamer (StreamerData data)
	{
		m_ear = new StreamerListener (data);
		m_ear.start ();
	}
	
	int getLocalPort ()
	{
		return m_port;
	}
	
	String getHost () throws SocketException
	{
		String strHostIp = null;
	    Enumeration<NetworkInterface> ifaces = NetworkInterface.getNetworkInterfaces();
	    while (ifaces.hasMoreElements())
	    {
	    	NetworkInterface iface = ifaces.nextElement();
	        Enumeration<InetAddress> adresses = iface.getInetAddresses ();
	        while (adresses.hasMoreElements ())
	        {
	        	InetAddress address = adresses.nextElement();
	        	if (!address.isMulticastAddress () && !address.isLoopbackAddress () && address instanceof Inet4Address) 
	        	{
	        		strHostIp = address.getHostAddress ();
	        		break;
	        	}
	        }
	    }
		if (strHostIp == null) strHostIp = "127.0.0.1";
	    return strHostIp;
	}
	
	String getUrl () throws SocketException
	{
		return "http://" + getHost () + ":" + Integer.toString (getLocalPort ());
	}
	
	public void close ()
	{
		m_ear.interrupt ();
	}
	
	/**
	 * A root path that names a file is reduced to its parent directory. The port is read back from
	 * the socket, so passing 0 gets an ephemeral port that `getLocalPort` and `getUrl` then
	 * report.
	 */
	protected static TdbXmlStreamer createImporter (InputStream is, String rootDir, int port, PrintStream logger) throws IOException
	{
    	StreamerData data = new StreamerData (port, StreamType.STREAM_IMPORT, logger);
    	File f = new File (rootDir);
    	if (f.isFile())
    		data.rootDir = f.getParent ();
    	else
    		data.rootDir = rootDir;
    	data.inStream = is;
    	TdbXmlStreamer xs = new TdbXmlStreamer (data);
    	xs.m_port = data.sock.getLocalPort ();
		return xs;
	}
	
	protected static TdbXmlStreamer createExporter (OutputStream os, int port, PrintStream logger) throws IOException
	{
    	StreamerData data = new StreamerData (port, StreamType.STREAM_EXPORT, logger);
    	data.outStream = os;
    	TdbXmlStreamer xs = new TdbXmlStreamer (data);
    	xs.m_port = data.sock.getLocalPort ();
		return xs;
	}		
}
