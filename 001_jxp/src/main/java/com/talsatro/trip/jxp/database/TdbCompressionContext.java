package com.talsatro.trip.jxp.database;

import com.talsatro.trip.jxp.TdbException;
import com.talsatro.trip.jxp.internal.utils.DOMSink;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Collects the state of a compression run from server nodes: HANDLE supplies the handle, and each
 * CONT supplies progress.
 */
public class TdbCompressionContext implements DOMSink
{
	/** Creates a simple compression context.
	  */
	public TdbCompressionContext()
	{
		m_handle = "";
		m_newname = "";
		m_started = false;
		// Starts true so that isComplete stays false until a CONT node reports a VALUE other than
		// "T".
		m_more = true;
		m_keep = true;
		m_unindexed = false;
	}

	/** Returns true if the compression process was started at least once.
	  * @return
	  *		The function returns true if the function TdbPhysicalContext.cont
	  * was called at least once for the context.
	  */
	public boolean isStarted()
	{
		return m_started;
	}

	/** Returns true if the compression is completed.
	  * @return
	  *		The function returns true if the last call of the function
	  * TdbPhysicalContext.cont reported completion of the compression
	  * process.
	  */
	public boolean isComplete()
	{
		return !m_more;
	}

	/** Returns true if the compression operation is signaled to have
	  * unindexed records in the result.
	 * @return
	 *		The function returns true if the compressed database has
	 * unindexed records.
	 */
	public boolean hasUnindexedRecords()
	{
		return m_unindexed;
	}

	/** Returns the new name of the database to be created during the
	  * compression operation.
	  * @return
	  *		The function returns the name for the output database to
	  * create with the function TdbPhysicalContext.cont.
	  */
	public String getNewName()
	{
		return m_newname;
	}

	/** Sets the name for the new .tdb file to create.
	  * @param filename
	  *		A string with the name for the output database file for
	  * the compression operation.
	  */
	public void setNewName(String filename)
	{
		m_newname = filename;
	}

	/** Returns the number of records of the database to be processed by the
	  * compression operation.
	  * @return
	  *		The function returns the number of records to process.
	  */
	public int getMaxRecs()
	{
		return m_max;
	}

	/** Returns the progress count as returned from the last call of the
	  * function TdbPhysicalContext.cont.
	  * @return
	  *		The function returns the progress counter with a number
	  * of records processed by a compression operation.
	  */
	public int getProgress()
	{
		return m_current;
	}

	/** Returns true if the compression keeps also the original
	  * record IDs.
	 * @return
	 *		true or false
	 */
	public boolean getKeepRecordIds()
	{
		return m_keep;
	}

	/** Sets the flag if the compression keeps the original record IDs.
	 * @param keep
	 *		Pass true or false
	 */
	public void setKeepRecordIds(boolean keep)
	{
		m_keep = keep;
	}

	/**
	 * Handle ID from the HANDLE node; it is empty until one arrives.
	 */
	protected String getContext()
	{
		return m_handle;
	}

	@Override
	public void sinkNode(Node n, Object arg)
		throws TdbException
	{
		String name = n.getNodeName();
		// Any node marks the context as started, including names that are not handled below.
		m_started = true;
		if (name.equals("HANDLE"))
		{
			Element elem = (Element)n;
			m_handle = elem.getAttribute("ID");
			// getAttribute returns "" for a missing attribute, so a missing or non-numeric MAX
			// throws the unchecked NumberFormatException, not TdbException.
			m_max = Integer.parseInt(elem.getAttribute("MAX"));
			// In HANDLE, VALUE flags unindexed records; in CONT it means more work remains. Only
			// the exact string "T" counts as true.
			m_unindexed = elem.getAttribute("VALUE").equals("T");
		} else
		if (name.equals("CONT"))
		{
			Element elem = (Element)n;
			m_more = elem.getAttribute("VALUE").equals("T");
			m_max = Integer.parseInt(elem.getAttribute("MAX"));
			m_current = Integer.parseInt(elem.getAttribute("ID"));
		}
	}

	private String m_handle;
	private String m_newname;
	private boolean m_started;
	private boolean m_more;
	private boolean m_keep;
	private boolean m_unindexed;
	private int m_max;
	private int m_current;
}
