package de.jalvilio.trip.jdbc;

import java.io.PrintWriter;
import java.io.Serializable;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.Referenceable;
import javax.naming.StringRefAddr;

/**
 * An implementation of the DataSource interface for use with
 * the JNDI naming service.
 */
public class DataSource extends DriverProperties
  implements javax.sql.DataSource, Referenceable, Serializable {

  String  _url;
  String  _host;
  int     _port;
  String  _userName;
  String  _password;
  int     _language;
  String  _iniFile;
  /**
   * One driver is shared by all DataSource instances, so setLogWriter on one replaces the logger
   * for all of them.
   */
  private static Driver _driver;
  protected PrintWriter _logWriter=null;

  static {
   // Creating a Driver runs its static initializer, which registers a separate instance with
   // DriverManager. A failure here makes this class fail to initialize.
   try {
       _driver = new Driver();
    } catch (Exception x) {
        throw new RuntimeException("Unable to load TRIPsql JDBC driver.",x);
    }
  }

  /**
   * Default constructor.
   */
  public DataSource() {
    super();
  }

  /**
   * Create a connection with user name and password set.
   */
  public java.sql.Connection getConnection() throws SQLException {
    // connect returns null, not an exception, when parseURL rejects the URL.
    return _driver.connect(createUrl(),getProperties());
  }

  /**
   * Create a connection with specified user name and password.
   */
  public java.sql.Connection getConnection(String username, String passwd)
    throws SQLException {
      // The overrides go into a separate DriverProperties and are not stored on this data source.
      DriverProperties dp=new DriverProperties(this);
      dp.setUser(username);
      dp.setPassword(passwd);
      return _driver.connect(createUrl(),dp.getProperties());
  }

  public PrintWriter getLogWriter() throws SQLException {
    return _logWriter;
  }

  public void setLogWriter(PrintWriter out) throws SQLException {
    _logWriter = out;
      _driver.setLogger(JdbcLogger.createLogger(out));
  }

  /**
   * Ignored; getLoginTimeout always reports 0.
   */
  public void setLoginTimeout(int seconds) throws SQLException {
  }

  public int getLoginTimeout() throws SQLException {
    return 0;
  }

  /**
   * Set the properties using a URL string.
   * @param url A URL such as jdbc:jalvilio:trip://host:port
   */
   public void setUrl(String url) throws SQLException {
    // The current properties serve as defaults for values missing from the URL. A null result
    // means a URL from another protocol.
    Properties props = _driver.parseURL(url,getProperties());
    if (props != null) {
       assignValues(props);
       return;
    } else {
       throw new SQLException("Invalid URL.","42000");
    }
  }

   /**
    * Alias so that either property spelling sets the URL.
    */
   public void setURL(String url) throws SQLException {
      setUrl(url);
    }

   /**
    * Get the reference of the JDBC driver for JNDI lookup.
   * @return javax.naming.Reference The JNDI reference object.
   * @throws NamingException
   */
  public Reference getReference() throws NamingException {
    // Must name the factory class, which rebuilds a DataSource only when the reference's class
    // name equals the DataSource class.
    String  factoryName = "de.jalvilio.trip.jdbc.DataSourceFactory";
    Reference ref = new Reference( getClass().getName(), factoryName, null);
    ref.add(databaseName.getRef());
    ref.add(dataSourceName.getRef());
    ref.add(description.getRef());
    ref.add(networkProtocol.getRef());
    ref.add(password.getRef());
    ref.add(portNumber.getRef());
    ref.add(roleName.getRef());
    ref.add(serverName.getRef());
    ref.add(user.getRef());
    ref.add(language.getRef());
    ref.add(iniFile.getRef());

    ref.add(new StringRefAddr("url", createUrl()));
    return ref;
  }

  public Logger getParentLogger() throws SQLFeatureNotSupportedException {
     throw new SQLFeatureNotSupportedException();
  }
}
