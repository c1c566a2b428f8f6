package com.talsatro.trip.jxp.database;

import java.util.Vector;

/**
 * The error messages reported for one phase of a database diagnosis.
 */
public class TdbErrorCheckPhase extends Vector<String>
{
	private static final long serialVersionUID = 0L;

	private final int m_phase;

	public TdbErrorCheckPhase(int phase)
	{
		m_phase = phase;
	}

	/** Returns the number of the diagnosis phase. */
	public int getPhaseId()
	{
		return m_phase;
	}
}
