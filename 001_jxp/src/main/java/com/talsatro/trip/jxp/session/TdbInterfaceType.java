package com.talsatro.trip.jxp.session;

/**
 * The kind of connection a session runs over, and the kind a session object requires.
 */
public enum TdbInterfaceType
{
	/** Any kind of connection. */
	ANY,
	/** A connection to a physical TRIP server (TRIPnet, web service or local). */
	PHYSICAL,
	/** A TRIPnet socket connection. */
	NET,
	/** A local (in-process) connection. */
	LOCAL,
	/** A TRIPxpi web service connection. */
	WEB,
	/** A connection to the TRIPgrid router. */
	GRID;

	/**
	 * Tells whether a connection of this type can serve objects that require the given type.
	 *
	 * @param required the type an object or operation requires.
	 * @return true if this type supports the required type.
	 */
	public boolean supports(TdbInterfaceType required)
	{
		if (required == ANY || required == this)
		{
			return true;
		}
		return required == PHYSICAL && (this == NET || this == LOCAL || this == WEB);
	}
}
