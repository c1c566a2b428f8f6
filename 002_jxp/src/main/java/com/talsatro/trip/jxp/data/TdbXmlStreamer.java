package com.talsatro.trip.jxp.data;

import java.io.BufferedReader;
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
 * Performs simple http streaming tasks.
 * 
 */
class TdbXmlStreamer {
	/** Mode of data stream. */
	enum StreamType {
		/** Application is importing from web client. */
		STREAM_IMPORT(1),
		/** Application is exporting to a web client. */
		STREAM_EXPORT(2);

		private StreamType(int nMode) {
			m_nMode = nMode;
		}

		/** Checks for equality.
		 * @param type Other data to compare.
		 * @return True, if both values are equal.
		 */
		public boolean equals(StreamType type) {
			// This overload of equals compares the numeric modes and throws NullPointerException
			// on null.
			return type.m_nMode == this.m_nMode;
		}

		private int m_nMode;
	}

	/** Data aggregate for a virtual stream session. */
	static class StreamerData {
		/** Logger to receive status. */
		PrintStream logger;
		/** Import or export port. */
		ServerSocket sock;
		/** Client producing or receiving data. */
		Socket client;
		/** Directory where to serve files from. */
		String rootDir;
		/** Import or export. */
		StreamType type;
		/** Streaming data sink, if type is export. */
		OutputStream outStream;
		/** Streaming data source, if type is import. */
		InputStream inStream;
		/** Thread running one single data stream. */
		Thread threadData;
		
		/** Creates and initializes data.
		 * @param port Listening port.
		 * @param st Type if import or export.
		 * @param lgr Logger recipient.
		 * @throws IOException Thrown if network listener could not be initialized.
		 */
		StreamerData(int port, StreamType st, PrintStream lgr)	throws IOException	{
			logger = lgr;
			type = st;
			// The 100 ms accept timeout lets the listener leave accept() regularly, so it can
			// notice interruption; a backlog of 10 queues pending connections.
			sock = new ServerSocket(port, 10);
			sock.setSoTimeout(100);
		}

		/** Creates a runtime object from an immutable data set.
		 * @param sd Source control constants.
		 */
		StreamerData(StreamerData sd) {
			// The listening socket, client socket and thread are not copied, so close() on a
			// per-client copy closes only that client's socket and never the shared listener.
			type = sd.type;
			logger = sd.logger;
			outStream = sd.outStream;
			inStream = sd.inStream;
			// Every client copy holds the same inStream and outStream references, so all
			// connections read from or write to one shared stream.
			rootDir = sd.rootDir;
		}
		
		/** Silently clears an exit exception while
		 * closing a listening socket "sock" and
		 * a serving socket "client".
		 */
		public void close() {
			try {
				if (sock != null) {
					sock.close();
					sock = null;
				}
				if (client != null) {
					client.close();
					client = null;
				}
			}
			catch (Exception ex) {
			}
		}
		
		/** Prints a message to a log client.
		 * @param text Plain text to print.
		 */
		public void logPrint(String text) {
			if (logger != null) {
				logger.println(text);
			}
		}

		/** Prints a controlled exception including
		 * stack trace as text to a log client.
		 * @param ex Data source.
		 */
		public void logPrint(Exception ex) {
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			ex.printStackTrace(pw);
			logPrint(sw.getBuffer().toString());
		}
	}
	
	/** Thread that reads http-POST requests over TCP. */
	class StreamReader extends Thread {
		/** Parent connection data. */
		StreamerData m_data;
		
		private static final int STATE_READ_COMMAND = 1;
		private static final int STATE_READ_FILE = 2;
		private static final int STATE_CANCEL = 3;

		/** Creates a new reader thread.
		 * @param data Parent data.
		 */
		public StreamReader(StreamerData data) {
			m_data = data;
		}

		/**
		 * Reads bytes up to a CR (13) or end of stream, then drops one more byte, assumed to be
		 * the LF. A blank header line, or end of stream, returns an empty string.
		 */
		private String readLine(InputStream is) throws IOException {
			StringBuffer sb = new StringBuffer();
			int c;
				
			c = is.read();
			// Stop at \r or at end of stream.
			while (c != 13 && c >= 0) {
				sb.append((char) c);
				c = is.read();
			}
			// Read terminal \n.
			c = is.read();
			return sb.toString();
		}
		
		/** Processes http-POST commands and data
		 * as required by the file import transfer.
		 */
		public void run()	{
			boolean bDone = false;
			InputStream isClient = null;
			BufferedReader reader = null;
			OutputStream fileStream = null;
			byte[] baData = new byte[16384];
			String strErrorMsg = "";
			int nState = STATE_READ_COMMAND;
			int	nAccRead = 0;
			int nReadCount = 0;
			int nExpectedSize = 0;
			
			m_data.logPrint("Reader thread started.");
			try {
				isClient = m_data.client.getInputStream();
				// Assemble the reactor.
				reader = new BufferedReader(new InputStreamReader(isClient));
				m_data.client.getOutputStream();
				// Get the data output.
				fileStream = m_data.outStream;
			}
			catch (IOException ex) {
				m_data.logPrint(ex);
				m_data.logPrint("Reader thread exiting due to error.");
				return;
			}
			
			do {
				// Cancel on thread interruption.
				if (isInterrupted()) {
					nState = STATE_CANCEL;
				}
				
				try {
					// Read command.
					switch (nState) {
						case STATE_READ_COMMAND:
							if (reader.ready()) {
								String strLine = readLine(isClient);
								while	(strLine.length() > 0) {
									if (strLine.startsWith("Content-Length: ")) {
										// The value starts at index 16, the length of
										// "Content-Length: ". A non-numeric value throws
										// NumberFormatException, which ends the thread through the
										// outer catch.
										nExpectedSize = Integer.parseInt(strLine.substring(16));
										m_data.logPrint("Setting exptected size to " + nExpectedSize + " bytes.");
									}
									strLine = readLine(isClient);
								}

								// Everything is ok.
								nState = STATE_READ_FILE;
							}
							break;

						case STATE_READ_FILE:
							// Read data. 
							nReadCount = isClient.read(baData);
							if (nReadCount > 0) {
								// Without a Content-Length, the end of the body is the six-byte
								// marker "HoXXoH". It is only detected when it forms the last six
								// bytes of a single read. It is stripped, so a 100-byte read
								// ending in the marker writes 94 bytes.
								if ( (nExpectedSize == 0) && (nReadCount >= 6)) {
									String hox = new String(baData, nReadCount - 6, 6);
									if (hox.compareTo("HoXXoH") == 0) {
										// Set flag to end read operation.
										nState = STATE_CANCEL;
										nReadCount -= 6;
									}
								}
								
								if (nReadCount > 0) {
									fileStream.write(baData, 0, nReadCount);
									nAccRead += nReadCount;
									m_data.logPrint(nReadCount + " bytes read. " + nAccRead + " completed.");
								}
								
								// The whole final read is written even if it goes past the
								// expected size.
								if ( (nAccRead >= nExpectedSize) && (nExpectedSize > 0)) {
									nState = STATE_CANCEL;
								}
							}
							else if (nReadCount < 0) {
								nState = STATE_CANCEL;
							}
							break;
						case STATE_CANCEL: 
							// Exit while-loop.
							bDone = true;
							break;
					}

					// Prepare for reaction to interrupt.
					if (!bDone) {
						// The 5 ms sleep throws InterruptedException once the thread is
						// interrupted. That exception is caught below and ends the loop.
						sleep(5);
					}
				}
				catch (Exception ioex) {
					m_data.logPrint(ioex);
					if (ioex instanceof java.lang.InterruptedException) {
						m_data.logPrint("Reader thread was interrupted.");
					}
					bDone = true;
				}
			}	
			while (!bDone);
			// For a client copy this closes only the client socket, because sock is null there.
			m_data.close();
			m_data.logPrint("Reader thread finished.");
		};
	}

	/** Thread that sends one single file via http-GET. */
	class StreamWriter extends Thread {
		/** Parent connection data. */
		StreamerData m_data;

		private static final int STATE_READ_COMMAND = 1;
		private static final int STATE_WRITE_HEADER = 2;
		private static final int STATE_SEND_FILE = 3;
		private static final int STATE_WAIT = 4;
		private static final int STATE_CANCEL = 5;

		/** Creates a new sender thread.
		 * @param data Parent data.
		*/
		public StreamWriter(StreamerData data)	{
			m_data = data;
		}

		/** Processes http-GET commands, prepares a header and sends data.
		 */
		public void run()	{
			boolean bDone = false;
			InputStream isClient = null;
			BufferedReader reader = null;
			OutputStream osClient = null;
			InputStream fileStream = null;
			byte[] baData = new byte[16384];
			String strErrorMsg = "";
			int nState = STATE_READ_COMMAND;
			int	nAccRead = 0;
			int nReadCount = 0;

			m_data.logPrint("Sender thread started.");
			try {
				isClient = m_data.client.getInputStream();
				// Assemble the reactor.
				reader = new BufferedReader(new InputStreamReader(isClient));
				osClient = m_data.client.getOutputStream();
				// Get the data input.
				fileStream = m_data.inStream;
			}
			catch (IOException ex) {
				m_data.logPrint(ex);
				m_data.logPrint("Sender thread exiting due to error.");
				return;
			}
			
			do {
				// Cancel on thread interruption.
				if (isInterrupted()) {
					nState = STATE_CANCEL;
				}
				
				try {
					// Read command.
					switch (nState) {
						case STATE_READ_COMMAND:
							if (reader.ready()) {
								// Read and analyze request.
								String strLine = reader.readLine();
								String strReqFile;

								// Clear buffer.
								while	(isClient.available() > 0) {
									isClient.read();
								}
							
								// The exact request "GET / " sends the preset inStream. Any other
								// path is resolved against rootDir.
								if (!strLine.startsWith("GET / ") && m_data.rootDir != null) {
									// Extract filename from http statement.
									strReqFile = strLine.substring(5, strLine.indexOf(" HTTP", 6));
									// Calculate filename.
									String strFile = m_data.rootDir;
									if (!strFile.endsWith(File.separator)) {
										strFile = strFile + File.separatorChar;
									}
									strFile = strFile + strReqFile;
									
									m_data.logPrint(strLine);
									m_data.logPrint("Peer requested file " + strFile);
									try {
										File f = new File(strFile);
										// Refuse paths leaving the root directory.
										String strRoot = new File(m_data.rootDir).getCanonicalPath();
										// The trailing separator keeps a sibling such as "/data2"
										// from passing as inside the root "/data".
										if (!strRoot.endsWith(File.separator)) {
											strRoot = strRoot + File.separatorChar;
										}
										if (!f.getCanonicalPath().startsWith(strRoot)) {
											throw new FileNotFoundException(strFile);
										}
										fileStream = new FileInputStream(f);
										strErrorMsg = "HTTP/1.1 200 OK\r\nContent-Type: " + 
											"application/octet-stream" + 
											"\r\nContent-Length: " + f.length() + "\r\n\r\n";
									}
									catch (FileNotFoundException ex) {
										strErrorMsg = "HTTP/1.1 404 Not Found" +
											"\r\nContent-Type: text/plain\r\n\r\n";
										fileStream = null;
									}
									catch (SecurityException ex) {
										strErrorMsg = "HTTP/1.1 404 Not Found" +
											"\r\nContent-Type: text/plain\r\n\r\n";
										fileStream = null;
									}

								}
								else if (!strLine.startsWith("GET / ") && m_data.rootDir == null) {
									fileStream = null;
									strErrorMsg = "HTTP/1.1 404 Not Found\r\n" +
										"Content-Type: text/plain\r\n\r\n";
								}
								else {
									m_data.logPrint("Peer requested default file.");
									// No Content-Length is sent here, so the client sees the end
									// of the body when the connection closes.
									strErrorMsg = "HTTP/1.1 200 OK\r\n" +
										"Content-Type: application/octet-stream\r\n\r\n";
								}

								// Everything is ok.
								nState = STATE_WRITE_HEADER;
							}
							break;

						case STATE_WRITE_HEADER:
							// Write header reponse.
							osClient.write(strErrorMsg.getBytes());
							if (fileStream == null) {
								// A 404, or a null inStream for the default request, sends only
								// the header and then closes the connection.
								nState = STATE_CANCEL;
							}
							else {
								nState = STATE_SEND_FILE;
							}
							break;

						case STATE_SEND_FILE:
							// Write data. 
							nReadCount = fileStream.read(baData);
							if (nReadCount < 0) {
								// Set flag to end write operation.
								nState = STATE_CANCEL;
							}
							else if (nReadCount > 0) {
								osClient.write(baData, 0, nReadCount);
								nAccRead += nReadCount;
								m_data.logPrint(nReadCount + " bytes written. " + nAccRead + " completed.");
							}
							break;
						case STATE_CANCEL: 
							// Exit while-loop.
							bDone = true;
							break;
					}
					
					// Prepare for reaction to interrupt.
					if (!bDone) {
						sleep(5);
					}
				}
				catch (Exception ioex) {
					m_data.logPrint(ioex);
					if (ioex instanceof java.lang.InterruptedException) {
						m_data.logPrint("Sender thread was interrupted.");
					}
					bDone = true;
				}
			}	
			while (!bDone);
			m_data.close();
			m_data.logPrint("Sender thread finished.");
		};
	}

	/** Rules the lifetime of data connection threads. */
	class StreamerListener extends Thread	{
		/** Parent data. */
		StreamerData m_data;

		private static final int STATE_ACCEPT = 0;
		private static final int STATE_WAIT = 1;
		private static final int STATE_CANCEL = 2;

		/** Creates a new listener thread.
		 * @param data Parent data.
		 */
		public StreamerListener(StreamerData data) {
			m_data = data;
		}

		/** Processes connections and connection threads.
		 * <p>For exporting, this thread accepts only one single connection.
		 * <p>For importing, this thread accepts many connections.
		 * Each connection creates its own thread and needs not to share data.
		 * The application can make decision about import or export mode on
		 * a higher level.
		 * 
		 */
		public void run()	{
			Socket client = null;
			// A raw Vector is used, so elements are cast back to StreamerData when read.
			Vector clients = new Vector<StreamerData>();
			boolean bDone = false;
			// 0 is STATE_ACCEPT.
			int nState = 0;
			
			do {
				try {
					// Cancel on thread interruption.
					if (isInterrupted()) {
						nState = STATE_CANCEL;
					}

					int i;
					switch (nState) {
						case STATE_ACCEPT:
							try {
								client = m_data.sock.accept();	// Wait blocking for new subject.
								
								if (client != null) {
									// Create data for new client and start
									// a separate thread to handle client traffic.
									StreamerData clientData = new StreamerData(m_data);
									clientData.client = client;
									// In import mode each connection gets a StreamWriter, which
									// answers GET requests. In export mode each connection gets a
									// StreamReader, which receives POST data into outStream.
									if (m_data.type.equals(StreamType.STREAM_IMPORT)) {
										clientData.threadData = new StreamWriter(clientData);
									}
									else {
										clientData.threadData = new StreamReader(clientData);
									}
									clientData.threadData.start();

									// Collect client.
									clients.add(clientData);
								}

								// Not reached on a timeout, because accept() throws first, so the
								// state stays ACCEPT until a connection arrives.
								nState = STATE_WAIT;
							}
							catch (Exception ex) {
								// Socket time-outs are expected and not logged.
								if (!(ex instanceof java.io.InterruptedIOException)) {
									m_data.logPrint(ex);
								}
							}
							break;
						
						case STATE_WAIT:
							// Go through the data.
							for (i = clients.size() - 1; i >= 0; i--) {
								// Remove those who finished.
								StreamerData clientData = (StreamerData) clients.get(i);
								if (!clientData.threadData.isAlive()) {
									// The number is the position in the current list, not a stable
									// thread id.
									m_data.logPrint("Removing data for thread no " + Integer.toString(i+1));
									clients.remove(i);
								}
							}
							// Importers go back to accepting
							// further connections.
							if (m_data.type.equals(StreamType.STREAM_IMPORT)) {
								// Export mode never leaves WAIT after its first connection, so it
								// serves exactly one client.
								nState = STATE_ACCEPT;
							}
							break;

						case STATE_CANCEL:
							// Interrupt clients.
							for (i = clients.size() - 1; i >= 0; i--) {
								StreamerData clientData = (StreamerData) clients.get(i);
								// Clients are interrupted but not waited for; they may still be
								// running when this thread ends.
								if (clientData.threadData.isAlive()) {
									clientData.threadData.interrupt();
								}
							}

							bDone = true;
							break;
							
						default:
							bDone = true;
							break;
					}
					
					// Prepare for interrupt.
					if (!bDone) {
						sleep(5);
					}
				}
				catch (InterruptedException iex) {
					// A caught InterruptedException clears the interrupt flag, so cancellation has
					// to be set explicitly here.
					nState = STATE_CANCEL;
				}
			}	
			while (!bDone);
			
			// This instance holds the listening socket, so closing it stops new connections.
			m_data.close();
		};
	}

	private StreamerListener m_ear;
	private int m_port;
	
	private TdbXmlStreamer(StreamerData data) {
		m_ear = new StreamerListener(data);
		// The listener starts before the factory methods set m_port.
		m_ear.start();
	}

	/** Returns the port used for file streaming. */
	int getLocalPort() {
		return m_port;
	}

	/** Returns the host ip. */
	String getHost()	throws SocketException {
		String strHostIp = null;
		
		Enumeration<NetworkInterface> ifaces = NetworkInterface.getNetworkInterfaces();
		while (ifaces.hasMoreElements()) {
			NetworkInterface iface = ifaces.nextElement();
			Enumeration<InetAddress> adresses = iface.getInetAddresses();
			while (adresses.hasMoreElements()) {
				InetAddress a = adresses.nextElement();
				if ((!a.isMulticastAddress()) && (!a.isLoopbackAddress())	&& (a instanceof Inet4Address)) {
					strHostIp = a.getHostAddress();
					// The break leaves only the inner loop, so the first matching address of the
					// last interface that has one wins.
					break;
				}
			}
		}

		if (strHostIp == null) {
			// Falls back to loopback when no non-loopback IPv4 address exists.
			strHostIp = "127.0.0.1";
		}
		
		return strHostIp;
	}

	/** Returns the url used for file streaming. */
	String getUrl()	throws SocketException {
		return "http://" + getHost() + ":" + Integer.toString(getLocalPort());
	}

	/** Ends the listener thread and cancels underlying data threads. */
	public void close() {
		m_ear.interrupt();
	}
	
	/** Creates an importer that loads files from a directory.
	 * @param is Reference stream.
	 * @param rootDir Directory, or a file within it, to serve files from.
	 * @param port Listening port. Set to 0 for automatic port assignment.
	 * @param logger Log client.
	 * @return An initialized streamer.
	 * @throws IOException
	 */
	protected static TdbXmlStreamer createImporter(InputStream is, String rootDir, int port,
			PrintStream logger) throws IOException {
		StreamerData data = new StreamerData(port, StreamType.STREAM_IMPORT, logger);
		File f = new File(rootDir);
		// For a bare file name, getParent() returns null. rootDir is then null and every non-root
		// request gets a 404.
		if (f.isFile()) {
			data.rootDir = f.getParent();
		}
		else {
			data.rootDir = rootDir;
		}
		data.inStream = is;
		TdbXmlStreamer xs = new TdbXmlStreamer(data);
		// The socket's actual port is read back, so port 0 yields the automatically assigned one.
		xs.m_port = data.sock.getLocalPort();
		return xs;
	}

	/** Creates an exporter.
	 * @param os Output stream.
	 * @param port Listening port. Set to 0 for automatic port assignment.
	 * @param logger Log client.
	 * @return An initialized streamer.
	 * @throws IOException
	 */
	protected static TdbXmlStreamer createExporter(OutputStream os, int port,
			PrintStream logger) throws IOException {
		StreamerData data = new StreamerData(port, StreamType.STREAM_EXPORT,
			logger);
		data.outStream = os;
		TdbXmlStreamer xs = new TdbXmlStreamer(data);
		xs.m_port = data.sock.getLocalPort();
		return xs;
	}
}
