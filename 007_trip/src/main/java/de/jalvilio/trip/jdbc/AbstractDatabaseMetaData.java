/*
 * Supplies the fixed answers of a JDBC DatabaseMetaData for TRIPsql. Product and driver names,
 * version numbers, feature flags, identifier rules and size limits are returned as constants, so
 * none of these calls depends on connection state. Catalogue queries that the driver does not
 * offer throw SQLFeatureNotSupportedException through one shared helper. getSchemas with a pattern
 * is reduced to the no-argument getSchemas, which is not implemented here.
 */
package de.jalvilio.trip.jdbc;

import java.sql.RowIdLifetime;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;

/**
 * TRIPsql JDBC DatabaseMetaData methods that DatabaseMetaData leaves out: the
 * constant properties of TRIPsql, and the unsupported catalogue queries.
 */
public abstract class AbstractDatabaseMetaData extends AbstractWrapper implements java.sql.DatabaseMetaData
{
    /**
     * Declared to return a ResultSet so each catalogue query can be written as return
     * unsupported(); it never returns normally. SQLFeatureNotSupportedException is the JDBC
     * subclass of SQLException that marks an optional feature as absent rather than as a failure.
     */
    private static java.sql.ResultSet unsupported() throws SQLException
    {
        throw new SQLFeatureNotSupportedException();
    }

    // names and versions
    public String getDatabaseProductName() throws SQLException { return "TRIP"; }
    public String getDriverName() throws SQLException { return "TRIPsql JDBC driver"; }
    /**
     * Built from the same two constants as the next two methods, so the string and the numbers
     * cannot disagree; for example, a major version of 2 and a minor version of 5 give "2.5".
     */
    public String getDriverVersion() throws SQLException { return Driver.MAJORVERSION + "." + Driver.MINORVERSION; }
    public int getDriverMajorVersion() { return Driver.MAJORVERSION; }
    public int getDriverMinorVersion() { return Driver.MINORVERSION; }
    /**
     * Tells callers which JDBC specification level, 4.3, the driver claims to follow.
     */
    public int getJDBCMajorVersion() throws SQLException { return 4; }
    public int getJDBCMinorVersion() throws SQLException { return 3; }
    /**
     * Empty separator and catalog term match the later answers that catalogs are supported
     * nowhere.
     */
    public String getCatalogSeparator() throws SQLException { return ""; }
    public String getCatalogTerm() throws SQLException { return ""; }
    public String getSchemaTerm() throws SQLException { return "schema"; }
    public String getProcedureTerm() throws SQLException { return "procedure"; }
    public String getExtraNameCharacters() throws SQLException { return ""; }
    /**
     * In DatabaseMetaData a single space means identifier quoting is not supported, so tools
     * should not wrap names in quote characters when building SQL.
     */
    public String getIdentifierQuoteString() throws SQLException { return " "; }
    /**
     * A backslash escapes the wildcards _ and % inside pattern arguments, such as the
     * schemaPattern of getSchemas below.
     */
    public String getSearchStringEscape() throws SQLException { return "\\"; }
    /**
     * An empty string reports that no extra keywords are listed; the four function lists below use
     * the same convention.
     */
    public String getSQLKeywords() throws SQLException { return ""; }
    public String getNumericFunctions() throws SQLException { return ""; }
    public String getStringFunctions() throws SQLException { return ""; }
    public String getSystemFunctions() throws SQLException { return ""; }
    public String getTimeDateFunctions() throws SQLException { return ""; }
    /**
     * Agrees with ResultSet.getRowId, which throws SQLFeatureNotSupportedException.
     */
    public RowIdLifetime getRowIdLifetime() throws SQLException { return RowIdLifetime.ROWID_UNSUPPORTED; }

    // transactions and result sets
    public boolean supportsTransactions() throws SQLException { return true; }
    /**
     * READ_COMMITTED is both the default and, by the next line, the only isolation level that is
     * reported as supported; any other level gives false.
     */
    public int getDefaultTransactionIsolation() throws SQLException { return java.sql.Connection.TRANSACTION_READ_COMMITTED; }
    public boolean supportsTransactionIsolationLevel(int level) throws SQLException { return level == java.sql.Connection.TRANSACTION_READ_COMMITTED; }
    public boolean supportsMultipleTransactions() throws SQLException { return true; }
    /**
     * Transactions are reported to hold data manipulation only, and the next three answers agree:
     * no mix of DDL and DML, and no commit or silent skip caused by DDL.
     */
    public boolean supportsDataManipulationTransactionsOnly() throws SQLException { return true; }
    public boolean supportsDataDefinitionAndDataManipulationTransactions() throws SQLException { return false; }
    public boolean dataDefinitionCausesTransactionCommit() throws SQLException { return false; }
    public boolean dataDefinitionIgnoredInTransactions() throws SQLException { return false; }
    /**
     * Cursors are reported to close on commit and rollback while statements stay open, so callers
     * must run the query again after a commit to keep reading.
     */
    public boolean supportsOpenCursorsAcrossCommit() throws SQLException { return false; }
    public boolean supportsOpenCursorsAcrossRollback() throws SQLException { return false; }
    public boolean supportsOpenStatementsAcrossCommit() throws SQLException { return true; }
    public boolean supportsOpenStatementsAcrossRollback() throws SQLException { return true; }
    public boolean supportsSavepoints() throws SQLException { return false; }
    public boolean autoCommitFailureClosesAllResultSets() throws SQLException { return false; }
    /**
     * ResultSet here is this package's class, which inherits the java.sql.ResultSet constants;
     * this value matches ResultSet.getHoldability, and the next line accepts only this
     * holdability.
     */
    public int getResultSetHoldability() throws SQLException { return ResultSet.CLOSE_CURSORS_AT_COMMIT; }
    public boolean supportsResultSetHoldability(int holdability) throws SQLException { return holdability == ResultSet.CLOSE_CURSORS_AT_COMMIT; }
    /**
     * Each statement is reported to yield at most one open result, with no generated keys,
     * statement pooling or named parameters.
     */
    public boolean supportsMultipleOpenResults() throws SQLException { return false; }
    public boolean supportsMultipleResultSets() throws SQLException { return false; }
    public boolean supportsGetGeneratedKeys() throws SQLException { return false; }
    public boolean supportsStatementPooling() throws SQLException { return false; }
    public boolean supportsNamedParameters() throws SQLException { return false; }
    /**
     * Positioned updates and deletes are off, in line with the result set being CONCUR_READ_ONLY.
     */
    public boolean supportsPositionedDelete() throws SQLException { return false; }
    public boolean supportsPositionedUpdate() throws SQLException { return false; }
    public boolean supportsSelectForUpdate() throws SQLException { return false; }
    /**
     * No stored procedures or functions are reported, so the procedure and function queries below
     * throw.
     */
    public boolean supportsStoredProcedures() throws SQLException { return false; }
    public boolean supportsStoredFunctionsUsingCallSyntax() throws SQLException { return false; }
    public boolean allProceduresAreCallable() throws SQLException { return false; }
    public boolean allTablesAreSelectable() throws SQLException { return true; }
    public boolean locatorsUpdateCopy() throws SQLException { return false; }
    public boolean usesLocalFiles() throws SQLException { return false; }
    public boolean usesLocalFilePerTable() throws SQLException { return false; }

    // identifiers, nulls and SQL grammar
    public boolean supportsMixedCaseIdentifiers() throws SQLException { return false; }
    public boolean supportsMixedCaseQuotedIdentifiers() throws SQLException { return false; }
    public boolean storesUpperCaseIdentifiers() throws SQLException { return true; }
    public boolean storesLowerCaseIdentifiers() throws SQLException { return false; }
    public boolean storesMixedCaseIdentifiers() throws SQLException { return false; }
    public boolean storesUpperCaseQuotedIdentifiers() throws SQLException { return false; }
    public boolean storesLowerCaseQuotedIdentifiers() throws SQLException { return false; }
    public boolean storesMixedCaseQuotedIdentifiers() throws SQLException { return false; }
    public boolean isCatalogAtStart() throws SQLException { return false; }
    /**
     * Of the four null-ordering answers that follow, only nullsAreSortedLow is true.
     */
    public boolean nullPlusNonNullIsNull() throws SQLException { return true; }
    public boolean nullsAreSortedHigh() throws SQLException { return false; }
    public boolean nullsAreSortedLow() throws SQLException { return true; }
    public boolean nullsAreSortedAtStart() throws SQLException { return false; }
    public boolean nullsAreSortedAtEnd() throws SQLException { return false; }
    /**
     * The grammar level is reported as minimum ODBC and ANSI-92 entry level, with the core,
     * extended, intermediate and full levels all false.
     */
    public boolean supportsMinimumSQLGrammar() throws SQLException { return true; }
    public boolean supportsCoreSQLGrammar() throws SQLException { return false; }
    public boolean supportsExtendedSQLGrammar() throws SQLException { return false; }
    public boolean supportsANSI92EntryLevelSQL() throws SQLException { return true; }
    public boolean supportsANSI92IntermediateSQL() throws SQLException { return false; }
    public boolean supportsANSI92FullSQL() throws SQLException { return false; }
    public boolean supportsIntegrityEnhancementFacility() throws SQLException { return false; }
    public boolean supportsAlterTableWithAddColumn() throws SQLException { return false; }
    public boolean supportsAlterTableWithDropColumn() throws SQLException { return false; }
    public boolean supportsColumnAliasing() throws SQLException { return true; }
    public boolean supportsConvert() throws SQLException { return false; }
    /**
     * Every pair of types gives false, in agreement with the no-argument form above.
     */
    public boolean supportsConvert(int fromType, int toType) throws SQLException { return false; }
    public boolean supportsTableCorrelationNames() throws SQLException { return false; }
    public boolean supportsDifferentTableCorrelationNames() throws SQLException { return false; }
    public boolean supportsExpressionsInOrderBy() throws SQLException { return false; }
    public boolean supportsOrderByUnrelated() throws SQLException { return false; }
    public boolean supportsGroupBy() throws SQLException { return true; }
    public boolean supportsGroupByUnrelated() throws SQLException { return false; }
    public boolean supportsGroupByBeyondSelect() throws SQLException { return false; }
    public boolean supportsLikeEscapeClause() throws SQLException { return false; }
    public boolean supportsNonNullableColumns() throws SQLException { return true; }
    public boolean supportsOuterJoins() throws SQLException { return false; }
    public boolean supportsFullOuterJoins() throws SQLException { return false; }
    public boolean supportsLimitedOuterJoins() throws SQLException { return false; }
    public boolean supportsSubqueriesInComparisons() throws SQLException { return false; }
    public boolean supportsSubqueriesInExists() throws SQLException { return false; }
    public boolean supportsSubqueriesInIns() throws SQLException { return false; }
    public boolean supportsSubqueriesInQuantifieds() throws SQLException { return false; }
    public boolean supportsCorrelatedSubqueries() throws SQLException { return false; }
    /**
     * UNION is reported as supported but UNION ALL is not.
     */
    public boolean supportsUnion() throws SQLException { return true; }
    public boolean supportsUnionAll() throws SQLException { return false; }

    // catalogs and schemas (TRIPsql has schemas but no catalogs)
    public boolean supportsSchemasInDataManipulation() throws SQLException { return true; }
    public boolean supportsSchemasInTableDefinitions() throws SQLException { return false; }
    public boolean supportsSchemasInIndexDefinitions() throws SQLException { return false; }
    public boolean supportsSchemasInPrivilegeDefinitions() throws SQLException { return false; }
    public boolean supportsSchemasInProcedureCalls() throws SQLException { return false; }
    public boolean supportsCatalogsInDataManipulation() throws SQLException { return false; }
    public boolean supportsCatalogsInTableDefinitions() throws SQLException { return false; }
    public boolean supportsCatalogsInIndexDefinitions() throws SQLException { return false; }
    public boolean supportsCatalogsInPrivilegeDefinitions() throws SQLException { return false; }
    public boolean supportsCatalogsInProcedureCalls() throws SQLException { return false; }

    // limits: 0 means no known limit
    public int getMaxBinaryLiteralLength() throws SQLException { return 0; }
    public int getMaxCharLiteralLength() throws SQLException { return 0; }
    public int getMaxColumnNameLength() throws SQLException { return 0; }
    public int getMaxColumnsInGroupBy() throws SQLException { return 0; }
    public int getMaxColumnsInIndex() throws SQLException { return 0; }
    public int getMaxColumnsInOrderBy() throws SQLException { return 0; }
    public int getMaxColumnsInSelect() throws SQLException { return 0; }
    public int getMaxColumnsInTable() throws SQLException { return 0; }
    public int getMaxConnections() throws SQLException { return 0; }
    public int getMaxCursorNameLength() throws SQLException { return 0; }
    public int getMaxIndexLength() throws SQLException { return 0; }
    public int getMaxSchemaNameLength() throws SQLException { return 0; }
    public int getMaxProcedureNameLength() throws SQLException { return 0; }
    public int getMaxCatalogNameLength() throws SQLException { return 0; }
    public int getMaxRowSize() throws SQLException { return 0; }
    /**
     * The row-size limit is 0 (unknown), so whether it would include blobs is reported as false.
     */
    public boolean doesMaxRowSizeIncludeBlobs() throws SQLException { return false; }
    public int getMaxStatementLength() throws SQLException { return 0; }
    public int getMaxStatements() throws SQLException { return 0; }
    public int getMaxTableNameLength() throws SQLException { return 0; }
    public int getMaxUserNameLength() throws SQLException { return 0; }

    // catalogue queries
    public java.sql.ResultSet getSchemas(String catalog, String schemaPattern) throws SQLException
    {
        // A null or "%" pattern matches every schema, so the call reduces to listing all schemas;
        // any other pattern, such as "A%", throws through unsupported(). The catalog argument is
        // ignored in both cases.
        return (schemaPattern == null || schemaPattern.equals("%")) ? getSchemas() : unsupported();
    }

    /**
     * The remaining catalogue queries all throw SQLFeatureNotSupportedException instead of
     * returning an empty result set.
     */
    public java.sql.ResultSet getProcedures(String c, String s, String p) throws SQLException { return unsupported(); }
    public java.sql.ResultSet getProcedureColumns(String c, String s, String p, String col) throws SQLException { return unsupported(); }
    public java.sql.ResultSet getFunctions(String c, String s, String f) throws SQLException { return unsupported(); }
    public java.sql.ResultSet getFunctionColumns(String c, String s, String f, String col) throws SQLException { return unsupported(); }
    public java.sql.ResultSet getColumnPrivileges(String c, String s, String t, String col) throws SQLException { return unsupported(); }
    public java.sql.ResultSet getTablePrivileges(String c, String s, String t) throws SQLException { return unsupported(); }
    public java.sql.ResultSet getVersionColumns(String c, String s, String t) throws SQLException { return unsupported(); }
    public java.sql.ResultSet getIndexInfo(String c, String s, String t, boolean unique, boolean approximate) throws SQLException { return unsupported(); }
    public java.sql.ResultSet getUDTs(String c, String s, String t, int[] types) throws SQLException { return unsupported(); }
    /**
     * Client info properties are not offered either, so this throws as well.
     */
    public java.sql.ResultSet getClientInfoProperties() throws SQLException { return unsupported(); }
}
