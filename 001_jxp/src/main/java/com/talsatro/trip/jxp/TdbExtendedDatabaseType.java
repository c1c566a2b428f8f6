package com.talsatro.trip.jxp;

/**
 * Extended type of a database, thesaurus or cluster, identified by the
 * EXTYPE string of its control object. Plain databases and all other
 * objects are of type User.
 */
public enum TdbExtendedDatabaseType
{
	User("USER"),
	Xml("XML"),
	Graph("GRAPH"),
	Connector("CONNECTOR");

	private final String m_name;

	TdbExtendedDatabaseType(String name)
	{
		m_name = name;
	}

	/**
	 * Get the EXTYPE string of this type.
	 */
	public String getName()
	{
		return m_name;
	}

	/**
	 * Get the type for an EXTYPE string (case is ignored); User if it is
	 * empty or unknown.
	 */
	public static TdbExtendedDatabaseType getTypeof(String extype)
	{
		if (extype != null) {
			for (TdbExtendedDatabaseType type : values()) {
				if (type.m_name.equalsIgnoreCase(extype.trim())) {
					return type;
				}
			}
		}
		return User;
	}
}
