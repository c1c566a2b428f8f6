package com.talsatro.trip.jxp.database;

/**
 * A referential integrity rule of a database: a key field linked to a field
 * of another database, with the actions to take on update and delete.
 * Outgoing rules are those the database itself defines.
 */
public class TdbIntegrityRule
{
	private String m_key;
	private String m_linkDb;
	private String m_linkField;
	private boolean m_outgoing;
	private TdbIntegrityType m_onUpdate;
	private TdbIntegrityType m_onDelete;

	public TdbIntegrityRule()
	{
		m_key = "";
		m_linkDb = "";
		m_linkField = "";
		m_outgoing = false;
		m_onUpdate = TdbIntegrityType.Undefined;
		m_onDelete = TdbIntegrityType.Undefined;
	}

	public TdbIntegrityRule(TdbIntegrityRule other)
	{
		m_key = other.m_key;
		m_linkDb = other.m_linkDb;
		m_linkField = other.m_linkField;
		m_outgoing = other.m_outgoing;
		m_onUpdate = other.m_onUpdate;
		m_onDelete = other.m_onDelete;
	}

	public String getKey()
	{
		return m_key;
	}

	public void setKey(String key)
	{
		m_key = key == null ? "" : key;
	}

	public String getLinkDatabase()
	{
		return m_linkDb;
	}

	public void setLinkDatabase(String db)
	{
		m_linkDb = db == null ? "" : db;
	}

	public String getLinkField()
	{
		return m_linkField;
	}

	public void setLinkField(String field)
	{
		m_linkField = field == null ? "" : field;
	}

	public boolean isOutgoing()
	{
		return m_outgoing;
	}

	public void setOutgoing(boolean outgoing)
	{
		m_outgoing = outgoing;
	}

	public TdbIntegrityType getOnUpdate()
	{
		return m_onUpdate;
	}

	public void setOnUpdate(TdbIntegrityType type)
	{
		m_onUpdate = type;
	}

	public TdbIntegrityType getOnDelete()
	{
		return m_onDelete;
	}

	public void setOnDelete(TdbIntegrityType type)
	{
		m_onDelete = type;
	}

	/** Rules are the same if they have the same key field and direction. */
	@Override
	public boolean equals(Object o)
	{
		if (!(o instanceof TdbIntegrityRule))
			return false;
		TdbIntegrityRule other = (TdbIntegrityRule) o;
		return m_outgoing == other.m_outgoing && m_key.equalsIgnoreCase(other.m_key);
	}

	@Override
	public int hashCode()
	{
		return m_key.toUpperCase().hashCode() * 2 + (m_outgoing ? 1 : 0);
	}
}
