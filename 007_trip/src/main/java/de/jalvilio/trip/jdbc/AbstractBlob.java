/*
 * Finds a byte pattern in a Blob by reading every byte from the start position to the end and
 * checking each offset in turn. length() and getBytes() come from the subclass. All four writing
 * methods throw SQLFeatureNotSupportedException.
 */
package de.jalvilio.trip.jdbc;

import java.io.OutputStream;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;

/**
 * TRIPsql JDBC Blob methods: pattern search, and the (unsupported) writing methods.
 */
public abstract class AbstractBlob implements java.sql.Blob
{
    /**
     * Returns the 1-based position of pattern in this Blob at or after start, or -1.
     */
    public long position(byte[] pattern, long start) throws SQLException
    {
        long len = length();
        // start may be len + 1, one past the end, so an empty pattern can still match there; with
        // len 10, starts 1 to 11 pass.
        if (start < 1 || start > len + 1)
            throw new SQLException("Invalid starting position " + start, SQLState.INVALID_PARAMETER);
        if (pattern == null)
            return -1;
        if (pattern.length == 0)
            return start;
        // With len 10 and start 8 only 3 bytes remain, so a 4-byte pattern returns -1 without
        // reading any data.
        if (len - start + 1 < pattern.length)
            return -1;
        byte[] data = getBytes(start, (int) (len - start + 1));
        outer:
        for (int i = 0; i + pattern.length <= data.length; i++)
        {
            for (int j = 0; j < pattern.length; j++)
                if (data[i + j] != pattern[j])
                    continue outer;
            // data begins at start, so offset i becomes position start + i; a match at i = 2 from
            // start 5 returns 7.
            return start + i;
        }
        return -1;
    }

    public int setBytes(long pos, byte[] bytes) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public int setBytes(long pos, byte[] bytes, int offset, int len) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public OutputStream setBinaryStream(long pos) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void truncate(long len) throws SQLException { throw new SQLFeatureNotSupportedException(); }
}
