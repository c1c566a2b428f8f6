package com.talsatro.trip.jxp.data;

/**
 * Retrieval template for one field: which field is fetched, and how.
 */
public class TdbFieldTemplate
{
	private String m_name;
	private String m_base;
	private TdbFieldFetchType m_fetchType;
	private int m_sizeHint;
	private TdbFieldFetchOption m_fetchOption;
	private boolean m_fieldContent;
	private String m_beforeHits;
	private String m_afterHits;

	/**
	 * Creates a template that fetches the entire value of the named field.
	 */
	public TdbFieldTemplate(String name)
	{
		this(name, (String) null);
	}

	/**
	 * Creates a template for the named field of the named database.
	 */
	public TdbFieldTemplate(String name, String baseName)
	{
		m_name = name;
		m_base = baseName;
		clear();
	}

	/**
	 * Creates a template with the given fetch type and size hint (0 = none).
	 */
	public TdbFieldTemplate(String name, TdbFieldFetchType type, int sizeHint)
	{
		this(name);
		if ( type != null )
			m_fetchType = type;
		m_sizeHint = sizeHint;
	}

	/**
	 * Resets all retrieval options to their defaults.
	 */
	public void clear()
	{
		m_fetchType = TdbFieldFetchType.EntireValue;
		m_sizeHint = 0;
		m_fetchOption = TdbFieldFetchOption.Always;
		m_fieldContent = true;
		m_beforeHits = "";
		m_afterHits = "";
	}

	public String getName()
	{
		return m_name;
	}

	/**
	 * Returns the database name, or null when none is set.
	 */
	public String getBaseName()
	{
		return m_base;
	}

	/**
	 * Returns BASE.NAME when a database name is set, otherwise NAME.
	 */
	public String getFQName()
	{
		return m_base != null ? m_base + "." + m_name : m_name;
	}

	void normalizeNames()
	{
		if ( m_name != null )
			m_name = m_name.trim().toUpperCase();
		if ( m_base != null )
		{
			m_base = m_base.trim().toUpperCase();
			if ( m_base.length() == 0 )
				m_base = null;
		}
	}

	public TdbFieldFetchType getFetchType()
	{
		return m_fetchType;
	}

	public int getSizeHint()
	{
		return m_sizeHint;
	}

	public TdbFieldFetchOption getFieldFetchOption()
	{
		return m_fetchOption;
	}

	/**
	 * Returns false when only the size of the field is retrieved.
	 */
	public boolean getFieldContent()
	{
		return m_fieldContent;
	}

	public void setFieldContent(boolean content)
	{
		m_fieldContent = content;
	}

	public String getBeforeHits()
	{
		return m_beforeHits;
	}

	/**
	 * Sets the markup put before each hit in fetched values.
	 */
	public void setBeforeHits(String before)
	{
		m_beforeHits = before != null ? before : "";
	}

	public String getAfterHits()
	{
		return m_afterHits;
	}

	/**
	 * Sets the markup put after each hit in fetched values.
	 */
	public void setAfterHits(String after)
	{
		m_afterHits = after != null ? after : "";
	}
}
