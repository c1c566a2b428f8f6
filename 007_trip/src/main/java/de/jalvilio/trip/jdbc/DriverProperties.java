package de.jalvilio.trip.jdbc;

import java.io.Serializable;
import java.sql.DriverPropertyInfo;
import java.util.Properties;

import javax.naming.RefAddr;
import javax.naming.Reference;

/**
 * Serializable class that encapsulates the Properties for a particular TripDriver.
 */
public class DriverProperties extends AbstractWrapper implements Serializable {

    /**
     * Fixed so serialized instances stay compatible while the set of property fields is unchanged.
     */
    private static final long serialVersionUID = 2796889436401700201L; 

    /**
     * Name of property "serverName", the host of the TRIP DB Server.
     */
    final static String PROPNAME_SERVERNAME         = "serverName";

    /**
     * Name of property "portNumber" represents a TCP port number on which the TRIP DB Server is listening.
     */
    final static String PROPNAME_PORTNUMBER         = "portNumber";

    /**
     * Name of property "user" represents a Trip user name.
     */
    final static String PROPNAME_USER               = "user";

    /**
     * Name of property "password" represents a Trip password.
     */
    final static String PROPNAME_PASSWORD           = "password";

    /**
     * Name of property "language" represents a Trip language.
     */
    final static String PROPNAME_LANGUAGE           = "language";

    /**
     * Name of property "iniFile" represents a Trip configuration INI file.
     */
    final static String PROPNAME_INIFILE            = "iniFile";

    /**
     * Constructor. Property defaults come from the field initializers.
     */
    DriverProperties() {
    }
    

    /**
     * Copy constructor.
     * @param dp Property object to be copied.
     */
    DriverProperties(DriverProperties dp) {
        // Each property is taken over from dp through copyFrom. A new property field must be added
        // here and also in getProperties, getArray and assignValues, or it is silently left out of
        // that path.
        databaseName.copyFrom(dp.databaseName);
        dataSourceName.copyFrom(dp.dataSourceName);
        description.copyFrom(dp.description);
        networkProtocol.copyFrom(dp.networkProtocol);
        password.copyFrom(dp.password);
        portNumber.copyFrom(dp.portNumber);
        roleName.copyFrom(dp.roleName);
        serverName.copyFrom(dp.serverName);
        user.copyFrom(dp.user);
        language.copyFrom(dp.language);
        iniFile.copyFrom(dp.iniFile);
    }


    /**
     * Constructor. Setup values from a Properties object.
     * @param props Property object.
     */
    DriverProperties(Properties props) {
        // Fields first receive their initializer defaults. assignValues then only overwrites the
        // keys that props contains.
        assignValues(props);
    }


    /**
     * Get the Properties for the Trip datasource.
     * @return The Properties for the Trip datasource.
     */
    Properties getProperties() {
        Properties props = new Properties();
        // Keys match those read by assignValues, so passing this result to new
        // DriverProperties(props) reproduces every non-null value.
        putPropertyNotNull(props, "databaseName",                           databaseName.value);
        putPropertyNotNull(props, "dataSourceName",                         dataSourceName.value);
        putPropertyNotNull(props, "description",                            description.value);
        putPropertyNotNull(props, "networkProtocol",                        networkProtocol.value);
        putPropertyNotNull(props, PROPNAME_PASSWORD,                        password.value);
        putPropertyNotNull(props, PROPNAME_PORTNUMBER,                      portNumber.value);
        putPropertyNotNull(props, "roleName",                               roleName.value);
        putPropertyNotNull(props, PROPNAME_SERVERNAME,                      serverName.value);
        putPropertyNotNull(props, PROPNAME_USER,                            user.value);
        putPropertyNotNull(props, PROPNAME_LANGUAGE,                        language.value);
        putPropertyNotNull(props, PROPNAME_INIFILE,                         iniFile.value);
        return props;
    } // end getProperties()

    
    /**
     * Add property to the Properties object, if value is not null.
     */
    private void putPropertyNotNull(Properties props, String name, String value) {
        // Properties extends Hashtable, whose put throws NullPointerException on a null value, so
        // unset properties are left out instead.
        if ( value != null )
            props.put(name, value );
    }

    
    /**
     * Get the DriverPropertyInfos for the array.
     * @return The DriverPropertyInfos for the array.
     */
    DriverPropertyInfo[] getArray() {
        // copyFrom walks this array, so a property missing here is never read from a Reference.
        return new DriverPropertyInfo[] {
            databaseName,
            dataSourceName,
            description,
            networkProtocol,
            password,
            portNumber,
            roleName,
            serverName,
            user,
            language,
            iniFile
        };
    }

    /**
     * Copy values from Reference to the DriverPropertyInfo objects.
     * @param ref Reference to copy values from.
     */
    void copyFrom(Reference ref) {
        // Each property is looked up under its own name. A missing address or null content leaves
        // the current value untouched, and non-String content is stored via toString().
        DriverPropertyInfo[] dpi = getArray();
        for (DriverPropertyInfo dp : dpi) {
            RefAddr ra = ref.get(dp.name);
            if (ra != null) {
                Object o = ra.getContent();
                if (o != null) {
                    if (o instanceof String) {
                        dp.value = (String)o;
                    }
                    else {
                        dp.value = o.toString();
                    }
                }
            }
        }
    }

    
    /**
     * Create URL from the DriverPropertyInfo objects.
     * <p>
     * Example:
     * <p>
     * <code>jdbc:jalvilio:trip://localhost:23457;iniFile=T341st.Ini;language=english</code>
     * @return The URL derived from the DriverPropertyInfo objects.
     */
    String createUrl() {
        String tmps;
        StringBuilder sb = new StringBuilder( "jdbc:jalvilio:trip://" );
        tmps = getServerName();
        if (tmps != null)
            sb.append( tmps );
        else 
            sb.append( "localhost" );
        sb.append(":");
        // The port is parsed from the stored string here, so a null or non-numeric port value
        // makes this throw NumberFormatException.
        sb.append( Integer.toString( getPortNumber() ) );
        tmps = getIniFile();
        if (tmps != null) {
            sb.append( ";iniFile=" );
            sb.append( tmps );
        }
        tmps = getLanguage();
        if (tmps != null) {
            sb.append( ";language=" );
            sb.append( tmps );
        }
        return sb.toString();
    } // end createUrl()

    /**
     * Assign values to the DriverPropertyInfo string values.
     * @param props Property object.
     */
    void assignValues(Properties props) {
        // getProperty also searches the defaults list of props. Absent keys keep the current value
        // rather than clearing it.
        assignValue(databaseName,   props.getProperty("databaseName"));
        assignValue(dataSourceName, props.getProperty("dataSourceName"));
        assignValue(description,    props.getProperty("description"));
        assignValue(networkProtocol,props.getProperty("networkProtocol"));
        assignValue(password,       props.getProperty(PROPNAME_PASSWORD));
        assignValue(portNumber,     props.getProperty(PROPNAME_PORTNUMBER));
        assignValue(roleName,       props.getProperty("roleName"));
        assignValue(serverName,     props.getProperty(PROPNAME_SERVERNAME));
        assignValue(user,           props.getProperty(PROPNAME_USER));
        assignValue(language,       props.getProperty(PROPNAME_LANGUAGE));
        assignValue(iniFile,        props.getProperty(PROPNAME_INIFILE));
    } // end assignValues()
    
    /**
     * Assign a single string value.
     * @param prop The property to assign a new value to.
     * @param newValue The new value.
     */
    private void assignValue(DriverPropertyInfo prop, String newValue) {
        // Null means "not given", so a key missing from props never clears a value. Only the
        // setters can set a property to null.
        if (newValue != null)
            prop.value = newValue;
    }

    
    /**
     * JDBC DataSource compliant properties.
     */
    TripSqlProperty databaseName    = new TripSqlProperty("databaseName",                       "Name of a particular database on a server");
    TripSqlProperty dataSourceName  = new TripSqlProperty("dataSourceName",                     "Data source name");
    TripSqlProperty description     = new TripSqlProperty("description",                        "Description of this data source", false, null, "TRIPsql data source");
    TripSqlProperty networkProtocol = new TripSqlProperty("networkProtocol",                    "network protocol used to communicate with the server", false, new String[] {"TRIPnet", "XPI"}, "TRIPnet");
    TripSqlProperty password        = new TripSqlProperty(PROPNAME_PASSWORD,                    "Password for the TRIP user", true, null, "");
    /**
     * Must stay a decimal integer string, because getPortNumber and createUrl parse it.
     */
    TripSqlProperty portNumber      = new TripSqlProperty(PROPNAME_PORTNUMBER,                  "Port number where the TRIP server is listening for requests",
                                                         false, null, "23457");
    TripSqlProperty roleName        = new TripSqlProperty("roleName",                           "the initial SQL rolename");
    TripSqlProperty serverName      = new TripSqlProperty(PROPNAME_SERVERNAME,                  "Name of TRIP server host", true, null, "localhost");
    TripSqlProperty user            = new TripSqlProperty(PROPNAME_USER,                        "Name of TRIP user account", true, null, "");
    
    /**
     * Private Trip DB Server connection association properties.
     */
    TripSqlProperty language   = new TripSqlProperty(PROPNAME_LANGUAGE, "TRIP language to use", false,
            new String[] {"DEFAULT",
                "ENGLISH",
                "SWEDISH",
                "CHINESE",
                "GERMAN",
                "FRENCH",
                "FINNISH",
                "NORWEGIAN"}, null);
    
    TripSqlProperty iniFile = new TripSqlProperty(PROPNAME_INIFILE, "Initialization file for the connection");
  

    // ---------------------------------------------------------------------------
    
    /**
     * Set database name.
     * @param dbName Database name.
     */
   
    public void setDatabaseName(String dbName) {
        databaseName.value = dbName;
    }
    
    /**
     * Get database name.
     * @return The current database name.
     */
    public String getDatabaseName() {
        return databaseName.value;
    }

    // ---------------------------------------------------------------------------
    
    /**
     * Set the data source name.
     * @param dsName The data source name.
     * @see #getDataSourceName()
     */
    public void setDataSourceName(String dsName) {
        dataSourceName.value = dsName;
    }

    /**
     * Get the data source name.
     * @return The data source name.
     * @see #setDataSourceName(String dsName)
     */
    public String getDataSourceName() {
        return dataSourceName.value;
    }

    // ---------------------------------------------------------------------------
    
    /**
     * Set the data source description.
     * @param desc The data source description.
     * @see #getDescription()
     */
    
    public void setDescription(String desc) {
        description.value = desc;
    }

    /**
     * Get the data source description.
     * @return The data source description.
     * @see #setDescription(String desc)
     */
    
    public String getDescription() {
        return description.value;
    }

    // ---------------------------------------------------------------------------
    
    /**
     * Set the network protocol's name.
     * @param protocol The protocol name.
     * @see #getNetworkProtocol()
     */
    
    public void setNetworkProtocol(String protocol) {
        networkProtocol.value = protocol;
    }

    /**
     * Get the network protocol's name.
     * @return The protocol name.
     * @see #setNetworkProtocol(String protocol)
     */
    
    public String getNetworkProtocol() {
        return networkProtocol.value;
    }

    // ---------------------------------------------------------------------------
    
    /**
     * Set the password.
     * @param pass The password.
     */
   
    public void setPassword(String pass) {
        // There is no getter. The password leaves this object only through getProperties and
        // getArray.
        password.value = pass;
    }

    // ---------------------------------------------------------------------------
    
    /**
     * Set the connection port number.
     * @param port The port number.
     * @see #getPortNumber()
     */
    public void setPortNumber(int port) {
        // Stored as decimal text, for example 23457 becomes "23457", the same form the Properties
        // and Reference paths supply.
        portNumber.value = Integer.toString(port);
    }

    /**
     * Get the connection port number.
     * @return The port number.
     * @see #setPortNumber(int port)
     */
    public int getPortNumber() {
        // Throws NumberFormatException if the value is null or came in as non-numeric text through
        // Properties or a Reference.
        return Integer.parseInt(portNumber.value);
    }

    // ---------------------------------------------------------------------------
    
    /**
     * Set the default role name upon connection.
     * @param role The default role name.
     * @see #getRoleName()
     */
    
    public void setRoleName(String role) {
        roleName.value = role;
    }

    /**
     * Get the default role name upon connection.
     * @return The default role name.
     * @see #setRoleName(String role)
     */
    
    public String getRoleName() {
        return roleName.value;
    }

    // ---------------------------------------------------------------------------
    
    /**
     * Set the current base server name for connections.
     * @param serverHost The base server name.
     * @see #getServerName()
     */
    public void setServerName(String serverHost) {
        // Passing null makes createUrl fall back to "localhost".
        serverName.value = serverHost;
    }

    /**
     * Get the current base server name for connections.
     * @return The base server name.
     * @see #setServerName(String serverHost)
     */
    public String getServerName() {
        return serverName.value;
    }

    // ---------------------------------------------------------------------------
    
    /**
     * Set the current user name for connections.
     * @param userName The current user name.
     * @see #getUser()
     */
    public void setUser(String userName) {
        user.value = userName;
    }

    /**
     * Get the current user name for connections.
     * @return The current user name.
     * @see #setUser(String userName)
     */
    public String getUser() {
        return user.value;
    }

    // ---------------------------------------------------------------------------
    
    /**
     * Set language.
     * @param lang The language to set.
     * @see #getLanguage()
     */
    public void setLanguage(String lang) {
        language.value = lang;
    }

    /**
     * Get language.
     * @return The the current language.
     * @see #setLanguage(String lang)
     */
    public String getLanguage() {
        return language.value;
    }

    /**
     * Get language code.
     * @return The the current language code.
     */
    public int getLanguageCode() {
        // language has no default, so this returns 9 until a language is set.
        return getLanguageCode(this.language.value);
    }

    /**
     * Matching ignores case. Null, "DEFAULT", "ENGLISH" and any unlisted name all give 9, and
     * SWEDISH through NORWEGIAN map to 10 through 15 in that order, so "german" gives 12.
     */
    int getLanguageCode(String lang) {
        // check for nulls
        if (lang == null) {
            return 9;
        }
        else if (lang.equalsIgnoreCase("SWEDISH")) {
            return 10;
        }
        else if (lang.equalsIgnoreCase("CHINESE")) {
            return 11;
        }
        else if (lang.equalsIgnoreCase("GERMAN")) {
            return 12;
        }
        else if (lang.equalsIgnoreCase("FRENCH")) {
            return 13;
        }
        else if (lang.equalsIgnoreCase("FINNISH")) {
            return 14;
        }
        else if (lang.equalsIgnoreCase("NORWEGIAN")) {
            return 15;
        }
        else { // default
            return 9;
        }
    }

    // ---------------------------------------------------------------------------
    
    /**
     * Set INI file name.
     * @param iniFileName The INI file name to set.
     * @see #getIniFile()
     */
    public void setIniFile(String iniFileName) {
        // Null leaves iniFile out of createUrl.
        iniFile.value = iniFileName;
    }

    /**
     * Get INI file name.
     * @return The the current INI file name.
     * @see #setIniFile(String iniFileName)
     */
    public String getIniFile() {
        return iniFile.value;
    }

}
