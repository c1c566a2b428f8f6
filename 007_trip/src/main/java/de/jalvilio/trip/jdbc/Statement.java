/*
 * Runs SQL text against a TRIP server through a ResponseParser and wraps row-bearing responses in
 * a ResultSet. Each execute method stores the SQL, builds a parser bound to this statement, calls
 * parse, and then branches on the parser's result type, where types 0 and 2 yield a ResultSet. The
 * latest result set and update count are kept in fields that getResultSet and getUpdateCount read
 * afterwards. Fetch direction, fetch size, concurrency and result set type are only checked and
 * stored here.
 */
package de.jalvilio.trip.jdbc;

import java.sql.SQLException;

/*
 * This class implements a JDBC Statement.
 */
public class Statement extends AbstractStatement implements
    java.sql.Statement
{
    /**
     * Owning connection, returned by getConnection and the source of the character encoding copied
     * in the constructor.
     */
    Connection              _conn                   = null;
    int                           _resultSetType;
    int                           _resultSetConcurrency;
    int                           _fetchSize;
    int                           _blockNo;
    int                           _fetchDirection;
    /**
     * -1 is the JDBC value for no update count; execute resets it to this, and executeUpdate
     * leaves it at -1 unless a positive count came back.
     */
    int                           _updateCount = -1;
    String                        _strEnc;
    boolean                       _bAtEnd;
    String                        _strSql;
    /**
     * Latest ResultSet built by an execute method; getResultSet hands it out once and then clears
     * it.
     */
    java.sql.ResultSet            _curResultSet = null;

    /**
     * The encoding reference is read from the connection once here, so if the connection later
     * assigns a different encoding string this statement keeps the old one.
     */
    public Statement(Connection conn)
    {
        _conn = conn;
        _strEnc = conn._strEnc;
        _fetchSize = 0;
        _blockNo = 1;
        _fetchDirection = ResultSet.FETCH_FORWARD;
        _resultSetConcurrency = ResultSet.CONCUR_READ_ONLY;
        _resultSetType = ResultSet.TYPE_SCROLL_INSENSITIVE;
    }

    @Override
    public void close() throws SQLException
    {
    }

    @Override
    public java.sql.ResultSet executeQuery(String sql) throws SQLException
    {
        if (checkSql(sql) == false)
            throw new SQLException("The SQL String is invalid.",
                SQLState.SYNTAX_ERROR);

        // Stored before parsing, so the statement keeps the SQL of its latest call even when the
        // parser cannot be built or parse fails.
        _strSql = sql;
        ResponseParser parser = null;

        try
        {
            parser = new ResponseParser(this);
        }
        catch (Exception x)
        {
            // Any exception from the parser constructor is wrapped as a data error, with the
            // original exception kept as the cause.
            throw new SQLException(
                "Unable to create parser object for query response.",
                SQLState.GENERAL_DATA_ERROR, x);
        }

        // A false return from parse is reported as a connection failure, not a syntax error; of
        // the successful responses, only result types 0 and 2 give a ResultSet, and any other type
        // makes executeQuery throw.
        if (parser.parse(sql))
        {
            if (parser.getResultType() == 0
                || parser.getResultType() == 2)
            {
                _curResultSet = new ResultSet(this, parser);
                return _curResultSet;
            }
            else
                throw new SQLException("No ResultSet available.",
                    SQLState.GENERAL_DATA_ERROR);
        }
        else
        {
            throw new SQLException(
                "Failed while getting response from the server.",
                SQLState.CONNECTION_FAILURE);
        }
    }

    private boolean checkSql(String sql)
    {
        return true;
    }

    @Override
    public void setFetchDirection(int direction) throws SQLException
    {
        if (direction != ResultSet.FETCH_FORWARD
            && direction != ResultSet.FETCH_REVERSE
            && direction != ResultSet.FETCH_UNKNOWN)
            throw new SQLException("Invalid fetch direction.",
                SQLState.INVALID_PARAMETER);
        _fetchDirection = direction;
    }

    @Override
    public int getFetchDirection() throws SQLException
    {
        return _fetchDirection;
    }

    @Override
    public void setFetchSize(int rows) throws SQLException
    {
        // The size must lie between 0 and whatever getMaxRows returns, inclusive; anything else
        // throws an unchecked ArrayIndexOutOfBoundsException carrying the rejected value instead
        // of an SQLException.
        if (rows >= 0 && rows <= getMaxRows())
            _fetchSize = rows;
        else
            throw new ArrayIndexOutOfBoundsException(rows);
    }

    @Override
    public int getFetchSize() throws SQLException
    {
        return _fetchSize;
    }

    @Override
    public int getResultSetConcurrency() throws SQLException
    {
        return _resultSetConcurrency;
    }

    public void setResultSetConcurrency(int ResultSetConcurrency) throws SQLException
    {
        // Only CONCUR_READ_ONLY is accepted; any updatable concurrency is rejected.
        if (ResultSetConcurrency == ResultSet.CONCUR_READ_ONLY)
            _resultSetConcurrency = ResultSetConcurrency;
        else
            throw new SQLException(
                "Only java.sql.ResultSet.CONCUR_READ_ONLY is valid.",
                SQLState.INVALID_PARAMETER);
    }

    @Override
    public int getResultSetType() throws SQLException
    {
        return _resultSetType;
    }

    public void setResultSetType(int resultSetType) throws SQLException
    {
        // TYPE_SCROLL_SENSITIVE and unknown codes are rejected; only forward-only and
        // scroll-insensitive types are stored.
        if (resultSetType == ResultSet.TYPE_FORWARD_ONLY
            || resultSetType == ResultSet.TYPE_SCROLL_INSENSITIVE)
            _resultSetType = resultSetType;
        else
            throw new SQLException("Invalid result set type.",
                SQLState.INVALID_PARAMETER);
    }

    @Override
    public java.sql.Connection getConnection() throws SQLException
    {
        return _conn;
    }

    @Override
    public boolean execute(String sql) throws SQLException
    {
        if (checkSql(sql) == false)
            throw new SQLException("The SQL string is invalid.",
                SQLState.SYNTAX_ERROR);

        _strSql = sql;
        // Reset first, so a call that returns false leaves getUpdateCount at -1 rather than the
        // count from an earlier executeUpdate.
        _updateCount = -1;
        ResponseParser parser = null;

        try
        {
            parser = new ResponseParser(this);
        }
        catch (Exception x)
        {
            throw new SQLException(
                "Unable to create parser object for query response.",
                SQLState.GENERAL_DATA_ERROR, x);
        }

        if (parser.parse(sql))
        {
            // A true return tells the caller to fetch rows with getResultSet; a false return
            // creates no ResultSet and does not clear _curResultSet.
            if (parser.getResultType() == 0
                || parser.getResultType() == 2)
            {
                _curResultSet = new ResultSet(this, parser);
                return true;
            }
            else
                return false;
        }
        else
            throw new SQLException(
                "Failed while getting response from the server.",
                SQLState.CONNECTION_FAILURE);
    }

    @Override
    public java.sql.ResultSet getResultSet() throws SQLException
    {
        // After one call the field is null, so a second call returns null until another execute
        // stores a new result set.
        if (_curResultSet != null)
        {
            java.sql.ResultSet rs = _curResultSet;
            _curResultSet = null;
            return rs;
        }
        else
            return null;
    }

    @Override
    public int executeUpdate(String sql) throws SQLException
    {
        int nRetVal = 0;
        if (checkSql(sql) == false)
            throw new SQLException("The SQL String is invalid",
                SQLState.SYNTAX_ERROR);

        _strSql = sql;
        ResponseParser parser = null;

        try
        {
            parser = new ResponseParser(this);
        }
        catch (Exception x)
        {
            throw new SQLException(
                "Unable to create parser object for query response.",
                SQLState.GENERAL_DATA_ERROR, x);
        }

        if (parser.parse(sql))
        {
            String strStmtType = parser.getStatementType();
            int nResultType = parser.getResultType();
            // For result type 0 with a known statement type, a SELECT is refused, and any other
            // statement's response is read as rows whose first column of the first row holds the
            // count; other result types or a missing statement type return 0.
            if (nResultType == 0
                && strStmtType != null)
            {
                if (strStmtType.equalsIgnoreCase("SELECT"))
                    throw new SQLException(
                        "Statement.executeUpdate cannot be used with SQL statements that returns result sets.",
                        SQLState.INVALID_SQL_STATEMENT);
                else
                {
                    _curResultSet = new ResultSet(this, parser);
                    if (_curResultSet.next())
                        nRetVal = _curResultSet.getInt(1);
                }
            }

            // For example, a count of 3 is returned and also stored for getUpdateCount, while a
            // count of 0 is returned as 0 but getUpdateCount then reports -1.
            _updateCount = (nRetVal > 0) ? nRetVal : -1;

            return nRetVal;
        }
        else
        {
            throw new SQLException(
                "Failed while getting response from the Server",
                SQLState.CONNECTION_FAILURE);
        }
    }

    @Override
    public int getUpdateCount() throws SQLException
    {
        return _updateCount;
    }

    /**
     * It neither closes nor clears _curResultSet.
     */
    @Override
    public boolean getMoreResults() throws SQLException
    {
        // Multiple results are not supported
        return false;
    }
}
