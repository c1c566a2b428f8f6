package com.talsatro.trip.jxp.data;

import com.talsatro.trip.jxp.TdbException;
import com.talsatro.trip.jxp.session.TdbSession;

/**
 * One row of a {@link TdbTupleList}: value i of the row is value number
 * <i>row</i> of column field i.
 */
public class TdbTuple {

	private final TdbTupleList m_list;
	private final int m_row;
	private boolean m_deleted;

	TdbTuple(TdbSession session, TdbTupleList list, int row) {
		m_list = list;
		m_row = row;
	}

	void setDeleted(boolean deleted) {
		m_deleted = deleted;
	}

	/**
	 * @param column column index (0-based)
	 * @return the value of this row in the given column
	 */
	public String getValue(int column) throws TdbException {
		check();
		return m_list.getField(column).getValue(m_row);
	}

	/**
	 * @param column column index (0-based)
	 * @param value the new value of this row in the given column
	 */
	public void setValue(int column, String value) throws TdbException {
		check();
		m_list.getField(column).setValue(m_row, value);
	}

	private void check() throws TdbException {
		if (m_deleted) {
			throw new TdbException(-6, "The tuple has been removed from its tuple list.");
		}
	}
}
