package de.jalvilio.trip.jdbc;

import com.talsatro.trip.jtk.Session;
import com.talsatro.trip.jtk.SessionManager;
import com.talsatro.trip.jtk.TRIPException;
import com.talsatro.trip.util.TfxLogger;

import de.jalvilio.trip.sql.TSqlApi;

import java.io.IOException;
import java.net.UnknownHostException;
import java.sql.SQLException;
import java.util.Map;

/**
 * TRIPsql implementation of the <code>java.sql.Connection</code> interface.
 */
public class Connection extends AbstractConnection implements java.sql.Connection 
{
   boolean _autoCommit=true;
   boolean _readOnly=false;
   /**
    * Stays true until openConnection succeeds.
    */
   boolean _isClosed=true;
   int     _isolationLevel;
   Session _session=null;
   String  _url=null;
   String  _host="localohst";
   int     _port=23457;
   String  _userName=null;
   String  _password=null;
   int     _language=0;
   String  _iniFile="";
   TSqlApi _sql;
   private boolean _bQuiet;              // True if server is in quiet mode
   private String  _strSql;              // Current SQL statement
   private boolean _bAtEnd;              // True if at end of packet
   String  _strEnc;              // Current Character encoding
   TfxLogger logger = null;
   private DatabaseMetaData _metaData = null;
   private Map _typeMap = null;
   private SQLDateFormInfo _datehelper = new SQLDateFormInfo();
   private SQLDateForm _dateform = null;
   private String catalogName = null;

   /**
    * Does not connect; openConnection must be called before the connection can be used.
    */
   public Connection(Driver drv) {
      this.logger = drv.getLogger();
   }

   protected TfxLogger getLogger() {
     return this.logger ;
   }

   public void openConnection(String host, int port,
                              String username, String password, int language,
                              String iniFile) throws SQLException {

      // Null credentials become empty strings, so the length check below and the debug message
      // work. The password is never logged.
      String usernm = (username==null) ? "" : username;
      String passwd = (password==null) ? "" : password;
      logger.debug("opening Connection : "+host+" "+port+" "+usernm+" "+language+" "+iniFile);

      try {
         Session s=SessionManager.session();
         if (usernm.length() == 0) {
            // Thrown inside the try but not matched by any catch clause below, so it propagates
            // with SQLState 28000 before a session is started.
            throw new SQLException("No username specified.","28000");
         }
         int nCode = s.startSession(host,port,usernm,passwd,language,iniFile);
         // bit 1 of the return code is set on success
         if ((nCode&1) == 0) {
            logger.debug("Fail to start a tripjtk session.");
            throw new SQLException("Error starting session: "+s.getLastReturnMessage(),"08004");
         } else {
            logger.debug("Starting a tripjtk session successfully.");
         }

         // Create TSqlApi
         _sql = new TSqlApi(s);
         _session = s;
         _bQuiet = false;
         _bAtEnd = true;

         // Determine encoding
         _strEnc  = _sql.getEncoding();

         // Finish
         _isClosed = false;
         // Needs the started session, so it must come after startSession.
         _dateform = _datehelper.getFormatter(s.api());
         // Stored upper-cased; getSchema returns this form.
         _userName = usernm.toUpperCase();

         // Set url
         _url = "jdbc:jalvilio:trip://"+host+":"+port;
         if (iniFile != null && iniFile.length() > 0) {
            _url+=";iniFile="+iniFile;
         }
         _url+=";language="+language;
      } catch (UnknownHostException e) {
         // UnknownHostException is a subclass of IOException, so it must be caught first; the
         // reverse order does not compile.
         throw new SQLException("Unable to connect to "+host,"08006",e);
      } catch (TRIPException e) {
         throw new SQLException("Unable to login to "+host+" as "+usernm,"08006",e);
      } catch (IOException e) {
         throw new SQLException("I/O error while connecting to "+host,"08006",e);
      }
   }
    
   /**
    *  Method <code>setCatalog</code> only stores the catalog name
    */
   public void setCatalog(String catalog) throws SQLException {
      this.catalogName = catalog;
   }

   public String getCatalog() throws SQLException {
      return this.catalogName ;
   }

   public java.sql.Statement createStatement() throws SQLException {
      int nResultSetType = ResultSet.TYPE_FORWARD_ONLY;
      int nResultSetConcurrency = ResultSet.CONCUR_READ_ONLY;
      return createStatement(nResultSetType,nResultSetConcurrency);
   }

   SQLDateForm getDateFormatter() {
      return _dateform;
   }

   protected String getUserName() {
      return _userName;
   }

   protected String getURL() {
      return _url;
   }

   protected Session getTRIPSession() {
      return _session;
   }

   /**
    * Commits by executing COMMIT on a new statement.
    */
   public void commit() throws SQLException {

      // Runs regardless of _autoCommit and uses a fresh Statement for each call.
      java.sql.Statement stmt = createStatement();
      stmt.execute("COMMIT");
      stmt.close();
   }

   /**
    * rollback
    */
   public void rollback() throws SQLException {

      java.sql.Statement stmt = createStatement();
      stmt.execute("ROLLBACK");
      stmt.close();
   }

   public java.sql.PreparedStatement prepareStatement(String sql) throws SQLException {
      logger.debug("conn:new prep");
      return new PreparedStatement(this,sql);
   }

   /**
    * Creates a prepared statement
    * @param sql String
    * @param resultSetType int
    * @param resultSetConcurrency int
    * @throws SQLException
    * @return PreparedStatement
    */
   public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency) 
                            throws SQLException   {
      // resultSetType and resultSetConcurrency are not passed on to the statement.
      return new PreparedStatement(this,sql);
   }

   public java.sql.DatabaseMetaData getMetaData() throws SQLException {
      // Created on first request and then reused for the life of this connection.
      if (_metaData == null) {
         _metaData = new DatabaseMetaData(this);
      }
       return _metaData;
   }

   /**
    * Creates a statement
    * @param resultSetType int
    * @param resultSetConcurrency int
    * @throws SQLException
    * @return Statement
    */
   public java.sql.Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException {
      Statement statement = new Statement(this);
      statement.setResultSetType(resultSetType);
      statement.setResultSetConcurrency(resultSetConcurrency);
      return statement;
   }

   /**
    * Get the type mappings
    * @throws SQLException
    * @return Map
    */
   public Map getTypeMap() throws SQLException {
      return _typeMap;
   }

   /**
    * Sets the type mappings
    * @param map Map
    * @throws SQLException
    */
   public void setTypeMap(Map map) throws SQLException {
      _typeMap = map;
   }

   /**
    * Only stores the flag; nothing in this class sends it to the server.
    */
   public void setAutoCommit(boolean autoCommit) throws SQLException {
      _autoCommit = autoCommit;
   }

   /**
    * Returns the autocommit mode; true for auto commit mode.
    * @throws SQLException
    * @return auto commit true/false
    */
   public boolean getAutoCommit() throws SQLException {
      return _autoCommit;
   }

   public void setReadOnly(boolean readOnly) throws SQLException {
      _readOnly = readOnly;
   }

   /**
    * Returns the read only flag
    * @throws SQLException
    * @return readonly true/false
    */
   public boolean isReadOnly() throws SQLException {
      return _readOnly;
   }

   /**
    * Logout of connection
    * @throws SQLException
    */
   public void close() throws SQLException {
      // A second close skips endSession because _session is already null.
      if (_session != null) {
         _session.endSession();
      }
      _session = null;
      _isClosed = true;
   }

   /**
    * Returns true if connection is closed
    * @throws SQLException
    * @return true or false
    */
   public boolean isClosed() throws SQLException {
      return _isClosed;
   }

   /**
    * Has no effect.
    * @param schema String
    * @throws SQLException
    */
   public void setSchema(String schema) throws SQLException {

   }

   /**
    * Gets the schema for this session; the login user name.
    * @throws SQLException
    * @return schema name as String
    */
   public String getSchema() throws SQLException {
      // Empty string before a successful login.
      return (_userName != null) ? _userName : "";
   }
}
