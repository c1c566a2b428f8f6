/*
 * Answers JDBC column questions from an array of ColMetaData, one entry per result column, indexed
 * from 1. Every per-column method first passes its index through col, so an index outside 1..count
 * throws even where the answer is fixed, such as isReadOnly (always true) or getScale (always 0).
 * Answers that depend on the type use the column's java.sql.Types code. label and javaClass are
 * static and need no instance.
 */
package de.jalvilio.trip.jdbc;

import java.sql.SQLException;
import java.sql.Types;

/**
 * TRIPsql implementation of java.sql.ResultSetMetaData over the column meta data of a result.
 */
public class ResultSetMetaData extends AbstractWrapper implements java.sql.ResultSetMetaData
{
    private final ColMetaData[] cols;

    ResultSetMetaData(ColMetaData[] cols)
    {
        // A null array is taken as a result with no columns: getColumnCount gives 0 and every
        // index is rejected, instead of failing with a NullPointerException.
        this.cols = (cols == null) ? new ColMetaData[0] : cols;
    }

    private ColMetaData col(int column) throws SQLException
    {
        // Maps the 1-based JDBC index onto the array. With three columns, index 1 reads cols[0]
        // and index 3 reads cols[2], while 0 or 4 throw with SQLState.INVALID_PARAMETER.
        if (column < 1 || column > cols.length)
            throw new SQLException("Invalid column index " + column, SQLState.INVALID_PARAMETER);
        return cols[column - 1];
    }

    public int getColumnCount() { return cols.length; }
    /**
     * col is called here only for its index check; the fixed answers on these lines never depend
     * on the column.
     */
    public boolean isAutoIncrement(int column) throws SQLException { col(column); return false; }
    public boolean isSearchable(int column) throws SQLException { col(column); return true; }
    public boolean isCurrency(int column) throws SQLException { col(column); return false; }
    public boolean isReadOnly(int column) throws SQLException { col(column); return true; }
    public boolean isWritable(int column) throws SQLException { col(column); return false; }
    public boolean isDefinitelyWritable(int column) throws SQLException { col(column); return false; }
    public String getSchemaName(int column) throws SQLException { col(column); return ""; }
    public String getCatalogName(int column) throws SQLException { col(column); return ""; }
    public int getScale(int column) throws SQLException { col(column); return 0; }
    public String getColumnName(int column) throws SQLException { return col(column).getName(); }
    public String getColumnLabel(int column) throws SQLException { return label(col(column)); }
    public String getTableName(int column) throws SQLException { return col(column).getTableName(); }
    public int getColumnType(int column) throws SQLException { return col(column).getColumnType(); }
    public String getColumnTypeName(int column) throws SQLException { return col(column).getTypeName(); }

    public boolean isCaseSensitive(int column) throws SQLException
    {
        int t = col(column).getColumnType();
        // Only the two variable-length character types count as case sensitive; every other type
        // code gives false.
        return t == Types.VARCHAR || t == Types.LONGVARCHAR;
    }

    public int isNullable(int column) throws SQLException
    {
        return col(column).getIsNullable() ? columnNullable : columnNoNulls;
    }

    public boolean isSigned(int column) throws SQLException
    {
        int t = col(column).getColumnType();
        // Type codes not listed here, such as DECIMAL or BIGINT, are reported as unsigned.
        return t == Types.INTEGER || t == Types.NUMERIC || t == Types.SMALLINT;
    }

    public int getColumnDisplaySize(int column) throws SQLException
    {
        // A negative maxLen is reported as 0, so callers never see a negative size; getPrecision
        // uses the same value.
        return Math.max(col(column).maxLen, 0);
    }

    public int getPrecision(int column) throws SQLException
    {
        return Math.max(col(column).maxLen, 0);
    }

    public String getColumnClassName(int column) throws SQLException
    {
        ColMetaData c = col(column);
        // A class name stored on the column wins. Otherwise it is derived from the type, so a
        // NUMERIC column without one gives java.math.BigDecimal.
        return c.getClassName() != null ? c.getClassName() : javaClass(c.getColumnType()).getName();
    }

    /** The label of a column, or its name if it has no label. */
    static String label(ColMetaData c)
    {
        // An empty label counts as missing, so such a column still reports its name.
        return (c.lblName == null || c.lblName.length() == 0) ? c.getName() : c.lblName;
    }

    /** The class ResultSet.getObject returns for a column type. */
    static Class<?> javaClass(int type)
    {
        // INTEGER and SMALLINT both map to Integer; any type code not listed, such as VARCHAR,
        // falls back to String.
        switch (type)
        {
            case Types.INTEGER: case Types.SMALLINT: return Integer.class;
            case Types.NUMERIC: return java.math.BigDecimal.class;
            case Types.DATE: return java.sql.Date.class;
            case Types.TIME: return java.sql.Time.class;
            case Types.BOOLEAN: return Boolean.class;
            case Types.LONGVARBINARY: return byte[].class;
            default: return String.class;
        }
    }
}
