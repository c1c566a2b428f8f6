package com.talsatro.trip.jxp.session;

/**
 * Kinds of server notifications.
 */
public enum TdbNotificationType
{
	/** All notification kinds. */
	ALL,
	/** Search and sort progress messages (comforters). */
	COMFORTER,
	/** Graph analysis progress. */
	GRAPH_ANALYSIS;

	/**
	 * Tells whether this type includes the given one.
	 *
	 * @param type the notification type to test.
	 * @return true if this is ALL or the same type.
	 */
	public boolean supports(TdbNotificationType type)
	{
		return this == ALL || this == type;
	}
}
