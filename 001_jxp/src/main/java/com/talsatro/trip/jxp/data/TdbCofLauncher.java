package com.talsatro.trip.jxp.data;

import com.talsatro.trip.jxp.TdbException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

/***
 * <b>Internal class.</b> Manages external text extractor and HTML converter
 * processes for extracting text from binary file contents or stored input files,
 * and for converting binary file contents into HTML or MHT files.
 */
class TdbCofLauncher {

  /**
   * The configuration is static, so every launcher in the JVM shares it. Only the first
   * constructor loads it; later ones ask it to reload if modified.
   */
  private static TdbCofConfig m_config = null;
  private SortedMap<String,String> m_props = null;
  private StringBuilder m_text = null;
  private String m_preferredAdapter = null;

  /* Note that these values are in seconds */
  private int m_acceptTimeout = 20;
  /**
   * m_extractTimeout limits packet reading during extraction. m_convertTimeout limits conversion
   * and is also the per-read timeout passed to TripCofPacket.read there.
   */
  private int m_extractTimeout = 60;
  private int m_convertTimeout = 120;

  // -----------------------------------------------------------------------------
  /***
   * Default constructor loads the TRIPcof configuration file if necessary,
   * or reloads it if it has been modified.
   * @throws TdbException if the configuration file cannot be loaded.
   */
  TdbCofLauncher() throws TdbException{
    if (null == m_config) {
      m_config = new TdbCofConfig();
    }
    else {
      m_config.reloadModified();
    }
  }
  // -----------------------------------------------------------------------------
  /***
   * Returns the properties that were extracted from a document after a
   * successful text extraction operation.
   * <p>If no properties have been extracted - or if no extraction process
   * has been executed - this method returns an empty (size 0) map.
   * @return sorted map of extracted meta property names and values.
   */
  SortedMap<String,String> getExtractedProperties() {
    // An empty map is created on demand, so callers never get null, even before any extraction.
    if (null == m_props) {
      m_props = new TreeMap<String,String>();
    }
    return m_props;
  }
  // -----------------------------------------------------------------------------
  /***
   * Returns the plain text that was extracted from a document after a
   * successful text extraction operation.
   * @return extracted text as a string.
   */
  String getExtractedText() {
    // m_text stays null until extractText has run, and this returns an empty string until then.
    if (null != m_text) {
      return m_text.toString();
    }
    return "";
  }
  // -----------------------------------------------------------------------------
  /***
   * Returns the length of the plain text that was extracted from a
   * document after a successful text extraction operation.
   * @return extracted text length as an integer.
   */
  int getExtractedTextLength() {
    if (null != m_text) {
      return m_text.length();
    }
    return 0;
  }
  // -----------------------------------------------------------------------------
  /***
   * Returns the adapter name possibly set by the {@link #setPreferredAdapter}
   * method. If no preferred adapter has been set, this method returns the
   * DefaultHtmlAdapter entry of the configuration.
   * @return name of the adapter.
   */
  String getPreferredAdapter() {
    // An explicit preference wins. Otherwise the configuration entry is read again on every call.
    if (null != m_preferredAdapter) {
      return m_preferredAdapter;
    }
    return m_config.getEntry("", "DefaultHtmlAdapter");
  }
  // -----------------------------------------------------------------------------
  /***
   * Sets the name of a preferred output adapter. A null or empty name
   * clears the preference.
   * @param adapter name of the preferred output adapter to use.
   */
  void setPreferredAdapter(String adapter) {
    // An empty name is treated like null, so "" is never stored as a preference.
    if (null != adapter && adapter.length() > 0) {
      m_preferredAdapter = adapter;
    }
    else {
      m_preferredAdapter = null;
    }
  }
  // -----------------------------------------------------------------------------
  /***
   * Convenience method to determine if the configuration specifies TRIPviewC.
   * @return true if TRIPviewC is active.
   */
  boolean isTripView() {
    return m_config.isTripView();
  }
  // -----------------------------------------------------------------------------
  /***
   * Convenience method to determine if the configuration specifies TRIPviewX.
   * @return true if TRIPviewX is active.
   */
  boolean isTripViewX() {
    return m_config.isTripViewX();
  }
  // -----------------------------------------------------------------------------
  /***
   * Creates the dynamic listener socket which will throw a timeout exception every second
   * instead of blocking indefinitely.
   * @return the socket that was created and bound to a locally free port.
   * @throws IOException in case the socket interface throws an exception.
   */
  private ServerSocket createDynamicListener() throws IOException {
    // Port 0 lets the system pick any free port. The chosen number is read back with getLocalPort
    // and handed to the child on its command line.
    ServerSocket listener = new ServerSocket();
    InetSocketAddress endpoint = new InetSocketAddress(0);

    // The one-second timeout turns accept() into a poll, so the loops can check between attempts
    // whether the child process is still alive. m_acceptTimeout counts these tries, so 20 means
    // about 20 seconds.
    listener.setSoTimeout(1000);
    // SO_REUSEADDR only has a defined effect when it is set before bind, so this must stay ahead
    // of the bind call.
    listener.setReuseAddress(true);
    listener.bind(endpoint);
    return listener;
  }
  // -----------------------------------------------------------------------------
  /***
   * Starts the text extractor program to extract plain text and meta properties
   * from a file selected for indexing.
   * <p>Can extract text from either a file path or from a binary stream.
   * <p>If a binary stream is specified, {@code filename} is a name passed to the
   * extractor program as a hint about the contents. Otherwise {@code filename} is
   * the path of an existing file from which the extractor reads the data.
   *
   * @param filename name of the file to extract text from, or the name to pass
   *   along with the stream data.
   * @param input stream of binary data for the extractor, or null if the extractor
   *   should read the file specified by {@code filename}.
   * @param extractProperties false if the extractor should be told not to extract
   *   meta properties (ignored for TRIPviewC).
   * @throws TdbException if the extractor could not be started or for any error reported
   *   by the extractor process.
   * @throws IOException if the listener socket cannot be created or closed.
   * @see TripCofPacket
   */
  void extractText(String filename, InputStream input, boolean extractProperties) throws TdbException, IOException {
    // Earlier results are replaced at the start of each call. After a failed extraction, the
    // getters return the partial text and properties gathered before the failure.
    File f = null;
    String quotes = "";
    m_text = new StringBuilder();
    m_props = new TreeMap<String, String>();

    String bindir = "bin";
    // This name is used only in error messages.
    String used = isTripView() ? "TRIPviewC" : (isTripViewX() ? "TRIPviewX" : "TRIPcof");
    if (null != filename) {
      f = new File(filename);
    }

    /* Check OS type to choose the correct program */
    if (System.getProperty("os.name").toLowerCase().indexOf("win") >= 0) {
      quotes = "\"";
    }
    else {
      if (System.getProperty("TRIPVIEW_HOME") != null) {
        bindir = "view";
      }
    }

    // Check arguments
    if (null == input && (null == filename || 0 == filename.length())) {
      throw new TdbException(-6, "Text extraction cannot start - no data stream or file specified.");
    }
    if (null == input && (null == f || (null != f && !f.exists()))) {
      throw new TdbException(-6, "Text extraction cannot start - null data stream or file not found.");
    }
    if (null != input && (null == filename || 0 == filename.length())) {
      throw new TdbException(-6, "Text extraction cannot start - file name not specified.");
    }

    String strDefaultAdapter = m_config.getEntry("", "DefaultTextAdapter");

    if (null != strDefaultAdapter) {
      strDefaultAdapter = strDefaultAdapter.trim();
    }

    // Use the configured TRIPcof home if it exists, otherwise the default one
    String strCofHome = m_config.getEntry("", "TripCofHomeDir");

    // A configured home that is missing or is not a directory falls back to getCofHome.
    if (null == strCofHome || !new File(strCofHome).isDirectory()) {
      strCofHome = m_config.getCofHome();
    }

    // Open a random socket
    ServerSocket listener = createDynamicListener();
    int nPort = listener.getLocalPort();

    // Logging options
    String strLogDirectory = m_config.getEntry("", "AseLogDirectory");
    // A blank AseLogLevel counts as "0", which leaves out the -loglevel and -logdir options.
    String strLogLevel = m_config.getEntry("", "AseLogLevel", "0");
    if (strLogLevel.trim().length() == 0) {
      strLogLevel = "0";
    }
    
    // Compose the command line
    List<String> args = new ArrayList<String>();
    
    // The program path must stay at index 0; args.get(0) is reused in the start failure message.
    args.add(quotes + strCofHome + File.separator + bindir + File.separator + "tvextract" + quotes);
    args.add("-unicode");
    args.add("-ioversion");
    args.add("1");
    args.add("-conf");
    if (m_config.isTripView()) {
      args.add(quotes + strCofHome + File.separator + "conf" + File.separator + "view.conf" + quotes);
    }
    else {
      args.add(quotes + strCofHome + File.separator + "conf" + File.separator + "fifi.conf" + quotes);
    }
    args.add("-port");
    args.add(Integer.toString(nPort));
    // The adapter option is never passed to TRIPviewC, even when DefaultTextAdapter is set.
    if (!m_config.isTripView() && null != strDefaultAdapter && strDefaultAdapter.length() > 0) {
      args.add("-adapter");
      args.add(strDefaultAdapter);
    }
    if (null != strLogDirectory && !strLogLevel.equals("0")) {
      args.add("-loglevel");
      args.add(strLogLevel);
      args.add("-logdir");
      args.add(quotes + strLogDirectory + quotes);
    }
    if (null == input) {
      args.add("-in");
    } else {
      args.add("-name");
    }
    args.add(quotes + filename + quotes);

    if (!isTripView() && !extractProperties) {
      /* TRIPviewC text extractor always extracts the meta data anyway */
      args.add("-no-properties");
    }

    ProcessBuilder procb = new ProcessBuilder(args);
    // The working directory is the directory that holds the program.
    procb.directory(new File(strCofHome + File.separator + bindir));

    // Start the extractor
    Process extractor = null;

    try {
      extractor = procb.start();
    } catch (Exception x) {
      listener.close();
      throw new TdbException(-999, x, "Unable to start text extractor program using " + args.get(0));
    }

    // The watcher runs on its own thread, so isRunning can be polled from the accept and read
    // loops without blocking on the process.
    ProcessWatcher pwatcher = new ProcessWatcher(extractor);
    Thread watcherthread = new Thread(pwatcher);
    watcherthread.start();

    /* Accept the first connection, used to pass the stream data to the extractor */
    int i;
    Socket sockWriter = null;

    // Connection order matters. With a stream, the first accepted connection is the writer socket
    // and the second is the reader. Without a stream, only the reader connection is awaited.
    if (null != input) {
      try {
        // The loop stops when a connection arrives, after m_acceptTimeout one-second timeouts, or
        // as soon as the process is no longer running.
        for (/* void */ i = 0; null == sockWriter && i < m_acceptTimeout; ++i) {
          sockWriter = null;
          try {
            sockWriter = listener.accept();
          }
          catch (SocketTimeoutException sex) {
            // This exception is expected after one second - allowing us to check the process here
          }
          if (!pwatcher.isRunning()) {
            break;
          }
        }
      }
      catch (Exception x) {
        try {
          listener.close();
        }
        catch (Exception e) {
          // Ignore this exception even if it happens
        }
        // If the process has already exited, the failure is reported as premature termination
        // rather than as a socket error.
        boolean isRunning = pwatcher.isRunning();
        if (isRunning || watcherthread.isAlive()) {
          watcherthread.interrupt();
        }
        if (!isRunning) {
          throw new TdbException(-999, "Extractor process terminated prematurely during initial handshake.");
        }
        else {
          throw new TdbException(-999, x, "Error while waiting for establishment of " + used + " write socket.");
        }
      }
      if (null == sockWriter) {
        try {
          listener.close();
        }
        catch (Exception e) {
          // Ignore this exception even if it happens
        }
        boolean isRunning = pwatcher.isRunning();
        if (isRunning || watcherthread.isAlive()) {
          watcherthread.interrupt();
        }
        if (!isRunning) {
          throw new TdbException(-999, "Extractor process terminated prematurely during initial handshake.");
        }
        else {
          throw new TdbException(-999, "Error while waiting for establishment of " + used + " write socket.");
        }
      }
    }

    // Accept the second connection
    Socket sockReader = null;

    try {
      for (/* void */ i = 0; null == sockReader && i < m_acceptTimeout; ++i) {
        sockReader = null;
        try {
          sockReader = listener.accept();
        }
        catch (SocketTimeoutException sex) {
          // This exception is expected after one second - allowing us to check the process here
        }
        if (!pwatcher.isRunning()) {
          break;
        }
      }
    }
    catch (Exception x) {
      try {
        listener.close();
      }
      catch (Exception e) {
        // Ignore this exception even if it happens
      }
      try {
        if (null != sockWriter) {
          sockWriter.close();
        }
      }
      catch (Exception e) {
        // Ignore this exception even if it happens
      }
      boolean isRunning = pwatcher.isRunning();
      if (isRunning || watcherthread.isAlive()) {
        watcherthread.interrupt();
      }
      if (!isRunning) {
        throw new TdbException(-999, "Extractor process terminated prematurely during initial handshake.");
      }
      else {
        throw new TdbException(-999, x, "Error while waiting for establishment of " + used + " read socket.");
      }
    }
    if (null == sockReader) {
      try {
        listener.close();
      }
      catch (Exception x) {
        // Ignore this exception even if it happens
      }
      try {
        if (null != sockWriter) {
          sockWriter.close();
        }
      }
      catch (Exception x) {
        // Ignore this exception even if it happens
      }
      boolean isRunning = pwatcher.isRunning();
      if (isRunning || watcherthread.isAlive()) {
        watcherthread.interrupt();
      }
      if (!isRunning) {
        throw new TdbException(-999, "Timeout. Extractor process terminated prematurely during initial handshake.");
      }
      else {
        throw new TdbException(-999, "Timeout while waiting for establishment of " + used + " read socket.");
      }
    }

    // The writer feeds the stream on its own thread while this thread reads packets, so reading is
    // not held up by writing.
    Thread writerThread = null;
    if (null != input) {
      // Now it is safe for the writer thread to start
      try {
        writerThread = new Thread(new ThreadedWriter(sockWriter, input, false, null, false, null));
        writerThread.start();
      } catch (Exception x) {
        try {
          listener.close();
        }
        catch (Exception e) {
          // Ignore this exception even if it happens
        }
        try {
          if (null != sockReader) {
            sockReader.close();
          }
        }
        catch (Exception e) {
          // Ignore this exception even if it happens
        }
        try {
          if (null != sockWriter) {
            sockWriter.close();
          }
        }
        catch (Exception e) {
          // Ignore this exception even if it happens
        }
        boolean isRunning = pwatcher.isRunning();
        if (isRunning || watcherthread.isAlive()) {
          watcherthread.interrupt();
        }
        throw new TdbException(-999, x, "Unable to start writer thread to pass file data to " + used + ".");
      }
    }

    // Receive the packages from TRIPcof
    // This also implicitly waits for TRIPcof to acknowledge our earlier handshaking
    TripCofPacket pkg = null;
    Date dt1 = new Date();
    Date dt2 = new Date();
    boolean shakehands = false;
    boolean abort = false;
    boolean ok = false;
    Exception error = null;

    try {
      // A -1 packet throws a TdbException, which the finally block rethrows unchanged. Types 1 and
      // 2 add text and properties, and type 5 ends the loop; other types are ignored. A null
      // packet also ends the loop, and that is not an error. Here the read timeout passed is
      // m_acceptTimeout, not m_extractTimeout.
      while ((null) != (pkg = TripCofPacket.read(sockReader, extractor, (int)m_acceptTimeout))) {
        switch (pkg.getType()) {
          case -1:
            throw new TdbException("Text extraction error. " + pkg.getMessage());
          case 1:
            filterInvalidXmlChars(m_text, pkg.getText());
            break;
          case 2:
            // A repeated property name overwrites the earlier value.
            m_props.put(pkg.getPropertyName(), pkg.getPropertyValue());
            break;
          case 5:
            shakehands = true;
            break;
        }
        if (shakehands) {
          break;
        }
        dt2 = new Date();
        // Elapsed time is truncated to whole seconds and must be strictly greater than
        // m_extractTimeout. With 60 this means 60999 ms gives 60 and keeps reading, while 61000 ms
        // gives 61 and aborts. The check runs only after a packet arrives, so a silent extractor
        // is bounded by the read timeout instead.
        if ((dt2.getTime() - dt1.getTime()) / 1000 > m_extractTimeout) {
          abort = true;
          break;
        }
      }

      // The handshake answer is written back on the reader socket, not on the writer.
      if (shakehands) {
        byte[] hdata = TripCofPacket.createHandshakeResponse();
        sockReader.getOutputStream().write(hdata);
      }
      // An abort is not an error at this point. The abort branch below closes the sockets and
      // interrupts the watcher but throws nothing, so the caller keeps whatever text and
      // properties arrived before the timeout.
      if (!abort) {
        ok = true;
      }
    }
    catch (Exception x1) {
      error = x1;
      ok = false;
    }
    finally {
      // Cleanup here runs only on failure; the normal path and the abort path continue below.
      // TdbExceptions are rethrown as they are, and any other exception is wrapped with code -999.
      if (!ok && !abort) {
        try {
          sockWriter.close();
        }
        catch (Exception e) {
          // Ignore this exception even if it happens
        }
        try {
          sockReader.close();
        }
        catch (Exception e) {
          // Ignore this exception even if it happens
        }
        try {
          listener.close();
        }
        catch (Exception e) {
          // Ignore this exception even if it happens
        }
        try {
          boolean isRunning = pwatcher.isRunning();
          if (isRunning || watcherthread.isAlive()) {
            watcherthread.interrupt();
          }
        }
        catch (Exception e) {
          // Ignore this exception even if it happens
        }
        if (null != error && error instanceof TdbException) {
          throw (TdbException)error;
        }
        else if (null != error) {
          throw new TdbException(-999, error, "Exception while waiting for data from " + used + " text extractor.");
        }
        else {
          throw new TdbException(-999, "Unexpected error while waiting for data from " + used + " text extractor.");
        }
      }
    }

    /* Wait for the extractor to shut down on its own if okay */
    if (abort) {
      try {
        sockReader.close();
      }
      catch (Exception e) {
        // Ignore this exception even if it happens
      }
      try {
        listener.close();
      }
      catch (Exception e) {
        // Ignore this exception even if it happens
      }
      try {
        boolean isRunning = pwatcher.isRunning();
        if (isRunning || watcherthread.isAlive()) {
          watcherthread.interrupt();
        }
      }
      catch (Exception x) {
        throw new TdbException(-999, x, "Text extraction failed but could not be aborted.");
      }
    }
    else {
      try {
        // Gives the process up to 5000 ms, checked every 10 ms, to exit on its own. If it is still
        // running, the watcher is interrupted and abort is set, which skips the exit code check.
        dt2 = dt1 = new Date();
        while (pwatcher.isRunning() && dt2.getTime() - dt1.getTime() < 5000) {
          Thread.sleep(10);
          dt2 = new Date();
        }

        boolean isRunning = pwatcher.isRunning();
        if (isRunning || watcherthread.isAlive()) {
          watcherthread.interrupt();
          abort = true;
        }
      }
      catch (Exception x)
      {
        throw new TdbException(-999, x, "Text extraction succeeded but did not end in a controlled fashion.");
      }
      // A non-zero exit code fails the call even though all packets were received.
      if (!abort && ((!pwatcher.isRunning()) && (0 != pwatcher.getExitCode())))
      {
        throw new TdbException(-999, "Text extraction process failed (code " + Integer.toString(pwatcher.getExitCode()) + ").");
      }
    }

    // Reached after both the normal path and the abort path. Each close sits in its own try, so a
    // second close attempt does no harm here.
    try {
      sockReader.close();
    }
    catch (Exception e) {
      // Ignore this exception even if it happens
    }
    try {
      listener.close();
    }
    catch (Exception e) {
      // Ignore this exception even if it happens
    }
    // A writer that is still busy is interrupted, because the result has already been collected.
    try {
      if (null != writerThread && writerThread.isAlive()) {
        writerThread.interrupt();
      }
    }
    catch (Exception e) {
      // Ignore this exception even if it happens
    }

    return;
  }
  // -----------------------------------------------------------------------------
  void filterInvalidXmlChars(StringBuilder sb, String str) {
    for (char ch : str.toCharArray()) {
      if (ch < 0x20 && !(ch == 0x09 || ch == 0x0A || ch == 0x0D)) {
        sb.append((char) '®');  // Insert a character that will not show up in search or other results
      }
      else {
        sb.append(ch);
      }
    }
  }
  // -----------------------------------------------------------------------------
  /***
   * Starts the HTML conversion program to make a web-viewable HTML or MHT
   * document from the given binary file data.
   *
   * @param origname The original file name passed to the converter; "dummy.doc" is used if null or empty.
   * @param filedata The binary data to convert.
   * @param mhtFile True if an MHT file should be given as the result, false if only an HTML document will be produced.
   * @param outputDirectory The existing directory in which the converter should place its output.
   * @param outputFilename The name of the resulting output file, or null/empty to let the converter choose.
   * @param hitvector Hit positions to pass to the converter, or null.
   * @param hitwords Words to highlight, or null if no highlighting is to be done.
   * @throws TdbException for any error occurring during conversion.
   * @throws IOException if the listener socket cannot be created or closed.
   */
  void htmlConvert(String origname, byte[] filedata, boolean mhtFile, String outputDirectory, String outputFilename,
                   int[] hitvector, List<String> hitwords)
      throws TdbException, IOException {
    /* Local variables for HTML conversion process */
    boolean ok = false;
    boolean abort = false;
    boolean shakehands = false;
    boolean iswindows = false;
    Exception error = null;
    String strArchiveFile = "";
    String originalFilename = origname;
    String quotes = "";

    String bindir = "bin";
    String used = isTripView() ? "TRIPviewC" : (isTripViewX() ? "TRIPviewX" : "TRIPcof");

    iswindows = System.getProperty("os.name").toLowerCase().indexOf("win") >= 0;
    if (iswindows) {
      quotes = "\"";
    }
    else {
      if (System.getProperty("TRIPVIEW_HOME") != null) {
        bindir = "view";
      }
    }

    // A missing name is replaced, so the converter always receives a -name argument.
    if (null == originalFilename || 0 == originalFilename.length()) { 
      originalFilename = "dummy.doc"; // Placeholder name when none is given
    }

    if (null == filedata && (null == originalFilename || 0 == originalFilename.length())) {
      throw new TdbException(-6, "HTML conversion cannot start - no file data and no file name specified.");
    }
    // The output directory must already exist; nothing here creates it.
    File fOutputDirectory = null == outputDirectory ? null : new File(outputDirectory);
    if (null == outputDirectory || 0 == outputDirectory.length() || !fOutputDirectory.isDirectory()) {
      throw new TdbException(-6, "Unspecified or invalid output directory \"" + ((null == outputDirectory ? "(null)" : outputDirectory) + "\"."));
    }

    // Extraction reads DefaultTextAdapter, but conversion uses the preferred adapter, or
    // DefaultHtmlAdapter when none is set.
    String strDefaultAdapter = getPreferredAdapter();

    if (null != strDefaultAdapter) {
      strDefaultAdapter = strDefaultAdapter.trim();
    }

    // Use the configured TRIPcof home if it exists, otherwise the default one
    String strCofHome = m_config.getEntry("", "TripCofHomeDir");
    if (null == strCofHome || !new File(strCofHome).isDirectory()) {
      strCofHome = m_config.getCofHome();
    }

    // Open a random socket
    ServerSocket listener = createDynamicListener();
    int nPort = listener.getLocalPort();

    // Logging options
    String strLogDirectory = m_config.getEntry("", "AseLogDirectory");
    String strLogLevel = m_config.getEntry("", "AseLogLevel", "0");
    if (strLogLevel.trim().length() == 0) {
      strLogLevel = "0";
    }
    
    // Compose the command line
    List<String> args = new ArrayList<String>();
    
    args.add(quotes + strCofHome + File.separator + bindir + File.separator + "tvconvert" + quotes);
    args.add("-unicode");
    args.add("-ioversion");
    args.add("1");
    args.add("-conf");
    if (m_config.isTripView()) {
      args.add(quotes + strCofHome + File.separator + "conf" + File.separator + "view.conf" + quotes);
    }
    else {
      args.add(quotes + strCofHome + File.separator + "conf" + File.separator + "fifi.conf" + quotes);
    }
    args.add("-port");
    args.add(Integer.toString(nPort));
    if (!m_config.isTripView() && null != strDefaultAdapter && strDefaultAdapter.length() > 0) {
      args.add("-adapter");
      args.add(strDefaultAdapter);
    }
    if (null != strLogDirectory && !strLogLevel.equals("0")) {
      args.add("-loglevel");
      args.add(strLogLevel);
      args.add("-logdir");
      // On Windows a trailing backslash is removed before the directory is quoted, because a
      // backslash right before the closing quote would be read as escaping it. For example,
      // C:\out\ becomes C:\out.
      if (iswindows && strLogDirectory.endsWith("\\")) {
        strLogDirectory = strLogDirectory.substring(0, strLogDirectory.length() - 1);
      }
      args.add(quotes + strLogDirectory + quotes);
    }
    if (iswindows && outputDirectory.endsWith("\\")) {
      outputDirectory = outputDirectory.substring(0, outputDirectory.length() - 1);
    }
    args.add("-name");
    args.add(quotes + originalFilename + quotes);
    args.add("-dir");
    args.add(quotes + outputDirectory + quotes);
    if (null != outputFilename && outputFilename.length() > 0) {
      args.add("-out");
      args.add(quotes + outputFilename + quotes);
    }
    // -archive requests an MHT result. Its path is expected back as an ARCHIVE info packet of type
    // 4.
    if (mhtFile) {
      args.add("-archive");
    }

    ProcessBuilder procb = new ProcessBuilder(args);
    procb.directory(new File(strCofHome + File.separator + bindir));

    // Start the converter
    Process converter = null;
    try {
      converter = procb.start();
    } catch (Exception x) {
      listener.close();
      throw new TdbException(-999, x, "Unable to start text converter program " + args.get(0));
    }

    // Setup the process observer/watcher
    ProcessWatcher pwatcher = new ProcessWatcher(converter);
    Thread watcherthread = new Thread(pwatcher);
    watcherthread.start();

    // Accept the first connection, used to pass the file data to the converter
    int i;
    // The converter always gets its data over a socket, so both connections are awaited: the
    // writer first, the reader second.
    Socket sockWriter = null;

    try {
      for (i = 0; null == sockWriter && i < m_acceptTimeout; ++i) {
        sockWriter = null;
        try {
          sockWriter = listener.accept();
        }
        catch (SocketTimeoutException sex) {
          // This exception is expected after one second - allowing us to check the process here
        }
        if (!pwatcher.isRunning()) {
          break;
        }
      }
    }
    catch (Exception x) {
      try {
        listener.close();
      }
      catch (Exception e) {
        // Ignore this exception even if it happens
      }
      boolean isRunning = pwatcher.isRunning();
      if (isRunning || watcherthread.isAlive()) {
        watcherthread.interrupt();
      }
      if (!isRunning) {
        throw new TdbException(-999, "Converter process terminated prematurely during initial handshake.");
      }
      else {
        throw new TdbException(-999, x, "Error while waiting for establishment of " + used + " write socket.");
      }
    }
    if (null == sockWriter) {
      try {
        listener.close();
      }
      catch (Exception e) {
        // Ignore this exception even if it happens
      }
      boolean isRunning = pwatcher.isRunning();
      if (isRunning || watcherthread.isAlive()) {
        watcherthread.interrupt();
      }
      if (!isRunning) {
        throw new TdbException(-999, "Converter process terminated prematurely during initial handshake.");
      }
      else {
        throw new TdbException(-999, "Error while waiting for establishment of " + used + " write socket.");
      }
    }

    // Accept the second connection
    Socket sockReader = null;

    try {
      for (i = 0; null == sockReader && i < m_acceptTimeout; ++i) {
        sockReader = null;
        try {
          sockReader = listener.accept();
        }
        catch (SocketTimeoutException sex) {
          // This exception is expected after one second - allowing us to check the process here
        }
        if (!pwatcher.isRunning()) {
          break;
        }
      }
    }
    catch (Exception x) {
      try {
        listener.close();
      }
      catch (Exception e) {
        // Ignore this exception even if it happens
      }
      try {
        if (null != sockWriter) {
          sockWriter.close();
        }
      }
      catch (Exception e) {
        // Ignore this exception even if it happens
      }
      boolean isRunning = pwatcher.isRunning();
      if (isRunning || watcherthread.isAlive()) {
        watcherthread.interrupt();
      }
      if (!isRunning) {
        throw new TdbException(-999, "Converter process terminated prematurely during initial handshake.");
      }
      else {
        throw new TdbException(-999, x, "Error while waiting for establishment of " + used + " read socket.");
      }
    }
    if (null == sockReader) {
      try {
        listener.close();
      }
      catch (Exception e) {
        // Ignore this exception even if it happens
      }
      try {
        if (null != sockWriter) {
          sockWriter.close();
        }
      }
      catch (Exception e) {
        // Ignore this exception even if it happens
      }
      boolean isRunning = pwatcher.isRunning();
      if (isRunning || watcherthread.isAlive()) {
        watcherthread.interrupt();
      }
      if (!isRunning) {
        throw new TdbException(-999, "Converter process terminated prematurely during initial handshake.");
      }
      else {
        throw new TdbException(-999, "Error while waiting for establishment of " + used + " read socket.");
      }
    }

    Thread writerThread = null;
    try {
      writerThread = new Thread(new ThreadedWriter(sockWriter, new ByteArrayInputStream(filedata), true, hitvector, m_config.getCofProtocolVersion() >= 2, hitwords));
      writerThread.start();
    } catch (Exception x) {
      try {
        listener.close();
      }
      catch (Exception e) {
        // Ignore this exception even if it happens
      }
      try {
        if (null != sockReader) {
          sockReader.close();
        }
      }
      catch (Exception e) {
        // Ignore this exception even if it happens
      }
      try {
        if (null != sockWriter) {
          sockWriter.close();
        }
      }
      catch (Exception e) {
        // Ignore this exception even if it happens
      }
      boolean isRunning = pwatcher.isRunning();
      if (isRunning || watcherthread.isAlive()) {
        watcherthread.interrupt();
      }
      throw new TdbException(-999, x, "Unable to start writer thread to pass file data to " + used + ".");
    }

    // Receive the packages from TRIPcof
    // This also implicitly waits for TRIPcof to acknowledge our earlier handshaking
    try {
      Date dt1 = new Date();
      Date dt2;
      TripCofPacket pkg;
      while (null != (pkg = TripCofPacket.read(sockReader, converter, (int)m_convertTimeout))) {
        switch (pkg.getType()) {
          case -1:
            throw new TdbException("HTML conversion error. " + pkg.getMessage());
          case 4:
            if (mhtFile && pkg.getInfoLabel().equals("ARCHIVE")) {
              strArchiveFile = pkg.getInfoValue();
            }
            break;
          case 5:
            shakehands = true;
            break;
        }
        if (shakehands) {
          break;
        }
        dt2 = new Date();
        // Unlike extraction, this compares milliseconds with >=. With m_convertTimeout at 120 the
        // loop aborts as soon as 120000 ms have passed since dt1.
        if (dt2.getTime() - dt1.getTime() >= (m_convertTimeout * 1000)) {
          abort = true;
          break;
        }
      }

      if (shakehands) {
        byte[] hdata = TripCofPacket.createHandshakeResponse();
        sockReader.getOutputStream().write(hdata);
      }

      if (!abort) {
        ok = true;
      }
    }
    catch (Exception x1) {
      error = x1;
      ok = false;
    }
    finally {
      if (!ok && !abort) {
        try {
          sockWriter.close();
        }
        catch (Exception e) {
          // Ignore this exception even if it happens
        }
        try {
          sockReader.close();
        }
        catch (Exception e) {
          // Ignore this exception even if it happens
        }
        try {
          listener.close();
        }
        catch (Exception e) {
          // Ignore this exception even if it happens
        }
        try {
          boolean isRunning = pwatcher.isRunning();
          if (isRunning || watcherthread.isAlive()) {
            watcherthread.interrupt();
          }
        }
        catch (Exception e) {
          // Ignore this exception even if it happens
        }
        if (null != error && error instanceof TdbException) {
          throw (TdbException)error;
        }
        else if (null != error) {
          throw new TdbException(-999, error, "Exception while waiting for data from " + used + " HTML converter.");
        }
        else {
          throw new TdbException(-999, "Unexpected error while waiting for data from " + used + " HTML converter.");
        }
      }
    }

    // Wait for the converter to shut down...
    if (abort) {
      try {
        sockReader.close();
      }
      catch (Exception e) {
        // Ignore this exception even if it happens
      }
      try {
        listener.close();
      }
      catch (Exception e) {
        // Ignore this exception even if it happens
      }
      try {
        boolean isRunning = pwatcher.isRunning();
        if (isRunning || watcherthread.isAlive()) {
          watcherthread.interrupt();
        }
      }
      catch (Exception x) {
        throw new TdbException(-999, x, "HTML conversion failed but could not be aborted.");
      }
    }
    else {
      try {
        Date dt1, dt2;
        dt1 = dt2 = new Date();
        while (pwatcher.isRunning() && dt2.getTime() - dt1.getTime() < 5000) {
          Thread.sleep(10);
          dt2 = new Date();
        }

        boolean isRunning = pwatcher.isRunning();
        if (isRunning || watcherthread.isAlive()) {
          watcherthread.interrupt();
          abort = true;
        }
      }
      catch (Exception x) {
        throw new TdbException(-999, x, "HTML conversion succeeded but did not end in a controlled fashion.");
      }
      if (!abort && ((!pwatcher.isRunning()) && (0 != pwatcher.getExitCode()))) {
        throw new TdbException(-999, "HTML conversion process failed (code " + Integer.toString(pwatcher.getExitCode()) + ").");
      }
    }

    try {
      sockReader.close();
    }
    catch (Exception e) {
      // Ignore this exception even if it happens
    }
    try {
      listener.close();
    }
    catch (Exception e) {
      // Ignore this exception even if it happens
    }
    try {
      if (null != writerThread && writerThread.isAlive()) {
        writerThread.interrupt();
      }
    }
    catch (Exception e) {
      // Ignore this exception even if it happens
    }

    // An MHT request that never got an ARCHIVE info packet fails even if the process exited
    // cleanly. The abort path also reaches this check.
    if (mhtFile && strArchiveFile.length() < 1) {
      throw new TdbException("Did not receive the name of the generated MHT file from " + used + ".");
    }
    
    if (mhtFile && strArchiveFile.length() > 0) {
      File fArchive = new File(strArchiveFile);
      if (!fArchive.isFile()) {
        throw new TdbException("Can not find generated archive file \"" + strArchiveFile + "\".");
      }
      try {
        // The archive is copied only when an output name was given and it differs, ignoring case,
        // from the path the converter reported. The converter's own file is left where it is.
        // outputDirectory here is the form with its trailing backslash already removed.
        String strNewFile = outputDirectory + File.separator + outputFilename;
        if (null != outputFilename && outputFilename.length() > 0 && !strArchiveFile.equalsIgnoreCase(strNewFile)) {
          File fNew = new File(strNewFile);
          try (FileChannel from = new FileInputStream(fArchive).getChannel()) {

            // FileOutputStream truncates an existing file, so any earlier content at fNew is
            // replaced by exactly from.size() bytes.
            if (!fNew.exists()) {
              fNew.createNewFile();
            }
            try (FileChannel to = new FileOutputStream(fNew).getChannel()) {
              to.transferFrom(from, 0, from.size());
            }
          }
        }
      } catch (Exception x) {
        throw new TdbException(-999, x, "Unable to copy conversion result to specified output file.");
      }
    }

    return;
  }
}
