package com.talsatro.trip.jxp.ccl;

/**
 * Types of the kernel windows the server writes command output to, each
 * identified by the TYPE string of a WINDOW.
 */
public enum TdbKernelWindowType
{
	Undefined(""),
	Show("SHOW"),
	Expand("EXPAND"),
	SysInfo("SYSINFO"),
	PrintLocal("PRINTLOCAL"),
	History("HISTORY"),
	Display("DISPLAY");

	private final String m_name;

	TdbKernelWindowType(String name)
	{
		m_name = name;
	}

	/**
	 * Get the window type string used by the server.
	 */
	public String getName()
	{
		return m_name;
	}

	/**
	 * Get the window type for a type string (case is ignored); Undefined if
	 * there is none.
	 */
	public static TdbKernelWindowType getTypeof(String name)
	{
		if (name != null) {
			for (TdbKernelWindowType type : values()) {
				if (type.m_name.equalsIgnoreCase(name.trim())) {
					return type;
				}
			}
		}
		return Undefined;
	}
}
