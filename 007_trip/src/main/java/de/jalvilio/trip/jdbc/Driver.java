package de.jalvilio.trip.jdbc;

import com.talsatro.trip.util.TfxLogger;

import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.logging.Logger;

/**
 * TRIPsql extension of the JDBC <code>java.sql.Driver</code> interface. 
 */
public class Driver extends AbstractWrapper implements java.sql.Driver {

   static final int MAJORVERSION = 8;
   static final int MINORVERSION = 0;
   static final String DEFAULTPORT = "23457";
   static final String DEFAULTHOST = "localhost";
   static final String DEFAULTLANG = "9";
   static final boolean COMPLIANTJDBC = false;
   /**
    * Each instance has its own logger. DataSource.setLogWriter changes only its own driver, not
    * the instance registered below.
    */
   TfxLogger  logger = JdbcLogger.createLogger();

   static {
     try {
        // Runs once at class initialization, so loading the class is enough to register the
        // driver.
        DriverManager.registerDriver(new Driver());
     } catch (SQLException x) {
        throw new RuntimeException("Unable to register the TRIPsql JDBC driver.",x);
     }
   }

   public Driver() throws SQLException{
   }

   protected TfxLogger getLogger(){
        return this.logger;
   }

   void setLogger(TfxLogger newlogger) {
       this.logger = newlogger;
   }

   /**
    * connect and acceptsURL lock this instance, so opening one session blocks other connects
    * through the same driver.
    */
   public synchronized java.sql.Connection connect(String s, Properties properties)
   throws SQLException {
        logger.debug("Connection s="+maskUrl(s));
        logger.debug("Connection p="+maskProperties(properties));
        Properties curProp=null;
        // Null tells DriverManager the URL belongs to another driver.
        if((curProp = parseURL(s, properties))==null) return null;
        try{
            Connection conn=new Connection(this);
            // A non-numeric port fails in port() with NumberFormatException, not SQLException.
            conn.openConnection(host(curProp), port(curProp),property("user", curProp), property("password", curProp), language(curProp),property("iniFile",curProp));
            return conn;
        }catch(SQLException sqlexception){
            logger.debug("error new conn");
            throw sqlexception;
        }
    }

   public synchronized boolean acceptsURL(String s)
   throws SQLException {
        return parseURL(s, null) != null;
    }

   public DriverPropertyInfo[] getPropertyInfo(String url, Properties info)
   throws SQLException {
      Properties properties = parseURL(url, info);
      DriverProperties dp=new DriverProperties();
      dp.assignValues(properties);
      return dp.getArray();
    }

   public int getMajorVersion() {
        return MAJORVERSION;
    }

   public int getMinorVersion() {
        return MINORVERSION;
    }

   public boolean jdbcCompliant() {
        return COMPLIANTJDBC;
    }

    /**
     * Checks that the URL begins with "jdbc:jalvilio:trip://"
     * @param s java.lang.String
     * @param properties java.util.Properties
     * @throws SQLException
     * @return java.util.Properties
     */
    Properties parseURL(String s,Properties properties) throws SQLException {

        logger.debug("ParserURL s="+maskUrl(s));
        // The given properties become defaults, not copied entries. Values parsed from the URL
        // override them, and getProperty still falls back to them.
        Properties result = new Properties(properties);
        String baseToken1 = "";
        String strProtocol = "";
        String strHost = "";
        String strPort = "";
        String strParam = "";
        String strValue = "";

        if (s == null) {
           return null;
        }
        // get the first token and the url , who should be jdbc:jalvilio:trip://host:port
        StringTokenizer baseTokens = new StringTokenizer(s, ";");
        baseToken1 = baseTokens.nextToken();
        logger.debug("first token="+baseToken1);

        // check that the first part complies with the protocol spec
        StringTokenizer firstTokens = new StringTokenizer(baseToken1,"//");
        strProtocol = firstTokens.nextToken();
        logger.debug("subprotocol="+strProtocol);
        // it is not ok with the protocol spec then return null ...
        if (!strProtocol.toLowerCase().equals("jdbc:jalvilio:trip:")) {
            return null;
        }

        // then get the host and port
        if (!firstTokens.hasMoreTokens()) {
            return null;
        }

        strHost = firstTokens.nextToken();

        // look for a port defined or not ...
        int i = strHost.indexOf(":");

        // Split at the first colon: h:1234 gives serverName h and portNumber 1234. Without a colon
        // the default port applies.
        if (i != -1) {
            strPort = strHost.substring(i+1,strHost.length());
            strHost = strHost.substring(0, i);
            result.put("portNumber", strPort);
            logger.debug("portNumber="+strPort);
        }
        // set the host
        logger.debug("serverName="+strHost);
        // Always set, even when empty, so a URL with an empty host gives "" and never DEFAULTHOST.
        result.put("serverName", strHost);

        // lets work out the rest of the extra parameters on the url
        while (baseTokens.hasMoreTokens()) {
            // chop them off as param=value pairs into a tokenizer
            String paramToken = baseTokens.nextToken();
            StringTokenizer paramTokens = new StringTokenizer(paramToken, "=");
            // get the param
            strParam = "";
            if (paramTokens.hasMoreTokens())
            strParam = paramTokens.nextToken();
            strValue = "";
            // get the value
            if (paramTokens.hasMoreTokens())
            strValue = paramToken.substring(paramToken.indexOf('=', paramToken.indexOf(strParam) + strParam.length()) + 1);
            // Pairs missing a name or value are dropped, so a URL cannot clear a default.
            if ((strValue.length() > 0) && (strParam.length() > 0))
            result.put(strParam, strValue);
        }

        return result;
    }


   private String host(Properties properties) { 
        return properties.getProperty("serverName", DEFAULTHOST );
   }

   private int port(Properties properties)  {
        return Integer.parseInt(properties.getProperty("portNumber", DEFAULTPORT ));
   }

   private int language(Properties properties)  {
      DriverProperties dp = new DriverProperties(properties);
      return dp.getLanguageCode();
   }

   private String property(String s,Properties properties)  {
        return properties.getProperty(s);
   }

   // Hides a password parameter in a URL before it is logged
   private static String maskUrl(String s) {
        if (s == null) {
           return null;
        }
        // Case-insensitive and masks up to the next ';'. password=abc;x=1 becomes
        // password=****;x=1.
        return s.replaceAll("(?i)(password=)[^;]*", "$1****");
   }

   // Copy of the properties with the password hidden, for logging
   private static Properties maskProperties(Properties properties) {
        if (properties == null) {
           return null;
        }
        Properties masked = new Properties();
        // putAll copies only direct entries, not defaults, so a password held only in defaults is
        // neither logged nor masked.
        masked.putAll(properties);
        if (masked.containsKey("password")) {
           masked.put("password", "****");
        }
        return masked;
   }

  public Logger getParentLogger() throws SQLFeatureNotSupportedException {
     throw new SQLFeatureNotSupportedException();
  }
}
