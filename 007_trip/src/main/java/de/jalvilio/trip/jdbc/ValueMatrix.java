/*
 * Stores result field values as a growing list of fixed-width rows numbered from 1, with a
 * parallel list of per-row meta data. A row is built by calling beginRow, which appends an empty
 * row and makes it current, then setValue for its columns.
 */
package de.jalvilio.trip.jdbc;

import java.util.Vector;

/**
 * Holds the field values of a result as rows of columns, together with
 * the meta data of each row.
 */
class ValueMatrix
{
    protected ValueMatrix(int nMaxColumns)
    {
        m_nMaxColumns = nMaxColumns;
        m_values = new Vector<FieldValue[]>();
        m_vRowInfo = new Vector<RowMetaData>();
        m_nCurRow = 0;
    }

    /**
     * Wraps an existing two-dimensional array, taking the width from its first row, or 0 when
     * there are no rows.
     */
    protected ValueMatrix(FieldValue[][] mtrx)
    {
        int nRows = mtrx.length;

        m_nMaxColumns = (nRows > 0) ? mtrx[0].length : 0;
        m_values = new Vector<FieldValue[]>();
        m_vRowInfo = new Vector<RowMetaData>();

        int i;
        for (i = 0; i < nRows; i++)
            m_values.add(mtrx[i]);
    }

    protected void beginRow(RowMetaData rmd)
    {
        FieldValue[] aValue = new FieldValue[m_nMaxColumns];
        m_values.add(aValue);
        m_vRowInfo.add(rmd);
        // The 1-based number of the row just added, so setValue always writes into the newest row.
        m_nCurRow = m_values.size();
    }

    protected void setValue(int nCol, FieldValue value)
    {
        // Columns are 1-based: with 3 columns only 1 to 3 pass, and column 3 goes to index 2.
        if ((nCol < 1) || (nCol > m_nMaxColumns))
            throw new ArrayIndexOutOfBoundsException(nCol);

        FieldValue[] aValue = (FieldValue[]) m_values.get(m_nCurRow - 1);

        aValue[nCol - 1] = value;
    }

    protected int getRowCount()
    {
        return m_values.size();
    }

    protected int getColumnCount()
    {
        return m_nMaxColumns;
    }

    /**
     * Both indices are 1-based; values out of range fail in the Vector or array access.
     */
    protected FieldValue getValue(int nRow, int nCol)
    {
        FieldValue[] aValue = (FieldValue[]) m_values.get(nRow - 1);

        return aValue[nCol - 1];
    }

    protected RowMetaData getRowInfo(int nRow)
    {
        return (RowMetaData) m_vRowInfo.get(nRow - 1);
    }

    // Attributes
    private int m_nMaxColumns;
    Vector m_vRowInfo; // Elements of type RowMetaData
    Vector m_values; // Elements of type FieldValue[]
    int m_nCurRow; // Helper to construct the matrix
}
