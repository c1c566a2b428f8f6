/*
 * Implements JDBC prepared statements by binding parameters on the client. The constructor splits
 * the SQL at each '?' that lies outside single or double quotes. Each setter stores an SQL literal
 * for one marker, and bind() splices the literals back into the text before the inherited
 * Statement execute methods run it. A marker left unset makes execution fail. Binary, stream, LOB,
 * array and batch calls are refused with SQLFeatureNotSupportedException.
 */
package de.jalvilio.trip.jdbc;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * TRIPsql implementation of java.sql.PreparedStatement. TRIP takes one SQL string, so the
 * parameters are bound on the client: each '?' outside quotes is replaced by a literal.
 */
public class PreparedStatement extends Statement implements java.sql.PreparedStatement
{
    /**
     * Always holds one more entry than params: the text before the first marker, the text between
     * markers, and the text after the last marker, which may be empty.
     */
    private final List<String> parts = new ArrayList<>();   // SQL text around the '?' markers
    /**
     * Index k holds the literal for marker k+1; null means the marker is not set yet, and bind()
     * rejects that.
     */
    private String[] params;                                 // SQL literals of the bound values

    public PreparedStatement(Connection conn, String sql)
    {
        super(conn);
        int start = 0;
        // The quote character that is currently open, or 0 when the scan is outside any quoted
        // text.
        char quote = 0;
        for (int i = 0; i < sql.length(); i++)
        {
            char c = sql.charAt(i);
            // Inside quotes only the matching closing character counts, so a '?' or the other kind
            // of quote is kept as text. A doubled quote such as 'it''s' closes and at once
            // reopens, so the scan is correctly outside again after the literal.
            if (quote != 0)
            {
                if (c == quote)
                    quote = 0;
            }
            else if (c == '\'' || c == '"')
                quote = c;
            else if (c == '?')
            {
                // For "SELECT * FROM t WHERE a = ? AND b = '?'" only the first '?' splits. This
                // gives the parts "SELECT * FROM t WHERE a = " and " AND b = '?'" and one
                // parameter.
                parts.add(sql.substring(start, i));
                start = i + 1;
            }
        }
        // The tail after the last marker is added even when it is empty, which keeps parts one
        // longer than params. With no markers, params is empty and bind() returns the SQL
        // unchanged.
        parts.add(sql.substring(start));
        params = new String[parts.size() - 1];
    }

    /** The SQL text with every parameter replaced by its literal. */
    private String bind() throws SQLException
    {
        // Rebuilds the text as parts[0] + params[0] + parts[1] + and so on. With setString(1,
        // "O'Hara") on the example above, the result is "... a = 'O''Hara' AND b = '?'".
        StringBuilder sb = new StringBuilder(parts.get(0));
        for (int i = 0; i < params.length; i++)
        {
            if (params[i] == null)
                throw new SQLException("Parameter " + (i + 1) + " is not set.", SQLState.DYNAMIC_SQL_ERROR);
            sb.append(params[i]).append(parts.get(i + 1));
        }
        return sb.toString();
    }

    private void set(int index, String literal) throws SQLException
    {
        // Indexes are 1-based, as in JDBC: a statement with two markers accepts only 1 and 2.
        // Setting the same index again replaces the earlier literal.
        if (index < 1 || index > params.length)
            throw new SQLException("Invalid parameter index " + index, SQLState.INVALID_PARAMETER);
        params[index - 1] = literal;
    }

    private static String quote(String s)
    {
        // Doubles every single quote so the value cannot end the literal early: It's becomes
        // 'It''s'.
        return "'" + s.replace("'", "''") + "'";
    }

    public java.sql.ResultSet executeQuery() throws SQLException { return executeQuery(bind()); }
    public int executeUpdate() throws SQLException { return executeUpdate(bind()); }
    public boolean execute() throws SQLException { return execute(bind()); }
    /**
     * Drops all values but keeps the marker count, so each parameter must be set again before the
     * next execute.
     */
    public void clearParameters() throws SQLException { params = new String[params.length]; }
    /** Not known before the statement runs. */
    public java.sql.ResultSetMetaData getMetaData() throws SQLException { return null; }

    public void setNull(int i, int sqlType) throws SQLException { set(i, "NULL"); }
    public void setNull(int i, int sqlType, String typeName) throws SQLException { set(i, "NULL"); }
    /**
     * Booleans are written as the numbers 1 and 0.
     */
    public void setBoolean(int i, boolean x) throws SQLException { set(i, x ? "1" : "0"); }
    public void setByte(int i, byte x) throws SQLException { set(i, Byte.toString(x)); }
    public void setShort(int i, short x) throws SQLException { set(i, Short.toString(x)); }
    public void setInt(int i, int x) throws SQLException { set(i, Integer.toString(x)); }
    public void setLong(int i, long x) throws SQLException { set(i, Long.toString(x)); }
    /**
     * Float and Double use Java's text form, which switches to exponent notation such as 1.0E10
     * for large or small magnitudes.
     */
    public void setFloat(int i, float x) throws SQLException { set(i, Float.toString(x)); }
    public void setDouble(int i, double x) throws SQLException { set(i, Double.toString(x)); }
    /**
     * toPlainString never uses an exponent: a BigDecimal of 1E+3 is written as 1000.
     */
    public void setBigDecimal(int i, BigDecimal x) throws SQLException { set(i, x == null ? "NULL" : x.toPlainString()); }
    public void setString(int i, String x) throws SQLException { set(i, x == null ? "NULL" : quote(x)); }
    public void setNString(int i, String x) throws SQLException { setString(i, x); }
    /**
     * A null URL reaches setString as null, which binds NULL.
     */
    public void setURL(int i, java.net.URL x) throws SQLException { setString(i, x == null ? null : x.toString()); }

    /** A DATE literal in the session date form: DATE('...'). */
    public void setDate(int i, Date x) throws SQLException
    {
        // The connection may have no date form. In that case the yyyy-mm-dd text of Date.toString
        // goes inside DATE(...).
        SQLDateForm df = _conn.getDateFormatter();
        set(i, x == null ? "NULL" : "DATE(" + quote(df != null ? df.format(x) : x.toString()) + ")");
    }

    /**
     * Times and timestamps are sent as plain quoted strings made from their toString forms,
     * without the DATE(...) wrapper that dates get.
     */
    public void setTime(int i, Time x) throws SQLException { set(i, x == null ? "NULL" : quote(x.toString())); }
    public void setTimestamp(int i, Timestamp x) throws SQLException { set(i, x == null ? "NULL" : quote(x.toString())); }
    /**
     * The Calendar arguments are ignored; these overloads bind exactly like the ones without a
     * Calendar.
     */
    public void setDate(int i, Date x, Calendar cal) throws SQLException { setDate(i, x); }
    public void setTime(int i, Time x, Calendar cal) throws SQLException { setTime(i, x); }
    public void setTimestamp(int i, Timestamp x, Calendar cal) throws SQLException { setTimestamp(i, x); }

    public void setObject(int i, Object x) throws SQLException
    {
        // The order of the checks matters. java.sql.Date, Time and Timestamp are all subclasses of
        // java.util.Date, so they are tested before the final java.util.Date case, and BigDecimal
        // is tested before the general Number case. A Character is quoted like a one-letter
        // string, and other Numbers such as Integer use their toString text.
        if (x == null) set(i, "NULL");
        else if (x instanceof String || x instanceof Character) setString(i, x.toString());
        else if (x instanceof BigDecimal) setBigDecimal(i, (BigDecimal) x);
        else if (x instanceof Number) set(i, x.toString());
        else if (x instanceof Boolean) setBoolean(i, (Boolean) x);
        else if (x instanceof Date) setDate(i, (Date) x);
        else if (x instanceof Time) setTime(i, (Time) x);
        else if (x instanceof Timestamp) setTimestamp(i, (Timestamp) x);
        else if (x instanceof java.util.Date) setDate(i, new Date(((java.util.Date) x).getTime()));
        else throw new SQLFeatureNotSupportedException("Parameters of type " + x.getClass().getName() + " are not supported.");
    }

    /**
     * The target SQL type and the scale are ignored; the literal depends only on the Java type of
     * x.
     */
    public void setObject(int i, Object x, int targetSqlType) throws SQLException { setObject(i, x); }
    public void setObject(int i, Object x, int targetSqlType, int scale) throws SQLException { setObject(i, x); }

    /**
     * Every call from here on throws SQLFeatureNotSupportedException: values of these kinds cannot
     * be bound, and batching is not offered.
     */
    public java.sql.ParameterMetaData getParameterMetaData() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void addBatch() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void setBytes(int i, byte[] x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void setArray(int i, java.sql.Array x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void setRef(int i, java.sql.Ref x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void setRowId(int i, java.sql.RowId x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void setSQLXML(int i, java.sql.SQLXML x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void setBlob(int i, java.sql.Blob x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void setBlob(int i, InputStream x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void setBlob(int i, InputStream x, long len) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void setClob(int i, java.sql.Clob x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void setClob(int i, Reader x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void setClob(int i, Reader x, long len) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void setNClob(int i, java.sql.NClob x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void setNClob(int i, Reader x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void setNClob(int i, Reader x, long len) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void setAsciiStream(int i, InputStream x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void setAsciiStream(int i, InputStream x, int len) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void setAsciiStream(int i, InputStream x, long len) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Deprecated
    public void setUnicodeStream(int i, InputStream x, int len) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void setBinaryStream(int i, InputStream x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void setBinaryStream(int i, InputStream x, int len) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void setBinaryStream(int i, InputStream x, long len) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void setCharacterStream(int i, Reader x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void setCharacterStream(int i, Reader x, int len) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void setCharacterStream(int i, Reader x, long len) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void setNCharacterStream(int i, Reader x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void setNCharacterStream(int i, Reader x, long len) throws SQLException { throw new SQLFeatureNotSupportedException(); }
}
