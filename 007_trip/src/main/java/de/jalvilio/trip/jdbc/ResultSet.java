/*
 * Exposes query results to JDBC callers as a read-only cursor that can scroll when the statement
 * allows it. An absolute row number is turned into a block number and an offset within the block
 * that the ResponseParser currently holds; moving to a row in another block makes the parser load
 * and parse that block. The typed getters read the current cell as text or bytes through one
 * helper that checks the cursor, records the column and sets wasNull. They then convert the value:
 * numbers through BigDecimal, and dates and times through the column's date formatter or the
 * java.sql value parsers. Column labels resolve through a map built once from the column metadata.
 * The statement supplies the fetch size, row limit and scroll type; a result set built from an
 * array value has no statement.
 */
package de.jalvilio.trip.jdbc;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * TRIPsql implementation of java.sql.ResultSet: a read-only cursor over the blocks of rows a
 * ResponseParser fetches from the server (or holds in memory). Rows are numbered from 1 over the
 * whole result; the parser holds the block with the current row.
 */
public class ResultSet extends AbstractWrapper implements java.sql.ResultSet
{
    /**
     * Holds the column metadata and the block that contains the current row; the array constructor
     * builds one over in-memory rows.
     */
    ResponseParser parser;
    /**
     * After the last row this is also 0, so afterLast is what tells the two positions apart.
     */
    int current_row;                // absolute row number; 0 = before the first row
    /**
     * Set by cell() once the column index has passed its range check, before the value is read.
     */
    int current_column;             // column read last
    /**
     * Null for a result set built from an array; getType and maxRows then fall back to defaults.
     */
    private Statement stmt;
    /**
     * True only after pastEnd(); any moveTo clears it first, so it never coexists with a current
     * row.
     */
    private boolean afterLast;
    /**
     * Reflects the most recent cell read; getObject(int, Class) relies on it to turn the 0 or
     * false from a NULL column into null.
     */
    private boolean wasNull;
    private boolean closed;
    /**
     * Starts as the statement's fetch size; changing it later does not alter the blocks already
     * set up.
     */
    private int fetchSize;
    private int fetchDirection = FETCH_FORWARD;
    /**
     * Keys are trimmed, upper-case labels and names, and values are 1-based column numbers.
     */
    private Map<String, Integer> index;

    /**
     * Leaves parser, stmt and index null, so whoever uses it must set parser and index before any
     * cursor move or getter.
     */
    protected ResultSet()
    {
    }

    /**
     * The index is built straight away from the column metadata the parser already holds.
     */
    ResultSet(Statement stmt, ResponseParser parser)
    {
        this.stmt = stmt;
        this.parser = parser;
        this.fetchSize = stmt._fetchSize;
        buildIndexMapping();
    }

    /** A result set over the values of an array: columns INDEX (1-based) and VALUE. */
    ResultSet(ColMetaData cmd, ArrayList values)
    {
        // The INDEX column is a 4-byte INTEGER. The VALUE column copies the element column's type
        // name, types, length, nullability and date formatter, so dates in the array convert as
        // they would in a normal column.
        ColMetaData[] cols = {
            new ColMetaData(1, "INDEX", "INDEX", cmd.getTableName(), "INTEGER", Types.INTEGER, Types.INTEGER, 4, false, null),
            new ColMetaData(2, "VALUE", "VALUE", cmd.getTableName(), cmd.getTypeName(), cmd.colType,
                cmd.alternateColType, cmd.maxLen, cmd.isNullable, cmd.getDateFormatter()) };
        // Row i gets INDEX i + 1 as text, so the third element is row "3". Each element is cast to
        // String, so the list must hold strings.
        FieldValue[][] rows = new FieldValue[values.size()][];
        for (int i = 0; i < rows.length; i++)
            rows[i] = new FieldValue[] {
                new FieldValue(cols[0], Types.INTEGER, Integer.toString(i + 1), false),
                new FieldValue(cols[1], cmd.colType, (String) values.get(i), true) };
        // With all rows handed to the parser and stmt left null, getType reports
        // TYPE_SCROLL_INSENSITIVE and there is no row limit.
        parser = new ResponseParser(cols, rows.length, rows);
        buildIndexMapping();
    }

    /** Maps column labels and names (trimmed, upper case) to column numbers; the first column wins. */
    void buildIndexMapping()
    {
        // Labels are entered before names, and putIfAbsent keeps the first entry. For columns
        // (label A, name X) and (label X, name Y), "X" maps to 2, because column 2's label was
        // entered before column 1's name.
        index = new HashMap<>();
        ColMetaData[] cols = parser.getColumnMetaData();
        // With no column metadata the map stays empty, and every findColumn call throws.
        for (int i = 0; cols != null && i < cols.length; i++)
            if (cols[i] != null)
                index.putIfAbsent(ResultSetMetaData.label(cols[i]).trim().toUpperCase(), i + 1);
        for (int i = 0; cols != null && i < cols.length; i++)
            if (cols[i] != null && cols[i].getName() != null)
                index.putIfAbsent(cols[i].getName().trim().toUpperCase(), i + 1);
    }

    // ---------------------------------------------------------------- cursor

    private void checkOpen() throws SQLException
    {
        // SQLSTATE 24000 is the standard class for an invalid cursor state.
        if (closed)
            throw new SQLException("The result set is closed.", "24000");
    }

    private void checkScrollable() throws SQLException
    {
        // Every cursor move except next() goes through here, so forward-only results reject all of
        // them with 24000.
        checkOpen();
        if (getType() == TYPE_FORWARD_ONLY)
            throw new SQLException("The result set is TYPE_FORWARD_ONLY.", "24000");
    }

    private int maxRows() throws SQLException
    {
        // With no statement there is no row limit.
        return stmt == null ? Integer.MAX_VALUE : stmt.getMaxRows();
    }

    /** Fetches block b of the result from the server. */
    private void loadBlock(int b) throws SQLException
    {
        // The block number must be set before parseBlock, which fills the parser from that block.
        parser.setCurBlockNo(b);
        parser.parseBlock();
    }

    /** Moves to an absolute row; past the end the cursor goes after the last row. */
    private boolean moveTo(int row) throws SQLException
    {
        // Maps the row to a block and an offset. For example, with 50 rows per block, row 120
        // gives (119 / 50) + 1 = block 3; if that block's first hit is 101, the offset is 120 -
        // 101 + 1 = 20.
        checkOpen();
        afterLast = false;
        // A target of 0 or less leaves the cursor before the first row; afterLast was already
        // cleared above.
        if (row < 1)
        {
            current_row = 0;
            return false;
        }
        int block = (row - 1) / parser.getRowsPerBlock() + 1;
        if (block != parser.getCurBlockNo())
        {
            // A later block that does not exist, once the parser has reached the end, is not
            // requested; the cursor goes after the last row instead. Earlier blocks are reloaded
            // on demand.
            if (block > parser.getCurBlockNo() && parser.isAtEnd())
                return pastEnd();
            loadBlock(block);
        }
        int inBlock = row - parser.getFirstHit() + 1;
        // Covers a short final block and the statement's row limit. For example, with a maximum of
        // 100 rows, a move to row 101 lands after the last row even when the block holds it.
        if (inBlock > parser.getCurrentRowCount() || row > maxRows())
            return pastEnd();
        current_row = row;
        // The parser keeps the 1-based position within its block, which cell() uses to pick the
        // row.
        parser.setCurrentRow(inBlock);
        return true;
    }

    private boolean pastEnd()
    {
        // Zero plus afterLast is the after-last position; next() then stays there without loading
        // anything.
        current_row = 0;
        afterLast = true;
        return false;
    }

    public boolean next() throws SQLException
    {
        checkOpen();
        // Moving one row ahead loads the next block only when it crosses a block boundary.
        return !afterLast && moveTo(current_row + 1);
    }

    public boolean previous() throws SQLException
    {
        checkScrollable();
        // From after the last row, one step back is the last row, which last() finds.
        return afterLast ? last() : moveTo(current_row - 1);
    }

    public boolean first() throws SQLException
    {
        checkScrollable();
        return moveTo(1);
    }

    public boolean last() throws SQLException
    {
        checkScrollable();
        // A negative total means the count is not known yet. The loop then loads blocks until the
        // parser reports the end, and the last row is the final block's first hit plus its row
        // count minus 1; for example, first hit 101 with 7 rows gives 107.
        int total = parser.getTotalHits();
        if (total < 0)
        {
            while (!parser.isAtEnd())
                loadBlock(parser.getCurBlockNo() + 1);
            total = parser.getFirstHit() + parser.getCurrentRowCount() - 1;
        }
        // The row limit caps the target, so with a limit of 100 the last row is 100 even if more
        // hits exist.
        return moveTo(Math.min(total, maxRows()));
    }

    public boolean absolute(int row) throws SQLException
    {
        checkScrollable();
        if (row >= 0)
            return moveTo(row);
        // Negative rows count back from the end. With 107 rows, absolute(-1) lands on 107 and
        // absolute(-3) on 105; an empty result makes last() false, and the call fails.
        return last() && moveTo(current_row + 1 + row);
    }

    public boolean relative(int rows) throws SQLException
    {
        checkScrollable();
        // After the last row, a zero or positive step stays false; a negative step counts back
        // from one past the last row, so relative(-1) lands on the last row.
        if (afterLast)
            return rows < 0 && last() && moveTo(current_row + 1 + rows);
        // From before the first row, relative(2) lands on row 2; a step that ends below row 1
        // leaves the cursor before the first row.
        return moveTo(current_row + rows);
    }

    public void beforeFirst() throws SQLException
    {
        checkScrollable();
        // moveTo(0) also clears afterLast.
        moveTo(0);
    }

    public void afterLast() throws SQLException
    {
        checkScrollable();
        pastEnd();
    }

    private boolean hasRows()
    {
        // Uses the reported total or, when that is not above 0, the rows in the current block, so
        // an empty result answers false to isBeforeFirst and isAfterLast.
        return parser.getTotalHits() > 0 || parser.getCurrentRowCount() > 0;
    }

    public boolean isBeforeFirst() throws SQLException { checkOpen(); return current_row == 0 && !afterLast && hasRows(); }
    public boolean isAfterLast() throws SQLException { checkOpen(); return afterLast && hasRows(); }
    /**
     * Only the row number is compared.
     */
    public boolean isFirst() throws SQLException { checkOpen(); return current_row == 1; }

    public boolean isLast() throws SQLException
    {
        checkOpen();
        // A row is last when it hits the row limit, or when the parser has no more blocks and the
        // cursor sits on the final row of the block it holds.
        return current_row > 0 && (current_row == maxRows()
            || (parser.isAtEnd() && parser.getCurrentRow() == parser.getCurrentRowCount()));
    }

    public int getRow() throws SQLException { checkOpen(); return current_row; }

    // ---------------------------------------------------------------- state

    public void close() throws SQLException { closed = true; }
    public boolean isClosed() throws SQLException { return closed; }
    public java.sql.Statement getStatement() throws SQLException { return stmt; }
    /**
     * Each call wraps the parser's column metadata in a new ResultSetMetaData.
     */
    public java.sql.ResultSetMetaData getMetaData() throws SQLException { return new ResultSetMetaData(parser.getColumnMetaData()); }
    public SQLWarning getWarnings() throws SQLException { return null; }
    public void clearWarnings() throws SQLException { }
    public String getCursorName() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    /**
     * Without a statement the type is TYPE_SCROLL_INSENSITIVE, so array result sets allow every
     * scrolling move.
     */
    public int getType() throws SQLException { return stmt == null ? TYPE_SCROLL_INSENSITIVE : stmt.getResultSetType(); }
    public int getConcurrency() throws SQLException { return CONCUR_READ_ONLY; }
    public int getHoldability() throws SQLException { return CLOSE_CURSORS_AT_COMMIT; }
    public int getFetchDirection() throws SQLException { return fetchDirection; }
    public int getFetchSize() throws SQLException { return fetchSize; }
    public boolean rowUpdated() throws SQLException { return false; }
    public boolean rowInserted() throws SQLException { return false; }
    public boolean rowDeleted() throws SQLException { return false; }
    public boolean wasNull() throws SQLException { return wasNull; }

    public void setFetchDirection(int direction) throws SQLException
    {
        // Only the three JDBC fetch-direction constants are accepted; the value is stored and
        // returned, and the cursor moves do not read it.
        if (direction != FETCH_FORWARD && direction != FETCH_REVERSE && direction != FETCH_UNKNOWN)
            throw new SQLException("Invalid fetch direction.", SQLState.INVALID_PARAMETER);
        fetchDirection = direction;
    }

    /** A hint only: the block size is fixed when the statement runs. */
    public void setFetchSize(int rows) throws SQLException
    {
        // Zero is accepted; only negative sizes are rejected.
        if (rows < 0)
            throw new SQLException("Invalid fetch size " + rows, SQLState.INVALID_PARAMETER);
        fetchSize = rows;
    }

    public int findColumn(String label) throws SQLException
    {
        checkOpen();
        // Trimming and upper-casing make " name " and "NAME" find the same column; a null label
        // skips the lookup and fails as an unknown column.
        Integer col = (label == null) ? null : index.get(label.trim().toUpperCase());
        if (col == null)
            throw new SQLException("Unknown column \"" + label + "\".", SQLState.INVALID_COLUMN_NAME);
        return col;
    }

    // ---------------------------------------------------------------- getters

    /** The cell of the current row, or null for SQL NULL (sets wasNull). */
    private FieldValue cell(int col) throws SQLException
    {
        // The checks run in this order: closed, then no current row, then column range. A read
        // before the first row therefore fails with 24000 even for a valid column.
        checkOpen();
        if (current_row < 1)
            throw new SQLException("There is no current row.", "24000");
        ColMetaData[] cols = parser.getColumnMetaData();
        if (cols == null || col < 1 || col > cols.length)
            throw new SQLException("Invalid column index " + col, SQLState.INVALID_PARAMETER);
        current_column = col;
        // The row is the in-block position that moveTo set, not the absolute row number.
        FieldValue fv = parser.getValueMatrix().getValue(parser.getCurrentRow(), col);
        // A missing cell and a cell flagged null both count as SQL NULL.
        wasNull = (fv == null || fv.isNull());
        return wasNull ? null : fv;
    }

    private int type(int col)
    {
        // There is no range check here, so getTimestamp and getObject call cell() first, which
        // validates the column.
        return parser.getColumnMetaData(col).colType;
    }

    private BigDecimal number(int col) throws SQLException
    {
        // Going through getString sets wasNull; a NULL gives null here, and the primitive getters
        // turn that into 0.
        String s = getString(col);
        if (s == null)
            return null;
        try
        {
            // Surrounding blanks are trimmed, so " 12.50 " parses as 12.50.
            return new BigDecimal(s.trim());
        }
        catch (NumberFormatException e)
        {
            // The original NumberFormatException is kept as the cause.
            throw new SQLException("Not a number: \"" + s + "\"", SQLState.GENERAL_DATA_ERROR, e);
        }
    }

    public String getString(int col) throws SQLException
    {
        FieldValue fv = cell(col);
        return fv == null ? null : fv.getFldValue();
    }

    public boolean getBoolean(int col) throws SQLException
    {
        String s = getString(col);
        if (s == null)
            return false;
        s = s.trim();
        // Only "1" or, ignoring case, "true", "T" or "Y" give true; "0", "yes", the empty string
        // and NULL give false.
        return s.equals("1") || s.equalsIgnoreCase("true") || s.equalsIgnoreCase("T") || s.equalsIgnoreCase("Y");
    }

    /**
     * BigDecimal's narrowing drops the fraction and the high bits. For example, "12.9" reads as
     * int 12 and "300" reads as byte 44.
     */
    public byte getByte(int col) throws SQLException { BigDecimal n = number(col); return n == null ? 0 : n.byteValue(); }
    public short getShort(int col) throws SQLException { BigDecimal n = number(col); return n == null ? 0 : n.shortValue(); }
    public int getInt(int col) throws SQLException { BigDecimal n = number(col); return n == null ? 0 : n.intValue(); }
    public long getLong(int col) throws SQLException { BigDecimal n = number(col); return n == null ? 0 : n.longValue(); }
    public float getFloat(int col) throws SQLException { BigDecimal n = number(col); return n == null ? 0 : n.floatValue(); }
    public double getDouble(int col) throws SQLException { BigDecimal n = number(col); return n == null ? 0 : n.doubleValue(); }
    public BigDecimal getBigDecimal(int col) throws SQLException { return number(col); }

    @Deprecated
    public BigDecimal getBigDecimal(int col, int scale) throws SQLException
    {
        BigDecimal n = number(col);
        // Rounds half up, so "2.345" with scale 2 gives 2.35.
        return n == null ? null : n.setScale(scale, RoundingMode.HALF_UP);
    }

    public byte[] getBytes(int col) throws SQLException
    {
        FieldValue fv = cell(col);
        return fv == null ? null : fv.getFldValueBytes();
    }

    public Date getDate(int col) throws SQLException
    {
        String s = getString(col);
        if (s == null)
            return null;
        // A column date formatter takes precedence; otherwise the trimmed text must use the
        // yyyy-[m]m-[d]d form that Date.valueOf accepts.
        SQLDateForm df = parser.getColumnMetaData(col).getDateFormatter();
        try
        {
            return df != null ? df.formatDate(s) : Date.valueOf(s.trim());
        }
        catch (ParseException | IllegalArgumentException e)
        {
            // The formatter's ParseException and valueOf's IllegalArgumentException are both
            // reported as an invalid datetime.
            throw new SQLException("Invalid date \"" + s + "\"", SQLState.INVALID_DATETIME, e);
        }
    }

    public Time getTime(int col) throws SQLException
    {
        String s = getString(col);
        if (s == null)
            return null;
        SQLDateForm df = parser.getColumnMetaData(col).getDateFormatter();
        try
        {
            // Without a formatter the text must be hh:mm:ss for Time.valueOf.
            return df != null ? df.formatTime(s) : Time.valueOf(s.trim());
        }
        catch (ParseException | IllegalArgumentException e)
        {
            throw new SQLException("Invalid time \"" + s + "\"", SQLState.INVALID_DATETIME, e);
        }
    }

    public Timestamp getTimestamp(int col) throws SQLException
    {
        // The cell is checked first, so a NULL returns null before the column type is read.
        if (cell(col) == null)
            return null;
        // DATE and TIME columns go through getDate or getTime, so their formatter applies, and the
        // result keeps that value's milliseconds.
        if (type(col) == Types.DATE || type(col) == Types.TIME)
        {
            java.util.Date d = (type(col) == Types.DATE) ? getDate(col) : getTime(col);
            return d == null ? null : new Timestamp(d.getTime());
        }
        String s = getString(col);
        try
        {
            // Other columns need the yyyy-mm-dd hh:mm:ss[.f...] form that Timestamp.valueOf
            // accepts.
            return s == null ? null : Timestamp.valueOf(s.trim());
        }
        catch (IllegalArgumentException e)
        {
            throw new SQLException("Invalid timestamp \"" + s + "\"", SQLState.INVALID_DATETIME, e);
        }
    }

    /** The same wall-clock time, read in the time zone of cal. */
    private static long inZone(java.util.Date d, Calendar cal)
    {
        // Reads the calendar fields in the JVM default zone and sets them again in cal's zone. A
        // value read as 10:00 locally becomes the instant that is 10:00 in cal's zone. Cloning
        // leaves the caller's calendar unchanged.
        Calendar local = Calendar.getInstance();
        local.setTime(d);
        Calendar c = (Calendar) cal.clone();
        c.clear();
        c.set(local.get(Calendar.YEAR), local.get(Calendar.MONTH), local.get(Calendar.DATE),
            local.get(Calendar.HOUR_OF_DAY), local.get(Calendar.MINUTE), local.get(Calendar.SECOND));
        c.set(Calendar.MILLISECOND, local.get(Calendar.MILLISECOND));
        return c.getTimeInMillis();
    }

    public Date getDate(int col, Calendar cal) throws SQLException
    {
        Date d = getDate(col);
        // A null calendar returns the value as read in the default zone.
        return d == null || cal == null ? d : new Date(inZone(d, cal));
    }

    public Time getTime(int col, Calendar cal) throws SQLException
    {
        Time t = getTime(col);
        return t == null || cal == null ? t : new Time(inZone(t, cal));
    }

    public Timestamp getTimestamp(int col, Calendar cal) throws SQLException
    {
        Timestamp t = getTimestamp(col);
        return t == null || cal == null ? t : new Timestamp(inZone(t, cal));
    }

    public InputStream getBinaryStream(int col) throws SQLException
    {
        byte[] b = getBytes(col);
        return b == null ? null : new ByteArrayInputStream(b);
    }

    public InputStream getAsciiStream(int col) throws SQLException
    {
        String s = getString(col);
        // Characters outside ASCII are replaced by '?' when encoded with US_ASCII.
        return s == null ? null : new ByteArrayInputStream(s.getBytes(StandardCharsets.US_ASCII));
    }

    @Deprecated
    public InputStream getUnicodeStream(int col) throws SQLException
    {
        String s = getString(col);
        // Encodes each character as two big-endian bytes with no byte order mark.
        return s == null ? null : new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_16BE));
    }

    public Reader getCharacterStream(int col) throws SQLException
    {
        String s = getString(col);
        return s == null ? null : new StringReader(s);
    }

    public java.sql.Blob getBlob(int col) throws SQLException
    {
        byte[] b = getBytes(col);
        // NULL stays null; otherwise the bytes are wrapped in this driver's Blob.
        return b == null ? null : new Blob(b);
    }

    public java.sql.Array getArray(int col) throws SQLException
    {
        FieldValue fv = cell(col);
        // The field value builds the Array itself.
        return fv == null ? null : fv.getArray();
    }

    public URL getURL(int col) throws SQLException
    {
        String s = getString(col);
        try
        {
            // The URL is built from the trimmed text; malformed text is reported as a data error
            // with the cause attached.
            return s == null ? null : new URL(s.trim());
        }
        catch (MalformedURLException e)
        {
            throw new SQLException("Invalid URL \"" + s + "\"", SQLState.GENERAL_DATA_ERROR, e);
        }
    }

    public Object getObject(int col) throws SQLException
    {
        // A NULL returns null before dispatching on type, so none of the primitive 0 or false
        // values leak out. Types not listed, such as TIMESTAMP, come back as String.
        if (cell(col) == null)
            return null;
        switch (type(col))
        {
            case Types.INTEGER: case Types.SMALLINT: return getInt(col);
            case Types.NUMERIC: return getBigDecimal(col);
            case Types.DATE: return getDate(col);
            case Types.TIME: return getTime(col);
            case Types.BOOLEAN: return getBoolean(col);
            case Types.LONGVARBINARY: return getBytes(col);
            default: return getString(col);
        }
    }

    public Object getObject(int col, Map<String, Class<?>> map) throws SQLException
    {
        // A null or empty map is accepted and ignored.
        if (map != null && !map.isEmpty())
            throw new SQLFeatureNotSupportedException("Type maps are not supported.");
        return getObject(col);
    }

    public <T> T getObject(int col, Class<T> type) throws SQLException
    {
        Object v;
        // An unsupported class throws before any cell is read; for example, a request for
        // Character.class fails even when the cell is NULL.
        if (type == String.class) v = getString(col);
        else if (type == Integer.class) v = getInt(col);
        else if (type == Long.class) v = getLong(col);
        else if (type == Short.class) v = getShort(col);
        else if (type == Double.class) v = getDouble(col);
        else if (type == Float.class) v = getFloat(col);
        else if (type == BigDecimal.class) v = getBigDecimal(col);
        else if (type == Boolean.class) v = getBoolean(col);
        else if (type == Date.class) v = getDate(col);
        else if (type == Time.class) v = getTime(col);
        else if (type == Timestamp.class) v = getTimestamp(col);
        else if (type == byte[].class) v = getBytes(col);
        else if (type == java.sql.Blob.class) v = getBlob(col);
        else if (type == java.sql.Array.class) v = getArray(col);
        else if (type == URL.class) v = getURL(col);
        else throw new SQLFeatureNotSupportedException("Conversion to " + type.getName() + " is not supported.");
        // The primitive getters return 0 or false for NULL, so wasNull is checked here; a NULL
        // INTEGER read as Integer.class therefore gives null, not 0.
        return wasNull ? null : type.cast(v);
    }

    /**
     * Java strings are already Unicode, so the national-character variants return the same values
     * as the plain getters.
     */
    public String getNString(int col) throws SQLException { return getString(col); }
    public Reader getNCharacterStream(int col) throws SQLException { return getCharacterStream(col); }
    public java.sql.Clob getClob(int col) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public java.sql.NClob getNClob(int col) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public java.sql.Ref getRef(int col) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public java.sql.RowId getRowId(int col) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public java.sql.SQLXML getSQLXML(int col) throws SQLException { throw new SQLFeatureNotSupportedException(); }

    // getters by column label
    public String getString(String c) throws SQLException { return getString(findColumn(c)); }
    public boolean getBoolean(String c) throws SQLException { return getBoolean(findColumn(c)); }
    public byte getByte(String c) throws SQLException { return getByte(findColumn(c)); }
    public short getShort(String c) throws SQLException { return getShort(findColumn(c)); }
    public int getInt(String c) throws SQLException { return getInt(findColumn(c)); }
    public long getLong(String c) throws SQLException { return getLong(findColumn(c)); }
    public float getFloat(String c) throws SQLException { return getFloat(findColumn(c)); }
    public double getDouble(String c) throws SQLException { return getDouble(findColumn(c)); }
    public BigDecimal getBigDecimal(String c) throws SQLException { return getBigDecimal(findColumn(c)); }
    @Deprecated
    public BigDecimal getBigDecimal(String c, int scale) throws SQLException { return getBigDecimal(findColumn(c), scale); }
    public byte[] getBytes(String c) throws SQLException { return getBytes(findColumn(c)); }
    public Date getDate(String c) throws SQLException { return getDate(findColumn(c)); }
    public Time getTime(String c) throws SQLException { return getTime(findColumn(c)); }
    public Timestamp getTimestamp(String c) throws SQLException { return getTimestamp(findColumn(c)); }
    public Date getDate(String c, Calendar cal) throws SQLException { return getDate(findColumn(c), cal); }
    public Time getTime(String c, Calendar cal) throws SQLException { return getTime(findColumn(c), cal); }
    public Timestamp getTimestamp(String c, Calendar cal) throws SQLException { return getTimestamp(findColumn(c), cal); }
    public InputStream getAsciiStream(String c) throws SQLException { return getAsciiStream(findColumn(c)); }
    @Deprecated
    public InputStream getUnicodeStream(String c) throws SQLException { return getUnicodeStream(findColumn(c)); }
    public InputStream getBinaryStream(String c) throws SQLException { return getBinaryStream(findColumn(c)); }
    public Reader getCharacterStream(String c) throws SQLException { return getCharacterStream(findColumn(c)); }
    public Reader getNCharacterStream(String c) throws SQLException { return getNCharacterStream(findColumn(c)); }
    public String getNString(String c) throws SQLException { return getNString(findColumn(c)); }
    public Object getObject(String c) throws SQLException { return getObject(findColumn(c)); }
    public Object getObject(String c, Map<String, Class<?>> map) throws SQLException { return getObject(findColumn(c), map); }
    public <T> T getObject(String c, Class<T> type) throws SQLException { return getObject(findColumn(c), type); }
    public java.sql.Blob getBlob(String c) throws SQLException { return getBlob(findColumn(c)); }
    public java.sql.Clob getClob(String c) throws SQLException { return getClob(findColumn(c)); }
    public java.sql.NClob getNClob(String c) throws SQLException { return getNClob(findColumn(c)); }
    public java.sql.Array getArray(String c) throws SQLException { return getArray(findColumn(c)); }
    public java.sql.Ref getRef(String c) throws SQLException { return getRef(findColumn(c)); }
    public java.sql.RowId getRowId(String c) throws SQLException { return getRowId(findColumn(c)); }
    public java.sql.SQLXML getSQLXML(String c) throws SQLException { return getSQLXML(findColumn(c)); }
    public URL getURL(String c) throws SQLException { return getURL(findColumn(c)); }

    // ---------------------------------------------------------------- updates: the result set is read-only

    private static SQLException readOnly()
    {
        // Returns the exception rather than throwing it, so each update method can write throw
        // readOnly() and the compiler sees the method end.
        return new SQLFeatureNotSupportedException("The result set is read-only (CONCUR_READ_ONLY).");
    }

    /**
     * Every row operation throws, including moveToInsertRow and moveToCurrentRow, in line with
     * getConcurrency reporting CONCUR_READ_ONLY.
     */
    public void insertRow() throws SQLException { throw readOnly(); }
    public void updateRow() throws SQLException { throw readOnly(); }
    public void deleteRow() throws SQLException { throw readOnly(); }
    public void refreshRow() throws SQLException { throw readOnly(); }
    public void cancelRowUpdates() throws SQLException { throw readOnly(); }
    public void moveToInsertRow() throws SQLException { throw readOnly(); }
    public void moveToCurrentRow() throws SQLException { throw readOnly(); }
    /**
     * Every update method throws the same exception, whatever the column index, label or value,
     * including null.
     */
    public void updateNull(int c) throws SQLException { throw readOnly(); }
    public void updateNull(String c) throws SQLException { throw readOnly(); }
    public void updateBoolean(int c, boolean x) throws SQLException { throw readOnly(); }
    public void updateBoolean(String c, boolean x) throws SQLException { throw readOnly(); }
    public void updateByte(int c, byte x) throws SQLException { throw readOnly(); }
    public void updateByte(String c, byte x) throws SQLException { throw readOnly(); }
    public void updateShort(int c, short x) throws SQLException { throw readOnly(); }
    public void updateShort(String c, short x) throws SQLException { throw readOnly(); }
    public void updateInt(int c, int x) throws SQLException { throw readOnly(); }
    public void updateInt(String c, int x) throws SQLException { throw readOnly(); }
    public void updateLong(int c, long x) throws SQLException { throw readOnly(); }
    public void updateLong(String c, long x) throws SQLException { throw readOnly(); }
    public void updateFloat(int c, float x) throws SQLException { throw readOnly(); }
    public void updateFloat(String c, float x) throws SQLException { throw readOnly(); }
    public void updateDouble(int c, double x) throws SQLException { throw readOnly(); }
    public void updateDouble(String c, double x) throws SQLException { throw readOnly(); }
    public void updateBigDecimal(int c, BigDecimal x) throws SQLException { throw readOnly(); }
    public void updateBigDecimal(String c, BigDecimal x) throws SQLException { throw readOnly(); }
    public void updateString(int c, String x) throws SQLException { throw readOnly(); }
    public void updateString(String c, String x) throws SQLException { throw readOnly(); }
    public void updateNString(int c, String x) throws SQLException { throw readOnly(); }
    public void updateNString(String c, String x) throws SQLException { throw readOnly(); }
    public void updateBytes(int c, byte[] x) throws SQLException { throw readOnly(); }
    public void updateBytes(String c, byte[] x) throws SQLException { throw readOnly(); }
    public void updateDate(int c, Date x) throws SQLException { throw readOnly(); }
    public void updateDate(String c, Date x) throws SQLException { throw readOnly(); }
    public void updateTime(int c, Time x) throws SQLException { throw readOnly(); }
    public void updateTime(String c, Time x) throws SQLException { throw readOnly(); }
    public void updateTimestamp(int c, Timestamp x) throws SQLException { throw readOnly(); }
    public void updateTimestamp(String c, Timestamp x) throws SQLException { throw readOnly(); }
    public void updateObject(int c, Object x) throws SQLException { throw readOnly(); }
    public void updateObject(String c, Object x) throws SQLException { throw readOnly(); }
    public void updateObject(int c, Object x, int scale) throws SQLException { throw readOnly(); }
    public void updateObject(String c, Object x, int scale) throws SQLException { throw readOnly(); }
    public void updateRef(int c, java.sql.Ref x) throws SQLException { throw readOnly(); }
    public void updateRef(String c, java.sql.Ref x) throws SQLException { throw readOnly(); }
    public void updateBlob(int c, java.sql.Blob x) throws SQLException { throw readOnly(); }
    public void updateBlob(String c, java.sql.Blob x) throws SQLException { throw readOnly(); }
    public void updateBlob(int c, InputStream x) throws SQLException { throw readOnly(); }
    public void updateBlob(String c, InputStream x) throws SQLException { throw readOnly(); }
    public void updateBlob(int c, InputStream x, long len) throws SQLException { throw readOnly(); }
    public void updateBlob(String c, InputStream x, long len) throws SQLException { throw readOnly(); }
    public void updateClob(int c, java.sql.Clob x) throws SQLException { throw readOnly(); }
    public void updateClob(String c, java.sql.Clob x) throws SQLException { throw readOnly(); }
    public void updateClob(int c, Reader x) throws SQLException { throw readOnly(); }
    public void updateClob(String c, Reader x) throws SQLException { throw readOnly(); }
    public void updateClob(int c, Reader x, long len) throws SQLException { throw readOnly(); }
    public void updateClob(String c, Reader x, long len) throws SQLException { throw readOnly(); }
    public void updateNClob(int c, java.sql.NClob x) throws SQLException { throw readOnly(); }
    public void updateNClob(String c, java.sql.NClob x) throws SQLException { throw readOnly(); }
    public void updateNClob(int c, Reader x) throws SQLException { throw readOnly(); }
    public void updateNClob(String c, Reader x) throws SQLException { throw readOnly(); }
    public void updateNClob(int c, Reader x, long len) throws SQLException { throw readOnly(); }
    public void updateNClob(String c, Reader x, long len) throws SQLException { throw readOnly(); }
    public void updateArray(int c, java.sql.Array x) throws SQLException { throw readOnly(); }
    public void updateArray(String c, java.sql.Array x) throws SQLException { throw readOnly(); }
    public void updateRowId(int c, java.sql.RowId x) throws SQLException { throw readOnly(); }
    public void updateRowId(String c, java.sql.RowId x) throws SQLException { throw readOnly(); }
    public void updateSQLXML(int c, java.sql.SQLXML x) throws SQLException { throw readOnly(); }
    public void updateSQLXML(String c, java.sql.SQLXML x) throws SQLException { throw readOnly(); }
    /**
     * The stream and reader variants below also throw before touching their argument, so no stream
     * passed in is read.
     */
    public void updateAsciiStream(int c, InputStream x) throws SQLException { throw readOnly(); }
    public void updateAsciiStream(String c, InputStream x) throws SQLException { throw readOnly(); }
    public void updateAsciiStream(int c, InputStream x, int len) throws SQLException { throw readOnly(); }
    public void updateAsciiStream(String c, InputStream x, int len) throws SQLException { throw readOnly(); }
    public void updateAsciiStream(int c, InputStream x, long len) throws SQLException { throw readOnly(); }
    public void updateAsciiStream(String c, InputStream x, long len) throws SQLException { throw readOnly(); }
    public void updateBinaryStream(int c, InputStream x) throws SQLException { throw readOnly(); }
    public void updateBinaryStream(String c, InputStream x) throws SQLException { throw readOnly(); }
    public void updateBinaryStream(int c, InputStream x, int len) throws SQLException { throw readOnly(); }
    public void updateBinaryStream(String c, InputStream x, int len) throws SQLException { throw readOnly(); }
    public void updateBinaryStream(int c, InputStream x, long len) throws SQLException { throw readOnly(); }
    public void updateBinaryStream(String c, InputStream x, long len) throws SQLException { throw readOnly(); }
    public void updateCharacterStream(int c, Reader x) throws SQLException { throw readOnly(); }
    public void updateCharacterStream(String c, Reader x) throws SQLException { throw readOnly(); }
    public void updateCharacterStream(int c, Reader x, int len) throws SQLException { throw readOnly(); }
    public void updateCharacterStream(String c, Reader x, int len) throws SQLException { throw readOnly(); }
    public void updateCharacterStream(int c, Reader x, long len) throws SQLException { throw readOnly(); }
    public void updateCharacterStream(String c, Reader x, long len) throws SQLException { throw readOnly(); }
    public void updateNCharacterStream(int c, Reader x) throws SQLException { throw readOnly(); }
    public void updateNCharacterStream(String c, Reader x) throws SQLException { throw readOnly(); }
    public void updateNCharacterStream(int c, Reader x, long len) throws SQLException { throw readOnly(); }
    public void updateNCharacterStream(String c, Reader x, long len) throws SQLException { throw readOnly(); }
}
