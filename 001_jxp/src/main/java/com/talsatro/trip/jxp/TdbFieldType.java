package com.talsatro.trip.jxp;

/**
 * The TRIP field types. Each type has the kernel type code and the name
 * that the server announces for it at login (SYSTEM_REQ OP="FTYPES",
 * FTYPE ID= DISPLAY=) and that it sends as FIELD TYPE= in records:
 * <pre>
 *   1 TEXT      2 PHRASE    3 INTEGER   4 NUMBER
 *   5 DATE      6 TIME      7 STRING
 * </pre>
 * Codes not in this table map to {@link #Undefined}.
 */
public enum TdbFieldType
{
	Undefined(0, ""),
	TextField(1, "TEXT"),
	PhraseField(2, "PHRASE"),
	IntegerField(3, "INTEGER"),
	NumberField(4, "NUMBER"),
	DateField(5, "DATE"),
	TimeField(6, "TIME"),
	StringField(7, "STRING");

	private final int m_id;
	private final String m_name;

	TdbFieldType(int id, String name)
	{
		m_id = id;
		m_name = name;
	}

	/** Returns the kernel type code. */
	public int getId()
	{
		return m_id;
	}

	/** Returns the type name, e.g. "PHRASE". */
	public String getName()
	{
		return m_name;
	}

	/** Returns the type with the given kernel code, or Undefined. */
	public static TdbFieldType getTypeof(int id)
	{
		for ( TdbFieldType t : values() )
			if ( t.m_id == id )
				return t;
		return Undefined;
	}

	/** Returns the type with the given name (case insensitive), or Undefined. */
	public static TdbFieldType getTypeof(String name)
	{
		if ( name != null && name.trim().length() > 0 )
			for ( TdbFieldType t : values() )
				if ( t.m_name.equalsIgnoreCase(name.trim()) )
					return t;
		return Undefined;
	}
}
