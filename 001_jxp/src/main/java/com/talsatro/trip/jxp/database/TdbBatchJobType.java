package com.talsatro.trip.jxp.database;

import com.talsatro.trip.jxp.TdbException;

/** <p>This enumeration type is used to reflect the currently defined batch
  * job types.
  *
  */
public enum  TdbBatchJobType
{
	/** Generates an incremental index for a dated document database. This is
	 * essentially and update of the index.
	 */
	INDEX(1),

	/** Recreates the search index for a document database.
	 */
	REINDEX(2),

	/** Processes an incremental load of a dated document database. This
	 * creates/updates records in the search index.
	 */
	LOAD(3),

	/** Chains a LOAD and INDEX job and creates new date related records
	 * from documents and updates the indexes for the new records.
	 */
	LOAD_INDEX(4),

	/** Chains a LOAD and REINDEX job and creates new date related records
	 * from documents and recreates the index of the database based on all
	 * date related records in the database.
	 */
	LOAD_REINDEX(5);

	private TdbBatchJobType(int val)
	{
		m_val = val;
	}

	public int getValue()
	{
		return m_val;
	}

	/**
	 * Inverse of getValue. Any value outside 1..5 raises TdbException with code -6 instead of
	 * returning null.
	 */
	public static TdbBatchJobType fromValue(int value)
		throws TdbException
	{
		if (1 == value )
			return INDEX;
		else
		if (2 == value )
			return REINDEX;
		else
		if (3 == value )
			return LOAD;
		else
		if (4 == value )
			return LOAD_INDEX;
		else
		if (5 == value )
			return LOAD_REINDEX;
		throw new TdbException(-6, "Invalid TdbBatchJobType value");
	}

	private final int m_val;
}
