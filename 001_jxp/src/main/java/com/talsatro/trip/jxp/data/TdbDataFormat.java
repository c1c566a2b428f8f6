package com.talsatro.trip.jxp.data;

/**
 * The format in which record data is retrieved (FORMAT TYPE=).
 */
public enum TdbDataFormat
{
	TFORM,
	RAW,
	ELEMENT
}
