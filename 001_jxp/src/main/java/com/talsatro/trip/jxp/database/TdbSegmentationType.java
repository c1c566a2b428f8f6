package com.talsatro.trip.jxp.database;

/**
 * How the words of Chinese text are segmented when a database is indexed.
 * The name is the text of the CHINESE element of the database design.
 */
public enum TdbSegmentationType
{
	None("NONE"),
	Unigram("UNIGRAM"),
	Bigram("BIGRAM");

	private final String m_name;

	TdbSegmentationType(String name)
	{
		m_name = name;
	}

	public String getName()
	{
		return m_name;
	}

	/** Returns the type with the given name (case insensitive), or None. */
	public static TdbSegmentationType getTypeof(String name)
	{
		if (name != null)
			for (TdbSegmentationType t : values())
				if (t.m_name.equalsIgnoreCase(name.trim()))
					return t;
		return None;
	}
}
