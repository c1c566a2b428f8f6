package com.talsatro.trip.jxp;

/**
 * This enumeration type identifies the nature of a graph database
 * record, if any.
 *
 */
public enum TdbGraphRecordType
{
    /**
     * Invalid uses a space as its code character, not a letter.
     */
    Invalid(' '),
	Edge('E'),
	Vertex('V');
	
	private final char m_value;
	
	TdbGraphRecordType(char code)
	{
		m_value = code;
	}
	
	public char getValue()
	{
		return m_value;
	}
}
