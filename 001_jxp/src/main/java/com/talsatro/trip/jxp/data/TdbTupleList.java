/*
 * Presents a set of structured fields of one component as a table, with each field as a column and
 * each value index as a row. The field list comes either from a delimited name string or from a
 * named field group in a database design. The `initialize` method resolves the names and pads
 * shorter columns, so every column holds the same number of values. Row tuples are created lazily,
 * cached by index and kept in step with the column values by `insert`, `append` and `remove`.
 * Changing the definition or the component runs `initialize` again and rebuilds the column list
 * and the cache.
 */
package com.talsatro.trip.jxp.data;

import com.talsatro.trip.jxp.TdbException;
import com.talsatro.trip.jxp.TdbFieldType;
import com.talsatro.trip.jxp.database.TdbDatabaseDesign;
import com.talsatro.trip.jxp.database.TdbFieldGroupDesign;
import com.talsatro.trip.jxp.session.TdbSession;

import java.util.ArrayList;

/**
 * Provides access to list of structured fields.  
 */
public class TdbTupleList 
{
	private TdbComponent m_component;
	/**
	 * Columns in definition order; every entry was checked to be a TdbStructuredField.
	 */
	private ArrayList<TdbField> m_fields;
	/**
	 * One slot per row, so its size is the row count; a slot stays null until `get` first builds
	 * the tuple for that row.
	 */
	private ArrayList<TdbTuple> m_tupleCache;
	private TdbSession m_session;
	/**
	 * Normalized definition: the resolved field names joined by ';', whatever delimiters the
	 * caller used.
	 */
	private String m_strDefinition;
	
	public TdbTupleList (TdbSession session, TdbComponent cmp, String strFieldList) throws TdbException
	{
		m_session = session;
		m_component = cmp;
		initialize (strFieldList);
	}

	/**
	 * Every field named by the group that the component lacks is first created from the database
	 * design, so `initialize` can resolve all of them; an unknown group fails with code -6.
	 */
	public TdbTupleList (TdbSession session, TdbComponent cmp, TdbDatabaseDesign db, String fieldGroupName) throws TdbException
	{
		TdbFieldGroupDesign fgroup = db.getFieldGroupByName (fieldGroupName);
		if (null == fgroup) throw new TdbException (-6, "Unknown field group \"" + fieldGroupName + "\"");
		
		StringBuilder sb = new StringBuilder ();
		for (String name : fgroup.getFields ()) 
		{
			if (sb.length () > 0) sb.append (";");
			sb.append (name);
			if (cmp.getField (name) == null) cmp.createField (db.getFieldByName (name));
		}
		
		m_session = session;
		m_component = cmp;
		initialize (sb.toString ());
	}

	/**
	 * Returns the index of the first character at or after `offset` that matches any delimiter, or
	 * -1 when none follows.
	 */
	private int indexOfAny (String str, char[] delims, int offset)
	{
		for (int i = offset; i < str.length(); i++) 
		{
            char ch = str.charAt(i);
            for (int j = 0; j < delims.length; j++) 
            {
                if (delims[j] == ch) 
                {
                    return i;
                }
            }
        }
        return -1;
	}
	
	/**
	 * Splits on ';' or ','; for example "a,b;c" yields three columns and the definition "a;b;c".
	 * The segment after the last delimiter is handled after the loop, and an empty one, as in
	 * "a;", is ignored. An unknown or non-structured name throws before the counts are touched.
	 */
	private void initialize (String strFieldList) throws TdbException
	{
		char [] delims = {';', ',' };
		StringBuilder sb = new StringBuilder ();
		
		m_strDefinition = "";
		m_fields = new ArrayList<TdbField> ();
		m_tupleCache = new ArrayList<TdbTuple> ();

		int start = 0, end = 0;
		while ((end = indexOfAny (strFieldList, delims, start)) > 0)
		{
			String strFieldName = strFieldList.substring (start, end);
			TdbField fld;
			if ((fld = m_component.getField (strFieldName)) == null) 
				throw new TdbException ("Unknown field \"" + strFieldName + "\"");
			if (!(fld instanceof TdbStructuredField)) 
				throw new TdbException (-6, "The type of the field \"" + fld.getName () + "\" is not valid for a tuple list.");
			m_fields.add (fld);
			if (sb.length () > 0) sb.append (";");
			sb.append (fld.getName ());
			start = end+1;
		}
		end = strFieldList.length () - 1;
		if (end >= start)
		{
			String strFieldName = strFieldList.substring (start);
			if (strFieldName.length () > 0)
			{
				TdbField fld;
				if ((fld = m_component.getField (strFieldName)) == null) 
					throw new TdbException ("Unknown field \"" + strFieldName + "\"");
				if (!(fld instanceof TdbStructuredField)) 
					throw new TdbException (-6, "The type of the field \"" + fld.getName () + "\" is not valid for a tuple list.");
				m_fields.add (fld);
				if (sb.length () > 0) sb.append (";");
				sb.append (fld.getName ());
			}				
		}
		m_strDefinition = sb.toString ();
		// nMin and nMax are the smallest and largest value counts over all columns; nMin takes the
		// first column's count so that it does not stay at zero.
		int nMin = 0, nMax = 0;
		int [] aCounts = new int [m_fields.size ()];
		for (int i=0; i<m_fields.size (); i++)
		{
			TdbField fld = m_fields.get (i);
			int nCount = fld.getValueCount ();
			nMax = nCount > nMax ? nCount : nMax;
			if (i == 0 || nCount < nMin) nMin = nCount;
			aCounts [i] = nCount;
		}
		
		// Pad shorter fields with empty values so all columns have the same row count
		if (nMin != nMax)
		{
			for (int i=0; i<m_fields.size (); i++)
			{
				TdbField fld = m_fields.get (i);
				// Appends empty strings to the component's own fields, so this changes the data as
				// well as the view. For example, counts 3 and 1 give the second column two empty
				// values.
				for (int j=aCounts [i]+1; j<=nMax; j++) 
				{
				    if (!(fld instanceof TdbStructuredField))
				        throw new TdbException (-6, "The type of the field \"" + fld.getName () + "\" is not valid for a tuple list.");
					fld.appendValue ("");
				}
			}
		}
		
		// Row count becomes nMax; earlier cached tuples are dropped and built again on demand.
		for (int i=0; i<nMax; i++) m_tupleCache.add (null);
	}
	
	TdbField getField (int index) throws TdbException 
	{
		if (index < 0 || index >= m_fields.size ()) 
			throw new TdbException (-6, "Tuple list column index " + index + " is out of bounds.");
	    return m_fields.get (index);
    }

	public String getDefinition () 
	{
    	return m_strDefinition;
    }

	public void setDefinition (String strFieldList) throws TdbException 
    {
		if (strFieldList == null) throw new NullPointerException ("The tuple list definition cannot be a null reference.");
		// A definition that differs only in letter case is treated as unchanged and keeps the
		// current columns and cache.
		if (strFieldList.equalsIgnoreCase (m_strDefinition)) return;
		initialize (strFieldList);
    }

	public TdbComponent getComponent () 
	{
    	return m_component;
    }

	public void setComponent (TdbComponent cmp) throws TdbException 
    {
		if (cmp == null) throw new NullPointerException ("The tuple list component canot be a null reference.");
		if (m_component == cmp) return;
		m_component = cmp;
		initialize (m_strDefinition);
    }

	public int getColumnCount ()
    {
	    return m_fields.size ();
    }

	public int getRowCount ()
    {
	    return m_tupleCache.size ();
    }

	public String getColumnName (int index) throws TdbException
    {
		if (index < 0 || index >= m_fields.size ()) 
			throw new TdbException (-6, "Tuple list index " + index + " is out of bounds.");
		return m_fields.get (index).getName ();
    }

	public TdbFieldType getColumnType (int index) throws TdbException
    {
		if (index < 0 || index >= m_fields.size ()) 
			throw new TdbException (-6, "Tuple list index " + index + " is out of bounds.");
		return m_fields.get (index).getType ();
    }
	
	/**
	 * Builds the tuple on first access and then returns the same cached instance for that row
	 * index.
	 */
	public TdbTuple get (int tupleIndex) throws TdbException
	{
		TdbTuple t = null;
	    if (tupleIndex < 0 || tupleIndex >= getRowCount ())
	    	throw new TdbException (-6, "Tuple list index " + tupleIndex + " is out of bounds.");
	    if (m_tupleCache.get (tupleIndex) == null) 
	    {
	    	t = new TdbTuple (m_session, this, tupleIndex);
	    	m_tupleCache.set (tupleIndex, t);
	    }
	    else
	    	t = m_tupleCache.get (tupleIndex);
	    return t;
	}

	/**
	 * Accepts an index equal to the row count, which appends. Otherwise each column gets an empty
	 * value at that index and the cache gets a null slot, so later rows move up by one.
	 */
	public TdbTuple insert (int tupleIndex) throws TdbException
    {
	    if (tupleIndex < 0 || tupleIndex > getRowCount ())
	    	throw new TdbException (-6, "Tuple list index " + tupleIndex + " is out of bounds.");
	    if (tupleIndex == getRowCount ())
	    	append ();
	    else
	    {
		    for (int i=0; i<m_fields.size (); i++) m_fields.get (i).insertValue (tupleIndex, "");
	    	m_tupleCache.add (tupleIndex, null);
	    }
	    return get (tupleIndex);
    }

	public TdbTuple append () throws TdbException
    {
	    for (int i=0; i<m_fields.size (); i++) m_fields.get (i).appendValue ("");
    	m_tupleCache.add (null);
	    return get (getRowCount () - 1);
    }

	/**
	 * Removes the value from every column, marks any cached tuple for the row as deleted and
	 * removes its slot, so later rows move down by one.
	 */
	public void remove (int tupleIndex) throws TdbException
    {
	    if (tupleIndex < 0 || tupleIndex >= getRowCount ())
	    	throw new TdbException (-6, "Tuple list index " + tupleIndex + " is out of bounds.");
	    for (int i = 0; i < m_fields.size (); i++) m_fields.get (i).removeValue (tupleIndex);
	    TdbTuple t;
	    if ((t = m_tupleCache.get (tupleIndex)) != null) t.setDeleted (true);
	    m_tupleCache.remove (tupleIndex);
    }	
}
