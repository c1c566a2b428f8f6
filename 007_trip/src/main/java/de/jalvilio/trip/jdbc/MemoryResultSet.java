package de.jalvilio.trip.jdbc;

import java.sql.SQLException;
import java.sql.Types;
import java.util.Vector;

/**
 * Class {@code MemoryResultSet} extends {@code ResultSet} to produce 
 * a result set which does not depend on a connection to the Trip server.
 */
public class MemoryResultSet extends ResultSet {

// stuff used while assembling
private Vector      m_vColMetaData = new Vector();
/**
 * Assembly order is defineColumn for each column, then buildTableStart, then buildTableAddRow for
 * each row, then buildTableEnd. Vectors collect the data and the last two steps turn it into
 * arrays.
 */
private ColMetaData[] m_aColMetaData;
private Vector      m_vFieldValue  = new Vector();
private	FieldValue[][]	m_aFieldValue;
private	int				m_nRows;

/**
 * Method {@code defineColumn} indicates that a column is described within
 * this result set.
 * In order for rows to be added, columns need to be defined first.
 * Columns are numbered starting at 1, and need to be defined in the order
 * in which they occur in the result set.
 */

protected void defineColumn(String  strTable,
                      int           colID,
                      String        strColName,
                      int  colJdbcType,
                      boolean  isNullable) {
// Type name and maximum length depend on the JDBC type.
String strTypeName = "VARCHAR";
// Types not listed keep the name VARCHAR and length 255, while the JDBC type code is stored as
// given.
int    nMaxLen     = 255;

switch (colJdbcType) {
case Types.VARCHAR:
    break; 
case Types.LONGVARCHAR: 
    strTypeName = "LONG VARCHAR";
    nMaxLen     = Integer.MAX_VALUE;
    break;
case Types.NUMERIC:
    strTypeName = "NUMERIC";
    nMaxLen     = 4;
    break;
case Types.INTEGER:
    strTypeName = "INTEGER";
    nMaxLen     = 4;
    break;

case Types.DATE:
    strTypeName = "DATE";
    nMaxLen     = 12;
    break;

case Types.TIME:
    strTypeName = "TIME";
    nMaxLen     = 8;
    break;

case Types.LONGVARBINARY:
    strTypeName = "LONG VARBINARY";
    nMaxLen     = Integer.MAX_VALUE;
    break;
} // end datatype switch

m_vColMetaData.add( new ColMetaData( colID, strColName, strColName, strTable,
        strTypeName, colJdbcType, colJdbcType, nMaxLen, isNullable, null ));

} // end defineColumn()


/**
 * Unofficial method for access to colmetadata.
 */
ColMetaData getColMetaData( int nColIdx) {
    // nColIdx is 1-based. It reads the Vector, so it also works before buildTableStart.
    return (ColMetaData)m_vColMetaData.get( nColIdx - 1 );
}

protected void buildTableStart() {
	// Here, column metadata is available.
	// Convert this from Vector to array
	m_aColMetaData = new ColMetaData[ m_vColMetaData.size() ];
	for (int i=0; i<m_vColMetaData.size(); i++)
		m_aColMetaData[ i ] = (ColMetaData)m_vColMetaData.get( i );
}

void buildTableAddRow(FieldValue[] values) throws
    SQLException {
	// m_aColMetaData is null until buildTableStart, so adding a row earlier throws
	// NullPointerException. Each row must hold exactly one value per defined column.
	if (values.length != m_aColMetaData.length ) {
	    String msg = "Internal error: Incorrect number of rows (was "
			+ values.length + ", expected "
			+ m_aColMetaData.length + ")";
	    throw new SQLException( msg, "22000" );	// use generic internal exception code
	}
	// add FieldValue-s to vector
	m_vFieldValue.add( values );
}

protected void buildTableEnd() {
	// Here, field value data is available.
	m_nRows = m_vFieldValue.size();
	
	// Only the outer arrays are new. The FieldValue objects are shared with the arrays passed to
	// buildTableAddRow.
	m_aFieldValue = new FieldValue[m_nRows][ m_aColMetaData.length ];
	for (int i=0; i<m_nRows; i++) {
		FieldValue[] rowData = (FieldValue[])m_vFieldValue.get( i );
		for (int j=0; j<m_aColMetaData.length; j++)
			m_aFieldValue[i][j] = rowData[j];
	}
	// Complete assembly
	parser = new ResponseParser( m_aColMetaData, m_nRows, m_aFieldValue );
	// The cursor starts before the first row. buildIndexMapping runs only once the column metadata
	// is final.
	current_row    = 0;
	current_column = 0;
	buildIndexMapping();
} // end buildTableEnd()


}
