package de.jalvilio.trip.jdbc;

/**
 * Meta data of one result row: its row number in the whole result and
 * the TRIP record and part number it comes from.
 */
public class RowMetaData
{
    private final int rowNumber;
    private final int recordNumber;
    private final int partNumber;

    public RowMetaData(int rowNumber, int recordNumber, int partNumber)
    {
        this.rowNumber = rowNumber;
        this.recordNumber = recordNumber;
        this.partNumber = partNumber;
    }

    public int getRowNumber()
    {
        return rowNumber;
    }

    public int getRecordNumber()
    {
        return recordNumber;
    }

    public int getPartNumber()
    {
        return partNumber;
    }
}
