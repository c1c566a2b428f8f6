package com.talsatro.trip.jxp;

/**
 * Read or write access a user or group has to a database: none, all
 * records, or the records selected by a CCL expression.
 */
public enum TdbAccessRights
{
	None,
	All,
	Selected
}
