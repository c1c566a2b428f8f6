package com.talsatro.trip.jxp.database;

/**
 * What the server does to linked records when a referenced key is updated
 * or deleted. The name is the value sent in the UPDATE and DELETE attributes.
 */
public enum TdbIntegrityType
{
	Undefined(""),
	None("NONE"),
	Cascade("CASCADE"),
	Restrict("RESTRICT"),
	SetNull("SETNULL");

	private final String m_name;

	TdbIntegrityType(String name)
	{
		m_name = name;
	}

	public String getName()
	{
		return m_name;
	}

	/** Returns the type with the given name (case insensitive), or Undefined. */
	public static TdbIntegrityType getTypeof(String name)
	{
		if (name != null && name.trim().length() > 0)
			for (TdbIntegrityType t : values())
				if (t.m_name.equalsIgnoreCase(name.trim()))
					return t;
		return Undefined;
	}
}
