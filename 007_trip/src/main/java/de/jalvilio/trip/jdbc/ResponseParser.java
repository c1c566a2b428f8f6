package de.jalvilio.trip.jdbc;

import com.talsatro.trip.util.TfxLogger;

import de.jalvilio.trip.sql.TSqlResult;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * SAX handler that fetches one block of a statement's result per parseBlock call and turns the XML
 * response into a ValueMatrix, a fault, a success or a property. Parse state lives in fields and
 * is reused from block to block.
 */
public class ResponseParser extends DefaultHandler
{
	private java.sql.Statement stmt;
	private String statementType;
	private Connection conn;
	private XMLReader xr;
	private StringBuffer cdata = null;
	private ArrayList subFldValues = null;
	private boolean readCdata, dealingData;

	/*
	    * The following instance references represent the 3 different types of
	    * results that can be returned from the server.
	    */
	private ResultFault resFalse;
	private ResultSuccess resSuccess;
	private ResultProperty resProperty;
	private SQLDateForm _dateFormat = null;
	/*
	       * The ResponseParser Class will have ValueMatrix and ValueMatrix will have
	       * FieldValue objects
	       */
	ValueMatrix _valueMatrix;

	/*
	       * To parse the response block, we need to know the tosql metadata:
	       *  columns, and their data types, rows, etc..
	       *  tosql metadata for a result object is represented by an array of
	       *  ColMetadata objects and for a row by a RowMetaData.
	       */
	private ColMetaData[] cols;
	private RowMetaData[] rows;

	/*
	     * the number of rows contained in this block. This
	     * number (realRows) is the count of elements in the rows array.
	     */
	private int realRows;

	/*
		 * the total number of hits of the query and the number of the first
		 * hit contained in the current block
	     */
	private int totalHits;
	private int firstHit;

	/*
	      * The current row within the whole block, every time we parse a block, we
	      * need to set this to zero
	      */
	private int currow;

	private int curcol, currentRowCount;

	private String sFetchKeyOfCurCol;
	private boolean bCurColIsNull;

	private TSqlResult res;

	public static final int RESULTSET = 0;
	public static final int RESULTSUCCESS = 1;
	public static final int RESULTFALSE = -1;
	public static final int RESULTPROPERTY = 2;
	private int resultType;

	private String strXml;
	private String _strSql;
	private boolean _bAtEnd;
	private int blockNo, rowsPerBlock;

	int getCurBlockNo()
	{
		return blockNo;
	}

	void setCurBlockNo(int blkNo)
	{
		blockNo = blkNo;
	}

	int getTotalHits()
	{
		return totalHits;
	}

	int getFirstHit()
	{
		return firstHit;
	}

	void nextRow()
	{
		currow++;
	}

	protected TfxLogger getLogger()
	{
		return logger;
	}

	boolean isAtEnd()
	{
		return _bAtEnd;
	}

	int getCurrentRow()
	{
		return currow;
	}

	int getCurrentRowCount()
	{
		return currentRowCount;
	}

	ValueMatrix getValueMatrix()
	{
		return _valueMatrix;
	}

	int getRowsPerBlock()
	{
		// A value below 1 (unset or invalid) falls back to 20 rows per block.
		return rowsPerBlock < 1 ? 20 : rowsPerBlock;
	}

	void setRowsPerBlock(int rows)
	{
		rowsPerBlock = rows;
	}

	int getResultType()
	{
		return resultType;
	}

	String getStatementType()
	{
		return statementType;
	}

	/**
	 * get the i-th column meta data. 
	 * @param i -- 1 based index
	 * @return ColMetaData
	 */
	ColMetaData getColumnMetaData(int i)
	{
		return cols[i - 1];
	}

	/**
	 * get all col meta data
	 * @return cols
	 */
	ColMetaData[] getColumnMetaData()
	{
		return cols;
	}

	void setCurrentRow(int i)
	{
		currow = i;
	}

	private TfxLogger logger = JdbcLogger.createNullLogger();

	/**
	 * Builds a finished result from records already in memory. There is no statement, connection
	 * or XML reader, so parse and parseBlock cannot be used. All rows form one block that is
	 * already at its end.
	 */
	ResponseParser(ColMetaData[] cmd, int totalSubFlds, FieldValue[][] recs)
	{
		stmt = null;
		conn = null;
		xr = null;
		cdata = null;
		subFldValues = null;
		readCdata = false;
		dealingData = false;
		resFalse = null;
		resSuccess = null;
		resProperty = null;
		curcol = 0;
		currow = 0;
		sFetchKeyOfCurCol = null;
		res = null;
		strXml = null;
		_strSql = null;

		_valueMatrix = new ValueMatrix(recs);
		cols = cmd;
		rows = new RowMetaData[totalSubFlds];
		realRows = totalSubFlds;
		totalHits = totalSubFlds;
		firstHit = 1;
		_bAtEnd = true;
		blockNo = 1;
		rowsPerBlock = totalSubFlds;
		resultType = RESULTSET;
		currentRowCount = totalSubFlds;
	}

	ResponseParser(java.sql.Statement st) throws SAXException
	{
		stmt = st;
		// The statement must be this package's Statement, or the cast throws ClassCastException.
		conn = ((Statement) stmt)._conn;
		logger = conn.getLogger();
		
		currentRowCount = 0;

		xr = XMLReaderFactory.createXMLReader();
		try
		{
			String id = "http://xml.org/sax/features/validation";
			if (xr.getFeature(id))
			{

				logger.debug("Parser is validating.");
			}
			else
			{
				logger.debug("Parser is not validating.");
			}
		}
		catch (SAXNotRecognizedException e)
		{
			logger.debug("Can't tell."); // If you can't ask, you probably
			// aren't validating.
		}
		catch (SAXNotSupportedException e)
		{
			logger.debug("Wrong time to ask.");
		}
		// do not resolve external entities in server responses
		try
		{
			// External entities are turned off so server responses cannot pull in outside content.
			// If the reader rejects these features, this is only logged and parsing still goes
			// ahead.
			xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
			xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		}
		catch (SAXNotRecognizedException | SAXNotSupportedException e)
		{
			logger.debug("Cannot disable external entities.");
		}
		xr.setContentHandler(this);
		xr.setErrorHandler(this);
		// The formatter is read once here and handed to every ColMetaData built while parsing.
		_dateFormat = conn.getDateFormatter();
	}

	boolean parse(String sql) throws SQLException
	{
		// A new query always starts at block 1. A fetch size of 0 means 20 rows per block.
		blockNo = 1;
		rowsPerBlock = stmt.getFetchSize();
		if (rowsPerBlock == 0)
			rowsPerBlock = 20;
		_strSql = sql;
		return parseBlock();
	}

	boolean parseBlock() throws SQLException
	{
		if (_strSql == null)
		{
			throw new SQLException(
				"The sql statement string should not be null while reading the response block.",
				"22004");
		}

		logger.debug(
			"Try reading response block:sql=" + _strSql + "\n current setting: maxrows=" + rowsPerBlock + " theblockno=" + blockNo);

		res = conn._sql.execSQL(_strSql, rowsPerBlock, blockNo);
		if(!res.isSuccess())
			logger.debug("TSqlResult res.isSuccess=FALSE");
		

		byte[] xml = res.getXML();

		if (xml != null)
		{
			try
			{
				// The bytes are decoded with the connection's encoding. Since the parser then
				// reads characters, the encoding declared inside the XML is not used for decoding.
				strXml = new String(xml, conn._strEnc);
				if(strXml.length() <= 0)
					logger.debug("length of response xml string is zero.+\n"+res.getReturnMsg());
			}
			catch (Exception x)
			{
				throw new SQLException("Error while converting response xml[] to a string", "22000", x);
			}
		}
		else //fabricate a fault response, because data.xml is null
		{
			// Builds a Fault response by hand so a missing XML body takes the same path as a
			// server fault and ends as an SQLException carrying the return message.
			strXml = "<" + "?xml version=\"1.0\" encoding=\"ISO-8859-1\" ?>\n";
			strXml += "<Fault faultCode=\"00000\"\n";
			strXml += "      faultSource=\"TRIPJDBC::Low Level Error\"\n";
			strXml += "      faultContext=\"TSqlResult.getXML() is null.\">";
			strXml += res.getReturnMsg();
			strXml += ".</Fault>";
		}

		logger.debug("sqlstr=" + _strSql + "\nres=" + strXml + "\n");

		//parse the returned value
		try
		{
			parseXml();
		}
		catch (IOException iox)
		{
			logger.error("IO error while parsing response message.", iox);
			throw new SQLException("I/O error while parsing response message.", "22000", iox);
		}
		catch (SAXException sax)
		{
			logger.error("Parsing error while parsing response message.", sax);
			throw new SQLException("Error parsing response message.", "22000", sax);
		}

		if (resultType == RESULTSET)
		{
			_bAtEnd = !res.moreData();// ! more data
			// firstHit is the absolute number of the block's first row, e.g. 20 rows per block and
			// block 3 give 20*2+1 = 41.
			firstHit = rowsPerBlock * (blockNo - 1) + 1;
			currow =0;
			curcol = 0;
			logger.debug("Successful response with result set");
		}
		else if (resultType == RESULTFALSE)
		{
			if (resFalse != null)
			{
				throw new SQLException(resFalse.toString(), "22000");
			}
			else
			{
				throw new SQLException("Error in parsing response Block:" + strXml, "22000");
			}
		}
		else if (resultType == RESULTSUCCESS)
		{
			logger.debug("success response(no result set)");
		}
		else if (resultType == RESULTPROPERTY)
		{
			/*
			    * like RESULTSET, it returns one row, but only 2 columns: NAME, VALUE
			    * create a valueMatrix with resProperty info
			    */
			cols = new ColMetaData [2];
			// A property becomes one row with two VARCHAR columns (NAME, VALUE), 255 characters at
			// most, with no date formatter.
			cols[0] = new ColMetaData(1,"NAME","NAME","PROPERTY","VARCHAR",Types.VARCHAR,Types.VARCHAR,255,false,null);
			cols[1] = new ColMetaData(1,"VALUE","VALUE","PROPERTY","VARCHAR",Types.VARCHAR,Types.VARCHAR,255,false,null);
			
			FieldValue[][] afv = new FieldValue[1][2];
			afv [0][0] = new FieldValue(cols[0],Types.VARCHAR,resProperty.getName(),false);
			afv [0][1] = new FieldValue(cols[1],Types.VARCHAR,resProperty.getValue(),false);
			_valueMatrix = new ValueMatrix(afv);
			
			firstHit = 1;
			curcol = 0;
			currow = 0;
			_bAtEnd = true;
			totalHits = currentRowCount = _valueMatrix.getRowCount();
		}
		return true;
	}

	/*
	     ResponseParser implements the ContentHandler interface.
	     */
	/**
	 * Called at the start of the xml message.
	 */
	public void startDocument()
	{
		logger.debug("Start parsing a response block .");
	}

	/**
	 * Called at the end of the xml message.
	 */
	public void endDocument()
	{
		logger.debug("End parsing a response block. ");
	}

	/*
	    * Handles one element at a time and sets the parsing flags manually.
	    */
	public void startElement(
		String uri,
		String name,
		String qName,
		Attributes atts)
	{
		String elementName;
		// Without a namespace the local name may be empty, so the qualified name is used.
		if ("".equals(uri))
			elementName = qName;
		else
			elementName = name;
		if ("ResultSet".equals(elementName))
		{
			logger.debug("ResponseParser: ResultSet - startElement");
			resultType = RESULTSET;
		}
		else if ("ResultSetMetaData".equals(elementName))
		{
			logger.debug("ResponseParser: ResultSetMetaData - startElement");
			String srows = atts.getValue("rowCount");
			// A missing rowCount leaves -1. totalHits is taken only from block 1, so later blocks
			// keep that first count.
			int nrows = -1; //if numrows is not supplied we will have no idea bout total hits
			if (srows != null)
				nrows = Integer.parseInt(srows);

			statementType = atts.getValue("statementType");

			// Get the number of columns
			String scols = atts.getValue("columnCount");
			// columnCount is required. If it is missing or not numeric, parseInt throws
			// NumberFormatException, which leaves parse unchecked rather than as an SQLException.
			int ncols = Integer.parseInt(scols);

			_valueMatrix = new ValueMatrix(ncols);

			logger.debug(
				"ResponseParser: ResultSetMetaData - Matrix initialized for "
					+ ncols
					+ " columns.");

			/*
			 * The total hits are only taken from the first block.
			 */
			if (blockNo == 1)
				totalHits = nrows;

			// Resize the array to contain enough subfield meta data elements
			cols = new ColMetaData[ncols];

			readCdata = false;
		}
		else if ("ColumnMetaData".equals(elementName))
		{
			logger.debug("ResponseParser: ColumnMetaData - startElement");
			String sID = atts.getValue("ID");
			String scolumnName = atts.getValue("columnName");
			String scolumnLabel = atts.getValue("columnLabel");
			String stableName = atts.getValue("tableName");
			String scolumnType = atts.getValue("columnType");
			String smaxLength = atts.getValue("maxLength");
			String sisNullable = atts.getValue("isNullable");

			// ID is 1-based, so column 1 goes into cols[0].
			int idNo = Integer.parseInt(sID);

			int ct = 0;
			int alternateCt = 0;
			boolean isNullable = false;
			int ml;
			// A type name not listed here leaves ct at 0. Only NUMERIC, LONG VARCHAR and LONG
			// VARBINARY get an alternate type.
			if ("VARCHAR".equals(scolumnType))
				ct = Types.VARCHAR;
			else if ("INTEGER".equals(scolumnType))
				ct = Types.INTEGER;
			else if ("NUMERIC".equals(scolumnType))
			{
				ct = Types.NUMERIC;
				alternateCt = Types.DOUBLE;
			}
			else if ("DATE".equals(scolumnType))
				ct = Types.DATE;
			else if ("TIME".equals(scolumnType))
				ct = Types.TIME;
			else if ("LONG VARCHAR".equals(scolumnType))
			{
				ct = Types.LONGVARCHAR;
				alternateCt = Types.CLOB;
			}
			else if ("LONG VARBINARY".equals(scolumnType))
			{
				ct = Types.LONGVARBINARY;
				alternateCt = Types.BLOB;
			}
			// A missing or non-numeric maxLength becomes -1.
			if (smaxLength == null)
				ml = -1;
			else
			{
				try
				{
					ml = Integer.parseInt(smaxLength);
				}
				catch (Exception e)
				{
					ml = -1;
				}
			}

			// Only the exact string "true" marks a column nullable.
			if ("true".equals(sisNullable))
				isNullable = true;

			//create new column metadata object to represent information about the
			//current column within this row.
			cols[idNo - 1] =
				new ColMetaData(
					idNo,
					scolumnName,
					scolumnLabel,
					stableName,
					scolumnType,
					ct,
					alternateCt,
					ml,
					isNullable,
					_dateFormat);
			logger.debug(
				"COLMETADATA: id="
					+ idNo
					+ ",colname="
					+ scolumnName
					+ ",table="
					+ stableName
					+ ",colType="
					+ scolumnType
					+ ",maxlen="
					+ smaxLength
					+ ",nullable="
					+ sisNullable);
			readCdata = false;
		}
		else if ("ResultSetData".equals(elementName))
		{
			dealingData = true;
			readCdata = false;
		}
		else if ("Row".equals(elementName))
		{
			logger.debug("ResponseParser: Row - startElement");
			//get the row info from the element attributes
			String srowNumber = atts.getValue("rowNumber");
			String srecordNumber = atts.getValue("recordNumber");
			String spartNumber = atts.getValue("partNumber");

			// A missing attribute counts as 0. A non-numeric one is logged and also stays 0.
			if (srowNumber == null)
				srowNumber = "0";
			if (srecordNumber == null)
				srecordNumber = "0";
			if (spartNumber == null)
				spartNumber = "0";

			int rn = 0;
			int recno = 0;
			int pn = 0;
			try
			{
				rn = Integer.parseInt(srowNumber);
			}
			catch (NumberFormatException nfe)
			{
				logger.error("Failed to format row number as integer.", nfe);
			}
			try
			{
				recno = Integer.parseInt(srecordNumber);
			}
			catch (NumberFormatException nfe)
			{
				logger.error("Failed to format record number as integer.", nfe);
			}
			try
			{
				pn = Integer.parseInt(spartNumber);
			}
			catch (NumberFormatException nfe)
			{
				logger.error("Failed to format part number as integer.", nfe);
			}

			// rowNumber is absolute, currow is relative to the block, e.g. row 45 in block 3 with
			// 20 rows per block gives 45 - 40 = 5.
			currow = rn - ((blockNo -1) * rowsPerBlock);
			logger.debug("currow="+currow);
			
			_valueMatrix.beginRow(new RowMetaData(rn, recno, pn));

			readCdata = false;
		}
		else if ("Column".equals(elementName))
		{
			logger.debug("ResponseParser: Column - startElement");

			//Create a new array list that will contain subfield values
			//Use the default array list capacity of 10 members
			//The capacity will automatically be extended if needed
			subFldValues = new ArrayList();

			String sid = atts.getValue("ID");
			int nid = 0;
			try
			{
				nid = Integer.parseInt(sid);
			}
			catch (NumberFormatException nfe)
			{
				logger.error("Failed to format part number as integer.", nfe);
			}

			curcol = nid;

			// When fetchKey is present, the value is loaded with a separate request in endElement
			// instead of being read from the text.
			sFetchKeyOfCurCol = atts.getValue("fetchKey"); //not null, means, deferred for lob retrieval
			
			String strAttrNull = atts.getValue("null"); //null or "" or null attr
			if (strAttrNull != null)
			{
				// Only the literal value "null" marks the column as null. Any other value, or no
				// attribute, means not null.
				bCurColIsNull = strAttrNull.equals("null");
			}
			else
			{
				bCurColIsNull = false;
			}
			readCdata = true;
			// Clears the buffer so text gathered for an earlier element does not leak into this
			// column.
			cdata.setLength(0);
		}
		else if ("P".equals(elementName))
		{
			readCdata = true;
		}
		else if ("Fault".equals(elementName))
		{
			resultType = RESULTFALSE; //its a fault.
			String strCode = atts.getValue("faultCode");
			String strSource = atts.getValue("faultSource");
			String strContext = atts.getValue("faultContext");
			resFalse = new ResultFault(strCode);
			resFalse.setSource(strSource);
			resFalse.setContext(strContext);
			readCdata = true;
		}
		else if ("Success".equals(elementName))
		{
			resultType = RESULTSUCCESS;
			readCdata = true;
		}
		else if ("property".equals(elementName))
		{
			resultType = RESULTPROPERTY;
			String strPropName = atts.getValue("name");
			resProperty = new ResultProperty(strPropName,null);
			/*
			 * use propName to set the resutltset's meta data (name, value will be 2 columns) 
			 * */
			readCdata = true;
		}
	}
	/**
	 * The end element.
	 *
	 * @param uri The namespace.
	 * @param name The element name.
	 */
	public void endElement(String uri, String name, String qName)
	{
		String elementName;
		if ("".equals(uri))
			elementName = qName;
		else
			elementName = name;
		if ("Column".equals(elementName))
		{
			logger.debug("ResponseParser: Column - endElement");

			logger.debug(
				"currow="
					+ currow
					+ ";curcol="
					+ curcol
					+ ";sFetchKeyOfCurCol"
					+ sFetchKeyOfCurCol
					+ ";subFldVlaus.size="
					+ subFldValues.size());

			//create a FieldValue object to represent the current value
			FieldValue fvObj = new FieldValue(cols[curcol - 1]);

			//add the FieldValue to it's position within the current row's field array
			_valueMatrix.setValue(curcol, fvObj);

			if (sFetchKeyOfCurCol == null) //Not lob type
			{
				//test if subfields exist for this value and if so process them or if value was passed as
				//CDATA section then just grab that value and use it.
				if (subFldValues.size() > 0 && !bCurColIsNull)
				{

					// Only LONGVARCHAR joins all subfields, separated by '\n' with no trailing
					// newline, e.g. ["a","b"] gives "a\nb". Other types use just the first one;
					// the full list is still kept with setSubFldsValue.
					if (fvObj.getColMetaData().colType == Types.LONGVARCHAR)
					{
						//in case of JDBC type is LONGVARCHAR, the field value is not extended in detail lines.
						//therefore, we need to reassemble field value from several lines 

						StringBuffer tempSB = new StringBuffer();
						for (int i = 0; i < subFldValues.size(); i++)
						{
							tempSB.append((String) subFldValues.get(i));
							if (i + 1 < subFldValues.size())
								tempSB.append('\n');
						}
						fvObj.setFldValue(tempSB.toString());
					}
					else
						fvObj.setFldValue((String) subFldValues.get(0));
				}
				else
				{
					fvObj.setFldValue(cdata.toString());
				}
			} else {
				// One extra server call per LOB column. If materializing fails, the error is
				// logged, the value stays unset and parsing continues.
				TSqlResult lob = conn._sql.getObject(sFetchKeyOfCurCol);
				try
				{
					fvObj.setFldValueBytes(lob.getDataObject());
				}
				catch (java.sql.SQLException sqlx)
				{
					logger.error("Error materializing large object.", sqlx);
				}
				sFetchKeyOfCurCol = null; //to indicate the next fetch is not lob
				// type
			}
			fvObj.setSubFldsValue(subFldValues);
			subFldValues = null;
		}
		else if ("Fault".equals(elementName))
		{
			resFalse.setMessage(cdata.toString());
		}
		else if ("Success".equals(elementName))
		{
			resSuccess = new ResultSuccess(cdata.toString());
		}
		else if ("property".equals(elementName))
		{
			resProperty.setValue(cdata.toString());
		}
		else if ("ResultSet".equals(elementName)) {
			
			logger.debug("ResponseParser: ResultSet - endElement");

			// The row count is updated only once the whole ResultSet element has ended.
			currentRowCount = _valueMatrix.getRowCount();
			logger.info("ResponseParser: Got a result set block with "+currentRowCount+" rows.");
		}
		else if ("P".equals(elementName))
		{
			//stop reading data if the end element for "P" is found.
			readCdata = false;

			//add cdata to list of subfield values for this value then reset cdata to prepare
			//for next subfield if it exists
			subFldValues.add(cdata.toString());
			// The buffer is reset for the next subfield. With readCdata off, text between P
			// elements is not collected.
			cdata.setLength(0);
		}
	}
	/**
	 * Called when character data is encountered.
	 */
	public void characters(char[] ch, int start, int length)
	{
		// The parser may deliver one text node in several chunks, so the pieces are appended.
		if (readCdata)
			cdata.append(ch, start, length);
	}

	/**
	 * Set up handlers and parser, parse XML request
	 * @throws SAXException
	 * @throws IOException
	 */
	public void parseXml() throws SQLException, IOException, SAXException
	{
		// The buffer is created once and reused for every block, and cleared before each parse.
		if (cdata == null)
		{
			cdata = new StringBuffer(128);
		}
		else
		{
			cdata.setLength(0);
		}
		readCdata = false;
		dealingData = false;

		if (strXml == null)
		{
			throw new SQLException(
				"Cannot parse a NULL message object.",
				"22004");
		}
		
		Reader sr = new StringReader(strXml);
		// Parsing is synchronous. The callbacks above fill this object's fields before parse
		// returns.
		xr.parse(new InputSource(sr));
		logger.debug("Message parsed.");
	}
}
