package com.talsatro.trip.jxp;

/**
 * Character set the server uses, as reported by its CHARSET value.
 */
public enum TdbCharacterSet
{
	ISOLatin1,
	ISOLatin2,
	ISOLatin3,
	GBK,
	EUC,
	ShiftJIS,
	UTF8
}
