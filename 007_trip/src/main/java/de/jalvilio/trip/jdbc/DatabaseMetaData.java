/*
 * Answers JDBC metadata questions for one connection, either with fixed capability answers or by
 * building in-memory result sets. Query-backed methods run SQL against the TDBS catalog tables
 * through the connection, then copy each fetched row into a MemoryResultSet whose columns follow
 * the standard JDBC layout. Every MemoryResultSet is built in the same order: defineColumn for
 * each column, then buildTableStart, zero or more buildTableAddRow calls, then buildTableEnd.
 * Caller-supplied names reach the SQL only through escapeLiteral. The product version string is
 * fetched once through the connection's session API and cached; the major and minor version
 * parsers and getMaxTablesInSelect all derive their answers from that cached string. None of the
 * methods filters on its catalog or schema arguments.
 */
package de.jalvilio.trip.jdbc;

import com.talsatro.trip.jtk.CallResult;

import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;

/******************************************************************************
 * The implementation of the DatabaseMetaData interface.
 *****************************************************************************/
public class DatabaseMetaData extends AbstractDatabaseMetaData implements java.sql.DatabaseMetaData
{   
    /**
     * Connection that every catalog query runs through, and whose session API supplies the version
     * string; package-visible and assigned only in the constructor.
     */
    Connection conn;
    
    /** cached TRIP version string */
    private String m_strTRIPVersion = null;

    /** Constructor */
    public DatabaseMetaData(Connection connection)
    {
        // Keeps the given connection as passed; a null here surfaces later as a
        // NullPointerException in the first method that queries through it.
        this.conn =  connection;
    }

    /** Doubles single quotes so a value can be embedded in an SQL string literal. */
    private static String escapeLiteral(String value) {
        // Null passes through unchanged, so the caller's string concatenation then writes the four
        // letters null between the quotes. Example: O'Brien becomes O''Brien, which SQL reads back
        // as the single literal O'Brien. Only quotes are doubled; the LIKE wildcards % and _ are
        // left in place, so pattern arguments keep their wildcard meaning.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Returns the connection this metadata belongs to.
     */
    public java.sql.Connection getConnection() throws SQLException {
        // Returns the same object given to the constructor, typed as the standard JDBC interface.
        return conn;
    }
   
    /* (non-Javadoc)
     * @see java.sql.DatabaseMetaData#getUserName()
     */
    public String getUserName() throws SQLException {
    	// Delegates to the connection, so the answer is whatever user name the connection holds at
    	// call time.
    	return conn.getUserName();
    }

    /* (non-Javadoc)
     * @see java.sql.DatabaseMetaData#getURL()
     */
    public String getURL() throws SQLException {
    	// Delegates to the connection, so the URL reported is the one the connection was opened
    	// with.
    	return conn.getURL();
    }

    /** 
     * The batch update API is not supported. 
     */
    public boolean supportsBatchUpdates() throws SQLException {
        return false;
    }

    /**
     * Always false, whatever the connection state, so tools may offer write operations.
     */
    public boolean isReadOnly() throws SQLException {
        return false;
    }

    /**
     * Only TYPE_FORWARD_ONLY and TYPE_SCROLL_INSENSITIVE give true; TYPE_SCROLL_SENSITIVE and any
     * other int give false.
     */
    public boolean supportsResultSetType(int type)
        throws SQLException
    {
        return ((type == java.sql.ResultSet.TYPE_FORWARD_ONLY) || (type == java.sql.ResultSet.TYPE_SCROLL_INSENSITIVE));
    }
    
    /** Returns the TRIP version string */
    public String getDatabaseProductVersion()
    throws SQLException 
    {
    	// The cache is filled only after a successful call, so a failed version request throws and
    	// is tried again on the next call rather than being remembered.
    	if ( m_strTRIPVersion == null ) {
    		// The session call result carries a return code, a message and positional parameters;
    		// the code is checked before any parameter is read.
    		CallResult cr = this.conn.getTRIPSession().api().TdbVersion();
    		// an even return code signals an error
        	if ( ( cr.getReturnCode() & 1 ) == 0)
                throw new SQLException("TRIP Error #" + cr.getReturnCode() + 
                                       ": " + cr.getMessage());        
        	// Parameter 0 of a successful result is taken as the version text; the cast fails with
        	// a ClassCastException if the API returns anything other than a String there.
        	m_strTRIPVersion = (String) cr.getParameter (0);
    	}
        // Later calls return the cached string without another server round trip.
        return m_strTRIPVersion;
    }

    /**
     * Both helpers parse the same cached version string and throw if it lacks a dot, or, for the
     * minor number, lacks a dash after the dot.
     */
    public int getMaxTablesInSelect() throws SQLException  {
        int nMajor = getDatabaseMajorVersion();
        int nMinor = getDatabaseMinorVersion();
        
        // Versions below 4.2 report a limit of one table per SELECT; 4.2 and later report 0, which
        // JDBC reads as no known limit. Example: major 4 and minor 1 give 1; major 4 and minor 2
        // give 0; major 5 and minor 0 give 0; major 3 with any minor gives 1.
        return (((nMajor < 4) || ((nMajor == 4) && (nMinor < 2))) ? 1 : 0);
    }

    /** Only scroll sensitive result sets are not supported. */
    public boolean supportsResultSetConcurrency(int type, int concurrency)
        throws SQLException
    {
        // Concurrency is never inspected: read-only and updatable are both accepted for every type
        // except scroll-sensitive.
        if (type == java.sql.ResultSet.TYPE_SCROLL_SENSITIVE)
            return false;
        else
            return true;
    }

    /**
     * Own updates are not visible.
     */
    public boolean ownUpdatesAreVisible(int type)
        throws SQLException
    {
        // The type argument is ignored here and in each of the visibility and detection methods
        // below, and each returns false for every result set type.
        return false;
    }

    /**
     * Own deletions are not visible.
     */
    public boolean ownDeletesAreVisible(int type)
        throws SQLException
    {
        // Rows deleted through the driver's own result sets are reported as not visible, whatever
        // the type.
        return false;
    }

    public boolean ownInsertsAreVisible(int type)
        throws SQLException
    {
        // Inserts made through the driver's own result sets are reported as not visible for any
        // result set type.
        return false;
    }

    /**
     * Updates by others are not visible.
     */
    public boolean othersUpdatesAreVisible(int type)
        throws SQLException
    {
        // Changes by other transactions never show up in an open result set, according to this
        // answer, so callers must re-query to see them.
        return false;
    }

    /**
     * Deletes by others are not visible.
     */
    public boolean othersDeletesAreVisible(int type)
        throws SQLException
    {
        // Same rule as for updates by others: the type is not consulted and the answer is false.
        return false;
    }

    /**
     * Inserts by others are not visible.
     */
    public boolean othersInsertsAreVisible(int type)
        throws SQLException
    {
        // Same rule as for updates and deletes by others, for every result set type.
        return false;
    }

    /**
     * Updates are not detected.
     */
    public boolean updatesAreDetected(int type)
        throws SQLException
    {
        // With false here, callers cannot rely on ResultSet.rowUpdated to flag changed rows.
        return false;
    }

    /**
     * Deletions are not detected.
     */
    public boolean deletesAreDetected(int type)
        throws SQLException
    {
        // With false here, callers cannot rely on ResultSet.rowDeleted to flag removed rows.
        return false;
    }

    /**
     * Insertions are not detected.
     */
    public boolean insertsAreDetected(int type)
        throws SQLException
    {
        // With false here, callers cannot rely on ResultSet.rowInserted to flag new rows.
        return false;
    }
    
    /** Returns the primary key columns of the given table together with
     *  the pseudo column R as row identifiers.
     */
    public java.sql.ResultSet getBestRowIdentifier( String catalog, 
                                                    String schema, 
                                                    String table, 
                                                    int scope, 
                                                    boolean nullable) 
        throws SQLException 
    {
        // One statement serves both queries below; running the second query on it closes the first
        // result set, which is needed only for the existence check.
        java.sql.Statement stmt = conn.createStatement();
        // The first query only proves the table is known to the catalog; an unknown name fails
        // with an SQLException instead of returning an empty result.
        String strQuery = "SELECT NAME FROM TDBS.TABLES WHERE NAME='" + escapeLiteral(table) + "'";
        java.sql.ResultSet rs = stmt.executeQuery(strQuery);
        if(!rs.next())
            throw new SQLException("Table \"" + table + "\" does not exist.");

        // Builds one query: the table's primary-key columns tagged with bestRowNotPseudo, unioned
        // with one row for column R of type INTEGER tagged with bestRowPseudo. For a table whose
        // only key column is ID, the result has two rows, ID and R.
        strQuery = "SELECT COLNAME, SQLTYPE, ";
        strQuery += Integer.toString(bestRowNotPseudo);
        strQuery += " AS 'PSEUDO' FROM TDBS.COLUMNS WHERE TABLENAME='";
        strQuery += escapeLiteral(table);
        strQuery += "' AND PRIMARYKEY=1 UNION SELECT 'R', 'INTEGER', ";
        strQuery += Integer.toString(bestRowPseudo);
        rs = stmt.executeQuery(strQuery);

        // The scope and nullable arguments are not consulted, so every call returns the same rows
        // for a given table.
        MemoryResultSet mrs = new MemoryResultSet();

        // The eight columns follow the JDBC getBestRowIdentifier layout.
        mrs.defineColumn("TDBS.PRIMARYKEYS", 1, "SCOPE", java.sql.Types.SMALLINT, true);
        mrs.defineColumn("TDBS.PRIMARYKEYS", 2, "COLUMN_NAME", java.sql.Types.VARCHAR, false);
        mrs.defineColumn("TDBS.PRIMARYKEYS", 3, "DATA_TYPE", java.sql.Types.INTEGER, false);
        mrs.defineColumn("TDBS.PRIMARYKEYS", 4, "TYPE_NAME", java.sql.Types.VARCHAR, false);
        mrs.defineColumn("TDBS.PRIMARYKEYS", 5, "COLUMN_SIZE", java.sql.Types.INTEGER, false);
        mrs.defineColumn("TDBS.PRIMARYKEYS", 6, "BUFFER_LENGTH", java.sql.Types.INTEGER, false);
        mrs.defineColumn("TDBS.PRIMARYKEYS", 7, "DECIMAL_DIGITS ", java.sql.Types.SMALLINT, false);
        mrs.defineColumn("TDBS.PRIMARYKEYS", 8, "PSEUDO_COLUMN", java.sql.Types.SMALLINT, false);
    
        mrs.buildTableStart();

        // One output row per fetched row; a table with no key columns still yields the R row from
        // the union.
        while(rs.next())
        {
            FieldValue[] aFields = new FieldValue[8];

            // Every row reports bestRowSession scope, whatever scope the caller asked for.
            aFields[0] = new FieldValue(mrs.getColMetaData(1), java.sql.Types.SMALLINT, Integer.toString(bestRowSession), true);
            aFields[1] = new FieldValue(mrs.getColMetaData(2), java.sql.Types.VARCHAR, rs.getString("COLNAME"), false);
            // DATA_TYPE is the int code that TRIPTypes.getType returns for the catalog's type
            // name, while TYPE_NAME keeps the raw name from the same SQLTYPE column.
            aFields[2] = new FieldValue(mrs.getColMetaData(3), java.sql.Types.INTEGER, Integer.toString(TRIPTypes.getType(rs.getString("SQLTYPE"))), false);
            aFields[3] = new FieldValue(mrs.getColMetaData(4), java.sql.Types.VARCHAR, rs.getString("SQLTYPE"), false);
            // Column size, buffer length and decimal digits are written as 0 for every row rather
            // than looked up.
            aFields[4] = new FieldValue(mrs.getColMetaData(5), java.sql.Types.INTEGER, "0", false);
            aFields[5] = new FieldValue(mrs.getColMetaData(6), java.sql.Types.INTEGER, "0", false);
            aFields[6] = new FieldValue(mrs.getColMetaData(7), java.sql.Types.SMALLINT, "0", false);
            // PSEUDO_COLUMN is copied from the PSEUDO alias, so key columns carry bestRowNotPseudo
            // and R carries bestRowPseudo.
            aFields[7] = new FieldValue(mrs.getColMetaData(8), java.sql.Types.SMALLINT, rs.getString("PSEUDO"), false);

            mrs.buildTableAddRow(aFields);
        }
        mrs.buildTableEnd();
        
        return mrs;
    }

    /**
     * Returns the 21-column JDBC attribute layout with no rows, whatever patterns are given, so
     * callers get an empty but complete result.
     */
    public java.sql.ResultSet getAttributes( String catalog, 
                                        String schemaPattern,
                                        String typeNamePattern,
                                        String attributeNamePattern) 
        throws SQLException 
    {
        MemoryResultSet mrs = new MemoryResultSet();
    
        mrs.defineColumn("TDBS.UDT_ATTRIBUTES", 1, "TYPE_CAT", java.sql.Types.VARCHAR, true);    
        mrs.defineColumn("TDBS.UDT_ATTRIBUTES", 2, "TYPE_SCHEM", java.sql.Types.VARCHAR, true);    
        mrs.defineColumn("TDBS.UDT_ATTRIBUTES", 3, "TYPE_NAME", java.sql.Types.VARCHAR, false);    
        mrs.defineColumn("TDBS.UDT_ATTRIBUTES", 4, "ATTR_NAME", java.sql.Types.VARCHAR, false);    
        mrs.defineColumn("TDBS.UDT_ATTRIBUTES", 5, "DATA_TYPE", java.sql.Types.INTEGER, false);    
        mrs.defineColumn("TDBS.UDT_ATTRIBUTES", 6, "ATTR_TYPE_NAME", java.sql.Types.VARCHAR, false);    
        mrs.defineColumn("TDBS.UDT_ATTRIBUTES", 7, "ATTR_SIZE", java.sql.Types.INTEGER, false);    
        mrs.defineColumn("TDBS.UDT_ATTRIBUTES", 8, "DECIMAL_DIGITS", java.sql.Types.INTEGER, false);    
        mrs.defineColumn("TDBS.UDT_ATTRIBUTES", 9, "NUM_PREC_RADIX", java.sql.Types.INTEGER, false);    
        mrs.defineColumn("TDBS.UDT_ATTRIBUTES", 10, "NULLABLE", java.sql.Types.INTEGER, false);    
        mrs.defineColumn("TDBS.UDT_ATTRIBUTES", 11, "REMARKS", java.sql.Types.VARCHAR, true);    
        mrs.defineColumn("TDBS.UDT_ATTRIBUTES", 12, "ATTR_DEF", java.sql.Types.VARCHAR, true);    
        mrs.defineColumn("TDBS.UDT_ATTRIBUTES", 13, "SQL_DATA_TYPE", java.sql.Types.INTEGER, false);    
        mrs.defineColumn("TDBS.UDT_ATTRIBUTES", 14, "SQL_DATETIME_SUB", java.sql.Types.INTEGER, false);    
        mrs.defineColumn("TDBS.UDT_ATTRIBUTES", 15, "CHAR_OCTET_LENGTH", java.sql.Types.INTEGER, false);    
        mrs.defineColumn("TDBS.UDT_ATTRIBUTES", 16, "ORDINAL_POSITION", java.sql.Types.INTEGER, false);    
        mrs.defineColumn("TDBS.UDT_ATTRIBUTES", 17, "IS_NULLABLE", java.sql.Types.VARCHAR, false);    
        mrs.defineColumn("TDBS.UDT_ATTRIBUTES", 18, "SCOPE_CATALOG", java.sql.Types.VARCHAR, true);    
        mrs.defineColumn("TDBS.UDT_ATTRIBUTES", 19, "SCOPE_SCHEMA", java.sql.Types.VARCHAR, true);    
        mrs.defineColumn("TDBS.UDT_ATTRIBUTES", 20, "SCOPE_TABLE", java.sql.Types.VARCHAR, true);    
        mrs.defineColumn("TDBS.UDT_ATTRIBUTES", 21, "SOURCE_DATA_TYPE", java.sql.Types.SMALLINT, true);
        
        // Start and end are still called with nothing between them, so the empty table goes
        // through the same build sequence as a populated one.
        mrs.buildTableStart();    
        mrs.buildTableEnd();

        return mrs;
    }


    /**
     * No catalogs are listed: the result has one TABLE_CAT column and no rows.
     */
    public java.sql.ResultSet getCatalogs() throws SQLException 
    {
        MemoryResultSet mrs = new MemoryResultSet();
    
        mrs.defineColumn("TDBS.CATALOGS", 1, "TABLE_CAT", java.sql.Types.VARCHAR, true);
    
        mrs.buildTableStart();
        mrs.buildTableEnd();

        return mrs;
    }


    public java.sql.ResultSet getColumns( String catalog, 
                                          String schemaPattern,
                                          String tableNamePattern,
                                          String columnNamePattern) 
        throws SQLException 
    {
        // bWhere records whether a WHERE clause already exists, so that the column filter is
        // joined with AND instead of starting a second WHERE.
        boolean bWhere = false;
        String strSQL = "SELECT * FROM TDBS.COLUMNS";
        // Null, empty or whitespace-only patterns mean no filter. Example: table pattern EMP% with
        // a null column pattern gives SELECT * FROM TDBS.COLUMNS WHERE TABLENAME LIKE 'EMP%'.
        if((tableNamePattern != null) && (tableNamePattern.trim().length() > 0))
        {
            strSQL += " WHERE TABLENAME LIKE '" + escapeLiteral(tableNamePattern) + "'";
            bWhere = true;
        }
        // With both patterns, for example EMP% and N%, the query ends in WHERE TABLENAME LIKE
        // 'EMP%' AND COLNAME LIKE 'N%'; with only N% it ends in WHERE COLNAME LIKE 'N%'.
        if((columnNamePattern != null) && (columnNamePattern.trim().length() > 0))
        {
            if(!bWhere)
                strSQL += " WHERE";
            else
                strSQL += " AND";

            strSQL += " COLNAME LIKE '" + escapeLiteral(columnNamePattern) + "'";
        }
        java.sql.Statement stmt = conn.createStatement();
        java.sql.ResultSet rs =  stmt.executeQuery(strSQL);

        MemoryResultSet mrs = new MemoryResultSet();

        // The 22 columns follow JDBC getColumns order. getColMetaData takes 1-based indices while
        // the array is 0-based, so aFields[i] always pairs with column i+1.
        mrs.defineColumn("TDBS.COLUMNS", 1, "TABLE_CAT", java.sql.Types.VARCHAR, true);
        mrs.defineColumn("TDBS.COLUMNS", 2, "TABLE_SCHEM", java.sql.Types.VARCHAR, true);
        mrs.defineColumn("TDBS.COLUMNS", 3, "TABLE_NAME", java.sql.Types.VARCHAR, false);
        mrs.defineColumn("TDBS.COLUMNS", 4, "COLUMN_NAME", java.sql.Types.VARCHAR, false);
        mrs.defineColumn("TDBS.COLUMNS", 5, "DATA_TYPE", java.sql.Types.INTEGER, false);
        mrs.defineColumn("TDBS.COLUMNS", 6, "TYPE_NAME", java.sql.Types.VARCHAR, true);
        mrs.defineColumn("TDBS.COLUMNS", 7, "COLUMN_SIZE", java.sql.Types.INTEGER, true);
        mrs.defineColumn("TDBS.COLUMNS", 8, "BUFFER_LENGTH", java.sql.Types.INTEGER, true);
        mrs.defineColumn("TDBS.COLUMNS", 9, "DECIMAL_DIGITS", java.sql.Types.INTEGER, true);
        mrs.defineColumn("TDBS.COLUMNS", 10, "NUM_PREC_RADIX", java.sql.Types.INTEGER, true);
        mrs.defineColumn("TDBS.COLUMNS", 11, "NULLABLE", java.sql.Types.INTEGER, false);
        mrs.defineColumn("TDBS.COLUMNS", 12, "REMARKS", java.sql.Types.VARCHAR, true);
        mrs.defineColumn("TDBS.COLUMNS", 13, "COLUMN_DEF", java.sql.Types.VARCHAR, true);
        mrs.defineColumn("TDBS.COLUMNS", 14, "SQL_DATA_TYPE", java.sql.Types.INTEGER, true);
        mrs.defineColumn("TDBS.COLUMNS", 15, "SQL_DATETIME_SUB", java.sql.Types.INTEGER, true);
        mrs.defineColumn("TDBS.COLUMNS", 16, "CHAR_OCTET_LENGTH", java.sql.Types.INTEGER, true);
        mrs.defineColumn("TDBS.COLUMNS", 17, "ORDINAL_POSITION", java.sql.Types.INTEGER, false);
        mrs.defineColumn("TDBS.COLUMNS", 18, "IS_NULLABLE", java.sql.Types.VARCHAR, false);    
        mrs.defineColumn("TDBS.COLUMNS", 19, "SCOPE_CATALOG", java.sql.Types.VARCHAR, true);    
        mrs.defineColumn("TDBS.COLUMNS", 20, "SCOPE_SCHEMA", java.sql.Types.VARCHAR, true);    
        mrs.defineColumn("TDBS.COLUMNS", 21, "SCOPE_TABLE", java.sql.Types.VARCHAR, true);    
        mrs.defineColumn("TDBS.COLUMNS", 22, "SOURCE_DATA_TYPE", java.sql.Types.INTEGER, true);

        mrs.buildTableStart();

        while(rs.next())
        {
            FieldValue[] aFields = new FieldValue[22];

            // Catalog and schema are written as empty strings for every row.
            aFields[0] = new FieldValue(mrs.getColMetaData(1), java.sql.Types.VARCHAR, "", true);
            aFields[1] = new FieldValue(mrs.getColMetaData(2), java.sql.Types.VARCHAR, "", true);
            aFields[2] = new FieldValue(mrs.getColMetaData(3), java.sql.Types.VARCHAR, rs.getString("TABLENAME"), false);
            aFields[3] = new FieldValue(mrs.getColMetaData(4), java.sql.Types.VARCHAR, rs.getString("COLNAME"), false);
            // The type name is read first because DATA_TYPE, COLUMN_SIZE, DECIMAL_DIGITS and
            // CHAR_OCTET_LENGTH are all computed from its mapped code; this is why aFields[5] is
            // filled before aFields[4].
            String strType = rs.getString("SQLTYPE");
            int nType = TRIPTypes.getType(strType);
            aFields[5] = new FieldValue(mrs.getColMetaData(6), java.sql.Types.VARCHAR, strType, false);
            // Numeric fields are created with an empty string and then given their computed int
            // through setFldValue.
            aFields[4] = new FieldValue(mrs.getColMetaData(5), java.sql.Types.INTEGER, "", true);
            aFields[4].setFldValue(nType);
            aFields[6] = new FieldValue(mrs.getColMetaData(7), java.sql.Types.INTEGER, "", true);
            // COLUMN_SIZE comes from TRIPTypes.getTypeSize for the mapped code; CHAR_OCTET_LENGTH
            // below takes the same value.
            aFields[6].setFldValue(TRIPTypes.getTypeSize(nType));
            // BUFFER_LENGTH keeps the empty string it was created with.
            aFields[7] = new FieldValue(mrs.getColMetaData(8), java.sql.Types.INTEGER, "", true);
            aFields[8] = new FieldValue(mrs.getColMetaData(9), java.sql.Types.INTEGER, "", true);
            // DECIMAL_DIGITS comes from TRIPTypes.getDecimals for the mapped code.
            aFields[8].setFldValue(TRIPTypes.getDecimals(nType));
            aFields[9] = new FieldValue(mrs.getColMetaData(10), java.sql.Types.VARCHAR, "10", true);
            aFields[10] = new FieldValue(mrs.getColMetaData(11), java.sql.Types.VARCHAR, "", true);
            // Catalog flag 1 maps to columnNullable, 0 to columnNoNulls, and any other value to
            // columnNullableUnknown. getInt returns 0 for SQL NULL, so a missing flag is reported
            // as no nulls.
            int nTmp = rs.getInt("NULLABLE");
            if(nTmp == 1)   
                nTmp = java.sql.ResultSetMetaData.columnNullable;
            else if(nTmp == 0)  
                nTmp = java.sql.ResultSetMetaData.columnNoNulls;
            else
                nTmp = java.sql.ResultSetMetaData.columnNullableUnknown;
            aFields[10].setFldValue(nTmp);

            // REMARKS, COLUMN_DEF, SQL_DATA_TYPE and SQL_DATETIME_SUB keep the empty string they
            // are created with.
            aFields[11] = new FieldValue(mrs.getColMetaData(12), java.sql.Types.VARCHAR, "", true);
            aFields[12] = new FieldValue(mrs.getColMetaData(13), java.sql.Types.VARCHAR, "", true);
            aFields[13] = new FieldValue(mrs.getColMetaData(14), java.sql.Types.INTEGER, "", true);
            aFields[14] = new FieldValue(mrs.getColMetaData(15), java.sql.Types.INTEGER, "", true);
            aFields[15] = new FieldValue(mrs.getColMetaData(16), java.sql.Types.INTEGER, "", true);
            aFields[15].setFldValue(TRIPTypes.getTypeSize(nType));
            aFields[16] = new FieldValue(mrs.getColMetaData(17), java.sql.Types.INTEGER, "", true);
            // ORDINAL_POSITION is copied from the catalog's ORDINAL column.
            aFields[16].setFldValue(rs.getInt("ORDINAL"));
            aFields[17] = new FieldValue(mrs.getColMetaData(18), java.sql.Types.VARCHAR, "", true);
            // IS_NULLABLE follows the mapped flag: YES, NO, or the empty string it was built with
            // when nullability is unknown.
            if(nTmp == java.sql.ResultSetMetaData.columnNullable)
                aFields[17].setFldValue("YES");
            else if(nTmp == java.sql.ResultSetMetaData.columnNoNulls)
                aFields[17].setFldValue("NO");
            // The three scope columns and SOURCE_DATA_TYPE stay empty for every row.
            aFields[18] = new FieldValue(mrs.getColMetaData(19), java.sql.Types.VARCHAR, "", true);
            aFields[19] = new FieldValue(mrs.getColMetaData(20), java.sql.Types.VARCHAR, "", true);
            aFields[20] = new FieldValue(mrs.getColMetaData(21), java.sql.Types.VARCHAR, "", true);
            aFields[21] = new FieldValue(mrs.getColMetaData(22), java.sql.Types.INTEGER, "", true);

            mrs.buildTableAddRow(aFields);
        }
        mrs.buildTableEnd();
    
        return mrs;
    }

    /**
     * Shared by getCrossReference, getExportedKeys and getImportedKeys. It expects a cursor with
     * PKTABLE_NAME, PKCOLUMN_NAME, FKTABLE_NAME, FKCOLUMN_NAME, UPDATE_RULE and DELETE_RULE, and
     * turns each row into one 14-column JDBC key-reference row.
     */
    private java.sql.ResultSet createRefkeySet(java.sql.ResultSet rs) throws SQLException {
        MemoryResultSet mrs = new MemoryResultSet();
    
        mrs.defineColumn("TDBS.KEYREFS", 1, "PKTABLE_CAT", java.sql.Types.VARCHAR, true);
        mrs.defineColumn("TDBS.KEYREFS", 2, "PKTABLE_SCHEM", java.sql.Types.VARCHAR, true);
        mrs.defineColumn("TDBS.KEYREFS", 3, "PKTABLE_NAME", java.sql.Types.VARCHAR, false);
        mrs.defineColumn("TDBS.KEYREFS", 4, "PKCOLUMN_NAME", java.sql.Types.VARCHAR, false);
        mrs.defineColumn("TDBS.KEYREFS", 5, "FKTABLE_CAT", java.sql.Types.VARCHAR, true);
        mrs.defineColumn("TDBS.KEYREFS", 6, "FKTABLE_SCHEM", java.sql.Types.VARCHAR, true);
        mrs.defineColumn("TDBS.KEYREFS", 7, "FKTABLE_NAME", java.sql.Types.VARCHAR, false);
        mrs.defineColumn("TDBS.KEYREFS", 8, "FKCOLUMN_NAME", java.sql.Types.VARCHAR, false);
        mrs.defineColumn("TDBS.KEYREFS", 9, "KEY_SEQ", java.sql.Types.SMALLINT, false);
        mrs.defineColumn("TDBS.KEYREFS", 10, "UPDATE_RULE", java.sql.Types.SMALLINT, false);
        mrs.defineColumn("TDBS.KEYREFS", 11, "DELETE_RULE", java.sql.Types.SMALLINT, false);
        mrs.defineColumn("TDBS.KEYREFS", 12, "FK_NAME ", java.sql.Types.VARCHAR, true);
        mrs.defineColumn("TDBS.KEYREFS", 13, "PK_NAME ", java.sql.Types.VARCHAR, true);
        mrs.defineColumn("TDBS.KEYREFS", 14, "DEFERRABILITY ", java.sql.Types.SMALLINT, false);
    
        // One output row per cursor row, so an empty cursor gives a result with columns but no
        // rows.
        mrs.buildTableStart();

        while(rs.next())
        {
            FieldValue[] aFields = new FieldValue[14];
                
            // Catalog and schema are null on both the primary-key and the foreign-key side.
            aFields[0] = new FieldValue(mrs.getColMetaData(1), java.sql.Types.VARCHAR, null, true);
            aFields[1] = new FieldValue(mrs.getColMetaData(2), java.sql.Types.VARCHAR, null, true);
            aFields[2] = new FieldValue(mrs.getColMetaData(3), java.sql.Types.VARCHAR, rs.getString("PKTABLE_NAME"), false);
            aFields[3] = new FieldValue(mrs.getColMetaData(4), java.sql.Types.VARCHAR, rs.getString("PKCOLUMN_NAME"), false);
            aFields[4] = new FieldValue(mrs.getColMetaData(5), java.sql.Types.VARCHAR, null, true);
            aFields[5] = new FieldValue(mrs.getColMetaData(6), java.sql.Types.VARCHAR, null, true);
            aFields[6] = new FieldValue(mrs.getColMetaData(7), java.sql.Types.VARCHAR, rs.getString("FKTABLE_NAME"), false);
            aFields[7] = new FieldValue(mrs.getColMetaData(8), java.sql.Types.VARCHAR, rs.getString("FKCOLUMN_NAME"), false);
            // KEY_SEQ is 1 for every row, whatever place the column has in a multi-column key.
            aFields[8] = new FieldValue(mrs.getColMetaData(9), java.sql.Types.SMALLINT,  "1", false);
    
            // Rule text is matched case-insensitively against NO_ACTION, CASCADE, SET_NULL and
            // SET_DEFAULT, and any other text falls through to importedKeyRestrict. Example:
            // cascade gives importedKeyCascade; RESTRICT gives importedKeyRestrict. The text must
            // not be null, because the comparison is called on it.
            String strTmp = rs.getString("UPDATE_RULE");
            short snRule;
            if(strTmp.compareToIgnoreCase("NO_ACTION") == 0)
                snRule = (short)java.sql.DatabaseMetaData.importedKeyNoAction;
            else if(strTmp.compareToIgnoreCase("CASCADE") == 0)
                snRule = (short)java.sql.DatabaseMetaData.importedKeyCascade;
            else if(strTmp.compareToIgnoreCase("SET_NULL") == 0)
                snRule = (short)java.sql.DatabaseMetaData.importedKeySetNull;
            else if(strTmp.compareToIgnoreCase("SET_DEFAULT") == 0)
                snRule = (short)java.sql.DatabaseMetaData.importedKeySetDefault;
            else
                snRule = (short)java.sql.DatabaseMetaData.importedKeyRestrict;
    
            aFields[9] = new FieldValue(mrs.getColMetaData(10), java.sql.Types.SMALLINT,  Short.toString(snRule), false);
    
            // DELETE_RULE uses the same mapping and reuses snRule, which every branch assigns
            // again before use.
            strTmp = rs.getString("DELETE_RULE");
            if(strTmp.compareToIgnoreCase("NO_ACTION") == 0)
                snRule = (short)java.sql.DatabaseMetaData.importedKeyNoAction;
            else if(strTmp.compareToIgnoreCase("CASCADE") == 0)
                snRule = (short)java.sql.DatabaseMetaData.importedKeyCascade;
            else if(strTmp.compareToIgnoreCase("SET_NULL") == 0)
                snRule = (short)java.sql.DatabaseMetaData.importedKeySetNull;
            else if(strTmp.compareToIgnoreCase("SET_DEFAULT") == 0)
                snRule = (short)java.sql.DatabaseMetaData.importedKeySetDefault;
            else
                snRule = (short)java.sql.DatabaseMetaData.importedKeyRestrict;
    
            aFields[10] = new FieldValue(mrs.getColMetaData(11), java.sql.Types.SMALLINT,  Short.toString(snRule), false);
    
            // FK_NAME and PK_NAME are null, and DEFERRABILITY is importedKeyInitiallyImmediate for
            // every row.
            aFields[11] = new FieldValue(mrs.getColMetaData(12), java.sql.Types.VARCHAR, null, true);
            aFields[12] = new FieldValue(mrs.getColMetaData(13), java.sql.Types.VARCHAR, null, true);
            aFields[13] = new FieldValue(mrs.getColMetaData(14),java.sql.Types.SMALLINT, Integer.toString(java.sql.DatabaseMetaData.importedKeyInitiallyImmediate), false);
            mrs.buildTableAddRow(aFields);
        }
        mrs.buildTableEnd();
    
        return mrs;
    }

    public java.sql.ResultSet getCrossReference( String primaryCatalog, 
                                                String primarySchema,
                                                String primaryTable, 
                                                String foreignCatalog, 
                                                String foreignSchema,
                                                String foreignTable) 
        throws SQLException 
    {

        // Only the two table names filter the rows. Example: primary DEPT and foreign EMP select
        // the references that EMP holds to DEPT.
        String strQuery =
            "SELECT PKTABLE_NAME, PKCOLUMN_NAME, FKTABLE_NAME, FKCOLUMN_NAME, UPDATE_RULE, DELETE_RULE";
        strQuery += " FROM TDBS.KEYREFS WHERE PKTABLE_NAME='";
        strQuery += escapeLiteral(primaryTable);
        strQuery += "' AND FKTABLE_NAME='";
        strQuery += escapeLiteral(foreignTable);
        strQuery += "'";

        java.sql.Statement stmt = conn.createStatement();
        java.sql.ResultSet rs =  stmt.executeQuery(strQuery);

        return createRefkeySet(rs);
    }


    public java.sql.ResultSet getExportedKeys( String catalog, 
                                                String schema,
                                                String table) 
        throws SQLException
    {
        // Exported keys are rows where the given table is the referenced, primary-key side.
        String strQuery = "SELECT PKTABLE_NAME, PKCOLUMN_NAME, FKTABLE_NAME, FKCOLUMN_NAME, UPDATE_RULE, DELETE_RULE";
        strQuery += " FROM TDBS.KEYREFS WHERE PKTABLE_NAME='";
        strQuery += escapeLiteral(table);
        strQuery += "'";

        java.sql.Statement stmt = conn.createStatement();
        java.sql.ResultSet rs =  stmt.executeQuery(strQuery);

        return createRefkeySet(rs);
    }

    public java.sql.ResultSet getImportedKeys( String catalog, 
                                                String schema,
                                                String table) 
        throws SQLException 
    {
        // Imported keys are rows where the given table holds the foreign key.
        String strQuery = "SELECT PKTABLE_NAME, PKCOLUMN_NAME, FKTABLE_NAME, FKCOLUMN_NAME, UPDATE_RULE, DELETE_RULE";
        strQuery += " FROM TDBS.KEYREFS WHERE FKTABLE_NAME='";
        strQuery += escapeLiteral(table);
        strQuery += "'";

        java.sql.Statement stmt = conn.createStatement();
        java.sql.ResultSet rs =  stmt.executeQuery(strQuery);

        return createRefkeySet(rs);
    }
    
    public java.sql.ResultSet getPrimaryKeys( String catalog, 
                                                String schema,
                                                String table) 
        throws SQLException
    {
        // Key columns are found by the PRIMARYKEY=1 flag in the column catalog, with no ORDER BY,
        // so rows come in the order the server returns them.
        String strQuery = "SELECT COLNAME FROM TDBS.COLUMNS WHERE TABLENAME='";
        strQuery += escapeLiteral(table);
        strQuery += "' AND PRIMARYKEY=1";

        java.sql.Statement stmt = conn.createStatement();
        java.sql.ResultSet rs =  stmt.executeQuery(strQuery);

        MemoryResultSet mrs = new MemoryResultSet();

        mrs.defineColumn("TDBS.PRIMARYKEYS", 1, "TABLE_CAT", java.sql.Types.VARCHAR, true);
        mrs.defineColumn("TDBS.PRIMARYKEYS", 2, "TABLE_SCHEM", java.sql.Types.VARCHAR, true);
        mrs.defineColumn("TDBS.PRIMARYKEYS", 3, "TABLE_NAME", java.sql.Types.VARCHAR, false);
        mrs.defineColumn("TDBS.PRIMARYKEYS", 4, "COLUMN_NAME", java.sql.Types.VARCHAR, false);
        mrs.defineColumn("TDBS.PRIMARYKEYS", 5, "KEY_SEQ", java.sql.Types.SMALLINT, false);
        mrs.defineColumn("TDBS.PRIMARYKEYS", 6, "PK_NAME", java.sql.Types.VARCHAR, true);
    
        mrs.buildTableStart();

        while(rs.next())
        {
            FieldValue[] aFields = new FieldValue[6];

            aFields[0] = new FieldValue(mrs.getColMetaData(1), java.sql.Types.VARCHAR, "", true);
            aFields[1] = new FieldValue(mrs.getColMetaData(2), java.sql.Types.VARCHAR, "", true);
            // TABLE_NAME echoes the argument exactly as passed, not a value read from the catalog.
            aFields[2] = new FieldValue(mrs.getColMetaData(3), java.sql.Types.VARCHAR, table, true);
            aFields[3] = new FieldValue(mrs.getColMetaData(4), java.sql.Types.VARCHAR, rs.getString("COLNAME"), true);
            // KEY_SEQ is 1 for every key column, and PK_NAME is null.
            aFields[4] = new FieldValue(mrs.getColMetaData(5), java.sql.Types.SMALLINT, "1", true);
            aFields[5] = new FieldValue(mrs.getColMetaData(6), java.sql.Types.VARCHAR, null, true);

            mrs.buildTableAddRow(aFields);
        }
        mrs.buildTableEnd();

        return mrs;
    }

    public java.sql.ResultSet getTables( String catalog, 
                                            String schemaPattern,
                                            String tableNamePattern, 
                                            String[] types) 
        throws SQLException 
    {
        // Unlike getColumns, only null or empty means no filter; a blank pattern is still applied
        // as a LIKE. The types array is not consulted.
        String strSQLGetTables = "SELECT NAME FROM TDBS.TABLES";
        if(tableNamePattern != null && tableNamePattern.length() > 0)
            strSQLGetTables += " WHERE NAME LIKE '" + escapeLiteral(tableNamePattern) + "'";

        java.sql.Statement stmt = conn.createStatement();
        java.sql.ResultSet rs =  stmt.executeQuery(strSQLGetTables);

        MemoryResultSet mrs = new MemoryResultSet();

        mrs.defineColumn("TDBS.TABLES", 1, "TABLE_CAT", java.sql.Types.VARCHAR, true);
        mrs.defineColumn("TDBS.TABLES", 2, "TABLE_SCHEM", java.sql.Types.VARCHAR, true);
        mrs.defineColumn("TDBS.TABLES", 3, "TABLE_NAME", java.sql.Types.VARCHAR, false);
        mrs.defineColumn("TDBS.TABLES", 4, "TABLE_TYPE", java.sql.Types.VARCHAR, false);
        mrs.defineColumn("TDBS.TABLES", 5, "REMARKS", java.sql.Types.VARCHAR, false);
        mrs.defineColumn("TDBS.TABLES", 6, "TYPE_CAT", java.sql.Types.VARCHAR, true);
        mrs.defineColumn("TDBS.TABLES", 7, "TYPE_SCHEM", java.sql.Types.VARCHAR, true);
        mrs.defineColumn("TDBS.TABLES", 8, "TYPE_NAME", java.sql.Types.VARCHAR, true);
        mrs.defineColumn("TDBS.TABLES", 9, "SELF_REFERENCING_COL_NAME", java.sql.Types.VARCHAR, true);
        mrs.defineColumn("TDBS.TABLES", 10, "REF_GENERATION", java.sql.Types.VARCHAR, true);
    
        mrs.buildTableStart();

        while(rs.next())
        {
            FieldValue[] aFields = new FieldValue[10];

            aFields[0] = new FieldValue(mrs.getColMetaData(1), java.sql.Types.VARCHAR, "", true);
            aFields[1] = new FieldValue(mrs.getColMetaData(2), java.sql.Types.VARCHAR, "", true);
            // Only TABLE_NAME comes from the catalog; every row's TABLE_TYPE is TABLE and its
            // REMARKS is the empty string.
            aFields[2] = new FieldValue(mrs.getColMetaData(3), java.sql.Types.VARCHAR, rs.getString("NAME"), false);
            aFields[3] = new FieldValue(mrs.getColMetaData(4), java.sql.Types.VARCHAR, "TABLE", false);
            aFields[4] = new FieldValue(mrs.getColMetaData(5), java.sql.Types.VARCHAR, "", false);
            aFields[5] = new FieldValue(mrs.getColMetaData(6), java.sql.Types.VARCHAR, "", true);
            aFields[6] = new FieldValue(mrs.getColMetaData(7), java.sql.Types.VARCHAR, "", true);
            aFields[7] = new FieldValue(mrs.getColMetaData(8), java.sql.Types.VARCHAR, "", true);
            aFields[8] = new FieldValue(mrs.getColMetaData(9), java.sql.Types.VARCHAR, "", true);
            aFields[9] = new FieldValue(mrs.getColMetaData(10), java.sql.Types.VARCHAR, "", true);

            mrs.buildTableAddRow(aFields);
        }
        mrs.buildTableEnd();

        return mrs;
    }

    public java.sql.ResultSet getTableTypes() 
        throws SQLException 
    {
        // One TABLE_TYPE column and one row, whose array has its single entry set to a TABLE
        // value.
        FieldValue[] aFields = new FieldValue[1];
        MemoryResultSet mrs = new MemoryResultSet();
    
        mrs.defineColumn("TDBS.TABLETYPES", 1, "TABLE_TYPE", java.sql.Types.VARCHAR, true);
    
        mrs.buildTableStart();
        mrs.buildTableAddRow(aFields);

        aFields[0] = new FieldValue(mrs.getColMetaData(1), java.sql.Types.VARCHAR, "TABLE", false);

        mrs.buildTableEnd();

        return mrs;
    }

    /** Get Datatype Info. 
     * The result is built on each call.
     **/
    public java.sql.ResultSet getTypeInfo() 
            throws SQLException 
    {
	        // Seven rows, one per offered type, in the order LONG VARCHAR, LONG VARBINARY,
	        // NUMERIC, INTEGER, VARCHAR, DATE, TIME; each row gets its own new 18-element array.
	        // Boolean columns are written as the strings 0 and 1.
	        MemoryResultSet mrs = new MemoryResultSet();
	    
	        // The 18 columns follow JDBC getTypeInfo order, so aFields[i] again pairs with column
	        // i+1.
	        mrs.defineColumn("TDBS.TYPEINFO", 1, "TYPE_NAME", java.sql.Types.VARCHAR, false);
	        mrs.defineColumn("TDBS.TYPEINFO", 2, "DATA_TYPE", java.sql.Types.INTEGER, false);
	        mrs.defineColumn("TDBS.TYPEINFO", 3, "PRECISION", java.sql.Types.INTEGER, false);
	        mrs.defineColumn("TDBS.TYPEINFO", 4, "LITERAL_PREFIX", java.sql.Types.VARCHAR, true);
	        mrs.defineColumn("TDBS.TYPEINFO", 5, "LITERAL_SUFFIX", java.sql.Types.VARCHAR, true);
	        mrs.defineColumn("TDBS.TYPEINFO", 6, "CREATE_PARAMS", java.sql.Types.VARCHAR, true);
	        mrs.defineColumn("TDBS.TYPEINFO", 7, "NULLABLE", java.sql.Types.SMALLINT, false);
	        mrs.defineColumn("TDBS.TYPEINFO", 8, "CASE_SENSITIVE", java.sql.Types.BOOLEAN, false);
	        mrs.defineColumn("TDBS.TYPEINFO", 9, "SEARCHABLE", java.sql.Types.SMALLINT, false);
	        mrs.defineColumn("TDBS.TYPEINFO", 10, "UNSIGNED_ATTRIBUTE", java.sql.Types.BOOLEAN, false);
	        mrs.defineColumn("TDBS.TYPEINFO", 11, "FIXED_PREC_SCALE", java.sql.Types.BOOLEAN, false);
	        mrs.defineColumn("TDBS.TYPEINFO", 12, "AUTO_INCREMENT", java.sql.Types.BOOLEAN, false);
	        mrs.defineColumn("TDBS.TYPEINFO", 13, "LOCAL_TYPE_NAME", java.sql.Types.VARCHAR, true);
	        mrs.defineColumn("TDBS.TYPEINFO", 14, "MINIMUM_SCALE", java.sql.Types.SMALLINT, false);
	        mrs.defineColumn("TDBS.TYPEINFO", 15, "MAXIMUM_SCALE", java.sql.Types.SMALLINT, false);
	        mrs.defineColumn("TDBS.TYPEINFO", 16, "SQL_DATA_TYPE", java.sql.Types.INTEGER, false);
	        mrs.defineColumn("TDBS.TYPEINFO", 17, "SQL_DATETIME_SUB", java.sql.Types.INTEGER, false);
	        mrs.defineColumn("TDBS.TYPEINFO", 18, "NUM_PREC_RADIX", java.sql.Types.INTEGER, false);
	    
	        mrs.buildTableStart();
	        
	        // begin ---------------------------------------------------------------------------------------------
	        FieldValue[] aFields = new FieldValue[18];
	
	        // LONG VARCHAR: precision Integer.MAX_VALUE, literals wrapped in single quotes, fully
	        // searchable, not case sensitive, radix 10.
	        aFields[0] = new FieldValue(mrs.getColMetaData(1), java.sql.Types.VARCHAR, "LONG VARCHAR", false);
	        aFields[1] = new FieldValue(mrs.getColMetaData(2), java.sql.Types.INTEGER, Integer.toString(java.sql.Types.LONGVARCHAR), false);
	        aFields[2] = new FieldValue(mrs.getColMetaData(3), java.sql.Types.INTEGER, Integer.toString(Integer.MAX_VALUE), false);
	        aFields[3] = new FieldValue(mrs.getColMetaData(4), java.sql.Types.VARCHAR, "'", true);
	        aFields[4] = new FieldValue(mrs.getColMetaData(5), java.sql.Types.VARCHAR, "'", true);
	        aFields[5] = new FieldValue(mrs.getColMetaData(6), java.sql.Types.VARCHAR, null, true);
	        aFields[6] = new FieldValue(mrs.getColMetaData(7), java.sql.Types.SMALLINT, Integer.toString(typeNullable), false);
	        aFields[7] = new FieldValue(mrs.getColMetaData(8), java.sql.Types.BOOLEAN, "0", false);
	        aFields[8] = new FieldValue(mrs.getColMetaData(9), java.sql.Types.SMALLINT, Integer.toString(typeSearchable), false);
	        aFields[9] = new FieldValue(mrs.getColMetaData(10), java.sql.Types.BOOLEAN, "0", false);
	        aFields[10] = new FieldValue(mrs.getColMetaData(11), java.sql.Types.BOOLEAN, "0", false);
	        aFields[11] = new FieldValue(mrs.getColMetaData(12), java.sql.Types.BOOLEAN, "0", false);
	        aFields[12] = new FieldValue(mrs.getColMetaData(13), java.sql.Types.VARCHAR, null, true);
	        aFields[13] = new FieldValue(mrs.getColMetaData(14), java.sql.Types.SMALLINT, "0", false);
	        aFields[14] = new FieldValue(mrs.getColMetaData(15), java.sql.Types.SMALLINT, Integer.toString(Integer.MAX_VALUE), false);
	        aFields[15] = new FieldValue(mrs.getColMetaData(16), java.sql.Types.INTEGER, "0", false);
	        aFields[16] = new FieldValue(mrs.getColMetaData(17), java.sql.Types.INTEGER, "0", false);
	        aFields[17] = new FieldValue(mrs.getColMetaData(18), java.sql.Types.INTEGER, "10", false);
	        mrs.buildTableAddRow(aFields);
	        
	        // begin ---------------------------------------------------------------------------------------------
	        aFields = new FieldValue[18];
	
	        // LONG VARBINARY: no literal prefix or suffix, case sensitive, not usable in WHERE
	        // predicates (typePredNone), radix 2.
	        aFields[0] = new FieldValue(mrs.getColMetaData(1), java.sql.Types.VARCHAR, "LONG VARBINARY", false);
	        aFields[1] = new FieldValue(mrs.getColMetaData(2), java.sql.Types.INTEGER, Integer.toString(java.sql.Types.LONGVARBINARY), false);
	        aFields[2] = new FieldValue(mrs.getColMetaData(3), java.sql.Types.INTEGER, Integer.toString(Integer.MAX_VALUE), false);
	        aFields[3] = new FieldValue(mrs.getColMetaData(4), java.sql.Types.VARCHAR, null, true);
	        aFields[4] = new FieldValue(mrs.getColMetaData(5), java.sql.Types.VARCHAR, null, true);
	        aFields[5] = new FieldValue(mrs.getColMetaData(6), java.sql.Types.VARCHAR, null, true);
	        aFields[6] = new FieldValue(mrs.getColMetaData(7), java.sql.Types.SMALLINT, Integer.toString(typeNullable), false);
	        aFields[7] = new FieldValue(mrs.getColMetaData(8), java.sql.Types.BOOLEAN, "1", false);
	        aFields[8] = new FieldValue(mrs.getColMetaData(9), java.sql.Types.SMALLINT, Integer.toString(typePredNone), false);
	        aFields[9] = new FieldValue(mrs.getColMetaData(10), java.sql.Types.BOOLEAN, "0", false);
	        aFields[10] = new FieldValue(mrs.getColMetaData(11), java.sql.Types.BOOLEAN, "0", false);
	        aFields[11] = new FieldValue(mrs.getColMetaData(12), java.sql.Types.BOOLEAN, "0", false);
	        aFields[12] = new FieldValue(mrs.getColMetaData(13), java.sql.Types.VARCHAR, null, true);
	        aFields[13] = new FieldValue(mrs.getColMetaData(14), java.sql.Types.SMALLINT, "0", false);
	        aFields[14] = new FieldValue(mrs.getColMetaData(15), java.sql.Types.SMALLINT, Integer.toString(Integer.MAX_VALUE), false);
	        aFields[15] = new FieldValue(mrs.getColMetaData(16), java.sql.Types.INTEGER, "0", false);
	        aFields[16] = new FieldValue(mrs.getColMetaData(17), java.sql.Types.INTEGER, "0", false);
	        aFields[17] = new FieldValue(mrs.getColMetaData(18), java.sql.Types.INTEGER, "2", false);
	        mrs.buildTableAddRow(aFields);
	    
	        // begin ---------------------------------------------------------------------------------------------
	        aFields = new FieldValue[18];
	
	        // NUMERIC: precision and maximum scale 8, basic predicates only, and fixed precision
	        // and scale marked true.
	        aFields[0] = new FieldValue(mrs.getColMetaData(1), java.sql.Types.VARCHAR, "NUMERIC", false);
	        aFields[1] = new FieldValue(mrs.getColMetaData(2), java.sql.Types.INTEGER, Integer.toString(java.sql.Types.NUMERIC), false);
	        aFields[2] = new FieldValue(mrs.getColMetaData(3), java.sql.Types.INTEGER, "8", false);
	        aFields[3] = new FieldValue(mrs.getColMetaData(4), java.sql.Types.VARCHAR, null, true);
	        aFields[4] = new FieldValue(mrs.getColMetaData(5), java.sql.Types.VARCHAR, null, true);
	        aFields[5] = new FieldValue(mrs.getColMetaData(6), java.sql.Types.VARCHAR, null, true);
	        aFields[6] = new FieldValue(mrs.getColMetaData(7), java.sql.Types.SMALLINT, Integer.toString(typeNullable), false);
	        aFields[7] = new FieldValue(mrs.getColMetaData(8), java.sql.Types.BOOLEAN, "0", false);
	        aFields[8] = new FieldValue(mrs.getColMetaData(9), java.sql.Types.SMALLINT, Integer.toString(typePredBasic), false);
	        aFields[9] = new FieldValue(mrs.getColMetaData(10), java.sql.Types.BOOLEAN, "0", false);
	        aFields[10] = new FieldValue(mrs.getColMetaData(11), java.sql.Types.BOOLEAN, "1", false);
	        aFields[11] = new FieldValue(mrs.getColMetaData(12), java.sql.Types.BOOLEAN, "0", false);
	        aFields[12] = new FieldValue(mrs.getColMetaData(13), java.sql.Types.VARCHAR, null, true);
	        aFields[13] = new FieldValue(mrs.getColMetaData(14), java.sql.Types.SMALLINT, "0", false);
	        aFields[14] = new FieldValue(mrs.getColMetaData(15), java.sql.Types.SMALLINT, "8", false);
	        aFields[15] = new FieldValue(mrs.getColMetaData(16), java.sql.Types.INTEGER, "0", false);
	        aFields[16] = new FieldValue(mrs.getColMetaData(17), java.sql.Types.INTEGER, "0", false);
	        aFields[17] = new FieldValue(mrs.getColMetaData(18), java.sql.Types.INTEGER, "10", false);
	        mrs.buildTableAddRow(aFields);
	    
	        // begin ---------------------------------------------------------------------------------------------
	        aFields = new FieldValue[18];
	
	        // INTEGER: precision and maximum scale 4, basic predicates only, fixed precision and
	        // scale.
	        aFields[0] = new FieldValue(mrs.getColMetaData(1), java.sql.Types.VARCHAR, "INTEGER", false);
	        aFields[1] = new FieldValue(mrs.getColMetaData(2), java.sql.Types.INTEGER, Integer.toString(java.sql.Types.INTEGER), false);
	        aFields[2] = new FieldValue(mrs.getColMetaData(3), java.sql.Types.INTEGER, "4", false);
	        aFields[3] = new FieldValue(mrs.getColMetaData(4), java.sql.Types.VARCHAR, null, true);
	        aFields[4] = new FieldValue(mrs.getColMetaData(5), java.sql.Types.VARCHAR, null, true);
	        aFields[5] = new FieldValue(mrs.getColMetaData(6), java.sql.Types.VARCHAR, null, true);
	        aFields[6] = new FieldValue(mrs.getColMetaData(7), java.sql.Types.SMALLINT, Integer.toString(typeNullable), false);
	        aFields[7] = new FieldValue(mrs.getColMetaData(8), java.sql.Types.BOOLEAN, "0", false);
	        aFields[8] = new FieldValue(mrs.getColMetaData(9), java.sql.Types.SMALLINT, Integer.toString(typePredBasic), false);
	        aFields[9] = new FieldValue(mrs.getColMetaData(10), java.sql.Types.BOOLEAN, "0", false);
	        aFields[10] = new FieldValue(mrs.getColMetaData(11), java.sql.Types.BOOLEAN, "1", false);
	        aFields[11] = new FieldValue(mrs.getColMetaData(12), java.sql.Types.BOOLEAN, "0", false);
	        aFields[12] = new FieldValue(mrs.getColMetaData(13), java.sql.Types.VARCHAR, null, true);
	        aFields[13] = new FieldValue(mrs.getColMetaData(14), java.sql.Types.SMALLINT, "0", false);
	        aFields[14] = new FieldValue(mrs.getColMetaData(15), java.sql.Types.SMALLINT, "4", false);
	        aFields[15] = new FieldValue(mrs.getColMetaData(16), java.sql.Types.INTEGER, "0", false);
	        aFields[16] = new FieldValue(mrs.getColMetaData(17), java.sql.Types.INTEGER, "0", false);
	        aFields[17] = new FieldValue(mrs.getColMetaData(18), java.sql.Types.INTEGER, "10", false);
	        mrs.buildTableAddRow(aFields);
	        
	        // begin ---------------------------------------------------------------------------------------------
	        aFields = new FieldValue[18];
	
	        // VARCHAR: precision and maximum scale 255, single-quote literals, fully searchable.
	        aFields[0] = new FieldValue(mrs.getColMetaData(1), java.sql.Types.VARCHAR, "VARCHAR", false);
	        aFields[1] = new FieldValue(mrs.getColMetaData(2), java.sql.Types.INTEGER, Integer.toString(java.sql.Types.VARCHAR), false);
	        aFields[2] = new FieldValue(mrs.getColMetaData(3), java.sql.Types.INTEGER, "255", false);
	        aFields[3] = new FieldValue(mrs.getColMetaData(4), java.sql.Types.VARCHAR, "'", false);
	        aFields[4] = new FieldValue(mrs.getColMetaData(5), java.sql.Types.VARCHAR, "'", false);
	        aFields[5] = new FieldValue(mrs.getColMetaData(6), java.sql.Types.VARCHAR, null, true);
	        aFields[6] = new FieldValue(mrs.getColMetaData(7), java.sql.Types.SMALLINT, Integer.toString(typeNullable), false);
	        aFields[7] = new FieldValue(mrs.getColMetaData(8), java.sql.Types.BOOLEAN, "0", false);
	        aFields[8] = new FieldValue(mrs.getColMetaData(9), java.sql.Types.SMALLINT, Integer.toString(typeSearchable), false);
	        aFields[9] = new FieldValue(mrs.getColMetaData(10), java.sql.Types.BOOLEAN, "0", false);
	        aFields[10] = new FieldValue(mrs.getColMetaData(11), java.sql.Types.BOOLEAN, "0", false);
	        aFields[11] = new FieldValue(mrs.getColMetaData(12), java.sql.Types.BOOLEAN, "0", false);
	        aFields[12] = new FieldValue(mrs.getColMetaData(13), java.sql.Types.VARCHAR, null, true);
	        aFields[13] = new FieldValue(mrs.getColMetaData(14), java.sql.Types.SMALLINT, "0", false);
	        aFields[14] = new FieldValue(mrs.getColMetaData(15), java.sql.Types.SMALLINT, "255", false);
	        aFields[15] = new FieldValue(mrs.getColMetaData(16), java.sql.Types.INTEGER, "0", false);
	        aFields[16] = new FieldValue(mrs.getColMetaData(17), java.sql.Types.INTEGER, "0", false);
	        aFields[17] = new FieldValue(mrs.getColMetaData(18), java.sql.Types.INTEGER, "10", false);
	        mrs.buildTableAddRow(aFields);
	    
	        // begin ----------------------------------------------------------------------------------------------
	        aFields = new FieldValue[18];
	
	        // DATE: a literal is written as DATE(' then the text then '); precision 12, basic
	        // predicates only.
	        aFields[0] = new FieldValue(mrs.getColMetaData(1), java.sql.Types.VARCHAR, "DATE", false);
	        aFields[1] = new FieldValue(mrs.getColMetaData(2), java.sql.Types.INTEGER, Integer.toString(java.sql.Types.DATE), false);
	        aFields[2] = new FieldValue(mrs.getColMetaData(3), java.sql.Types.INTEGER, "12", false);
	        aFields[3] = new FieldValue(mrs.getColMetaData(4), java.sql.Types.VARCHAR, "DATE('", false);
	        aFields[4] = new FieldValue(mrs.getColMetaData(5), java.sql.Types.VARCHAR, "')", false);
	        aFields[5] = new FieldValue(mrs.getColMetaData(6), java.sql.Types.VARCHAR, null, true);
	        aFields[6] = new FieldValue(mrs.getColMetaData(7), java.sql.Types.SMALLINT, Integer.toString(typeNullable), false);
	        aFields[7] = new FieldValue(mrs.getColMetaData(8), java.sql.Types.BOOLEAN, "0", false);
	        aFields[8] = new FieldValue(mrs.getColMetaData(9), java.sql.Types.SMALLINT, Integer.toString(typePredBasic), false);
	        aFields[9] = new FieldValue(mrs.getColMetaData(10), java.sql.Types.BOOLEAN, "0", false);
	        aFields[10] = new FieldValue(mrs.getColMetaData(11), java.sql.Types.BOOLEAN, "1", false);
	        aFields[11] = new FieldValue(mrs.getColMetaData(12), java.sql.Types.BOOLEAN, "0", false);
	        aFields[12] = new FieldValue(mrs.getColMetaData(13), java.sql.Types.VARCHAR, null, true);
	        aFields[13] = new FieldValue(mrs.getColMetaData(14), java.sql.Types.SMALLINT, "0", false);
	        aFields[14] = new FieldValue(mrs.getColMetaData(15), java.sql.Types.SMALLINT, "12", false);
	        aFields[15] = new FieldValue(mrs.getColMetaData(16), java.sql.Types.INTEGER, "0", false);
	        aFields[16] = new FieldValue(mrs.getColMetaData(17), java.sql.Types.INTEGER, "0", false);
	        aFields[17] = new FieldValue(mrs.getColMetaData(18), java.sql.Types.INTEGER, "10", false);
	        mrs.buildTableAddRow(aFields);
	    
	        // begin ----------------------------------------------------------------------------------------------
	        aFields = new FieldValue[18];
	
	        // TIME: precision 8 and no literal wrapping, so callers get no prefix or suffix to
	        // add.
	        aFields[0] = new FieldValue(mrs.getColMetaData(1), java.sql.Types.VARCHAR, "TIME", false);
	        aFields[1] = new FieldValue(mrs.getColMetaData(2), java.sql.Types.INTEGER, Integer.toString(java.sql.Types.TIME), false);
	        aFields[2] = new FieldValue(mrs.getColMetaData(3), java.sql.Types.INTEGER, "8", false);
	        aFields[3] = new FieldValue(mrs.getColMetaData(4), java.sql.Types.VARCHAR, null, true);
	        aFields[4] = new FieldValue(mrs.getColMetaData(5), java.sql.Types.VARCHAR, null, true);
	        aFields[5] = new FieldValue(mrs.getColMetaData(6), java.sql.Types.VARCHAR, null, true);
	        aFields[6] = new FieldValue(mrs.getColMetaData(7), java.sql.Types.SMALLINT, Integer.toString(typeNullable), false);
	        aFields[7] = new FieldValue(mrs.getColMetaData(8), java.sql.Types.BOOLEAN, "0", false);
	        aFields[8] = new FieldValue(mrs.getColMetaData(9), java.sql.Types.SMALLINT, Integer.toString(typePredBasic), false);
	        aFields[9] = new FieldValue(mrs.getColMetaData(10), java.sql.Types.BOOLEAN, "0", false);
	        aFields[10] = new FieldValue(mrs.getColMetaData(11), java.sql.Types.BOOLEAN, "1", false);
	        aFields[11] = new FieldValue(mrs.getColMetaData(12), java.sql.Types.BOOLEAN, "0", false);
	        aFields[12] = new FieldValue(mrs.getColMetaData(13), java.sql.Types.VARCHAR, null, true);
	        aFields[13] = new FieldValue(mrs.getColMetaData(14), java.sql.Types.SMALLINT, "0", false);
	        aFields[14] = new FieldValue(mrs.getColMetaData(15), java.sql.Types.SMALLINT, "8", false);
	        aFields[15] = new FieldValue(mrs.getColMetaData(16), java.sql.Types.INTEGER, "0", false);
	        aFields[16] = new FieldValue(mrs.getColMetaData(17), java.sql.Types.INTEGER, "0", false);
	        aFields[17] = new FieldValue(mrs.getColMetaData(18), java.sql.Types.INTEGER, "10", false);
	        mrs.buildTableAddRow(aFields);
	        
	        // Closes the table after the seventh row; the result is rebuilt from scratch on the
	        // next call.
	        mrs.buildTableEnd();
	        // ------------------------------------------------------------------------------------------------
			
        return mrs;
    }

    public java.sql.ResultSet getSchemas() throws SQLException 
    {
        MemoryResultSet mrs = new MemoryResultSet();
    
        // One TABLE_SCHEM column with exactly two rows: TDBS and the connection's user name.
        mrs.defineColumn("TDBS.CATALOGS", 1, "TABLE_SCHEM", java.sql.Types.VARCHAR, true);
    
        mrs.buildTableStart();
    
        FieldValue[] aFields = new FieldValue[1];

        // Rows are ordered by case-insensitive comparison. A user name that sorts after TDBS, such
        // as USER1, gives TDBS then USER1; one that sorts before, such as ADMIN, gives ADMIN then
        // TDBS. A user called TDBS in any case compares equal, takes the else branch, and the same
        // name appears twice.
        if(conn._userName.compareToIgnoreCase("TDBS") > 0)
        {
            aFields[0] = new FieldValue(mrs.getColMetaData(1), java.sql.Types.VARCHAR, "TDBS", true);
            mrs.buildTableAddRow(aFields);
    
            aFields[0] = new FieldValue(mrs.getColMetaData(1), java.sql.Types.VARCHAR, conn._userName, true);
            mrs.buildTableAddRow(aFields);
        }
        else
        {
            aFields[0] = new FieldValue(mrs.getColMetaData(1), java.sql.Types.VARCHAR, conn._userName, true);
            mrs.buildTableAddRow(aFields);
    
            aFields[0] = new FieldValue(mrs.getColMetaData(1), java.sql.Types.VARCHAR, "TDBS", true);
            mrs.buildTableAddRow(aFields);
        }
    
        mrs.buildTableEnd();
    
        return mrs;
    }

    public java.sql.ResultSet getSuperTypes( String catalog, 
                                                String schemaPattern,
                                                String typeNamePattern) 
        throws SQLException 
    {
        // Returns the six-column JDBC supertype layout with no rows; the patterns are not used.
        MemoryResultSet mrs = new MemoryResultSet();
    
        mrs.defineColumn("TDBS.UDTS", 1, "TYPE_CAT", java.sql.Types.VARCHAR, true);    
        mrs.defineColumn("TDBS.UDTS", 2, "TYPE_SCHEM", java.sql.Types.VARCHAR, true);    
        mrs.defineColumn("TDBS.UDTS", 3, "TYPE_NAME", java.sql.Types.VARCHAR, false);    
        mrs.defineColumn("TDBS.UDTS", 4, "SUPERTYPE_CAT", java.sql.Types.VARCHAR, true);    
        mrs.defineColumn("TDBS.UDTS", 5, "SUPERTYPE_SCHEM", java.sql.Types.VARCHAR, true);    
        mrs.defineColumn("TDBS.UDTS", 6, "SUPERTYPE_NAME", java.sql.Types.VARCHAR, false);
    
        mrs.buildTableStart();    
        mrs.buildTableEnd();

        return mrs;
    }

    public java.sql.ResultSet getSuperTables( String catalog, 
                                                String schemaPattern,
                                                String tableNamePattern) 
        throws SQLException 
    {
        // Returns the four-column JDBC supertable layout with no rows; the patterns are not used.
        MemoryResultSet mrs = new MemoryResultSet();
    
        mrs.defineColumn("TDBS.TABLE-HIERARCHY", 1, "TABLE_CAT", java.sql.Types.VARCHAR, true);    
        mrs.defineColumn("TDBS.TABLE-HIERARCHY", 2, "TABLE_SCHEM", java.sql.Types.VARCHAR, true);    
        mrs.defineColumn("TDBS.TABLE-HIERARCHY", 3, "TABLE_NAME", java.sql.Types.VARCHAR, false);    
        mrs.defineColumn("TDBS.TABLE-HIERARCHY", 4, "SUPERTYPE_NAME", java.sql.Types.VARCHAR, false);
    
        mrs.buildTableStart();    
        mrs.buildTableEnd();

        return mrs;
    }
    
    /** Extract major version number from database product version string(s). 
     *  If there's no valid major number 3 will be assumed. */
    public int getDatabaseMajorVersion() throws SQLException
    {
        // Keeps the text before the first dot, dropping a leading v. Example: v4.2-1 gives 4, and
        // 5.0-3 gives 5.
        String strVer = this.getDatabaseProductVersion();
        
        int nIdx = strVer.indexOf('.');
        // A version string without any dot is rejected with an SQLException.
        if(nIdx < 0) 
            throw new SQLException("Unexpected TRIP version format: " + strVer);
        
        if(strVer.startsWith("v"))
            strVer = strVer.substring(1, nIdx);
        else
            strVer = strVer.substring(0, nIdx);
        // A prefix that is not a number, such as X from vX.1-0, is swallowed and 3 is returned.
        int nVer = 3;
        try { nVer = Integer.parseInt(strVer); }
        catch(NumberFormatException e)
        {
        }
        return nVer;
    }

    /** Extract minor version number from database product version string(s). 
     *  If there's no valid minor number 0 will be assumed. */
    public int getDatabaseMinorVersion() throws SQLException
    {
        // The minor number is the text between the first dot and the next dash. Example: v4.2-1
        // gives 2, and 4.10-0 gives 10.
        String strVer = this.getDatabaseProductVersion();
        
        int nIdx1 = strVer.indexOf('.');
        if(nIdx1 < 0) 
            throw new SQLException("Unexpected TRIP version format: " + strVer);
        // The dash search starts at the dot, so a dash before it does not count. A missing dash
        // throws here even when the major number parses, so getMaxTablesInSelect throws as well.
        int nIdx2 = strVer.indexOf('-',  nIdx1);
        if(nIdx2 < 0) 
            throw new SQLException("Unexpected TRIP version format: " + strVer);
        
        strVer = strVer.substring(nIdx1 + 1, nIdx2);
        // Text between the dot and the dash that is not a number gives 0; for example 4.-1 leaves
        // an empty string, whose parse fails.
        int nVer = 0;
        try { nVer = Integer.parseInt(strVer); }
        catch(NumberFormatException e)
        {
        }

        return nVer;
    }
    
    public int getSQLStateType() throws SQLException
    {
        // sqlStateSQL99 is the constant from the JDBC interface telling callers that SQLState
        // codes follow the SQL:1999 scheme.
        return sqlStateSQL99;
    }
    
	@Override
	public ResultSet getPseudoColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern)
			throws SQLException 
	{
        // This call always throws SQLFeatureNotSupportedException, although getBestRowIdentifier
        // does report the pseudo column R.
        throw new SQLFeatureNotSupportedException();
	}

	@Override
	public boolean generatedKeyAlwaysReturned() throws SQLException 
	{
		// False tells callers that generated keys are not guaranteed to come back after an insert.
		return false;
	}
	
	
}
