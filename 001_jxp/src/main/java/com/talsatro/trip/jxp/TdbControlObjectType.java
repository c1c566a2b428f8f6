package com.talsatro.trip.jxp;

/**
 * Types of the objects held in the control database, each identified by the
 * TYPE string the server sends with an OBJECT.
 */
public enum TdbControlObjectType
{
	Unknown(""),
	Access("ACCESS"),
	Database("DATABASE"),
	Cluster("CLUSTER"),
	Thesaurus("THESAURUS"),
	Container("CONTAINER"),
	ProxyCluster("PROXY_CLUSTER"),
	ProxyClusterMember("PROXY_CLUSTER_MEMBER"),
	ProxyReplicaSet("PROXY_REPSET"),
	Host("HOST"),
	User("USER"),
	Group("GROUP"),
	Procedure("PROCEDURE"),
	OutputFormat("OUTPUT_FORMAT"),
	EntryForm("ENTRY_FORM"),
	SearchForm("SEARCH_FORM"),
	Field("FIELD"),
	Subsystem("SUBSYSTEM"),
	Category("CATEGORY");

	private final String m_name;

	TdbControlObjectType(String name)
	{
		m_name = name;
	}

	/**
	 * Get the type string used by the server.
	 */
	public String getName()
	{
		return m_name;
	}

	/**
	 * Get the type for a type string (case is ignored); Unknown if there is none.
	 */
	public static TdbControlObjectType getTypeof(String name)
	{
		if (name != null) {
			for (TdbControlObjectType type : values()) {
				if (type.m_name.equalsIgnoreCase(name)) {
					return type;
				}
			}
		}
		return Unknown;
	}
}
