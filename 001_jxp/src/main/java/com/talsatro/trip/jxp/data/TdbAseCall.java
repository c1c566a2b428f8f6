package com.talsatro.trip.jxp.data;

/**
 * A call of an ASE (application subroutine exit) the server makes when a
 * record is inserted or updated: the ASE name and an optional argument.
 * Add such calls to {@link TdbRecord#insertAseList()} or
 * {@link TdbRecord#updateAseList()}.
 */
public class TdbAseCall
{
	private final String m_name;
	private final String m_argument;

	public TdbAseCall(String name, String argument)
	{
		m_name = name;
		m_argument = (argument == null ? "" : argument);
	}

	public String getName()
	{
		return m_name;
	}

	/**
	 * Get the argument; empty if there is none.
	 */
	public String getArgument()
	{
		return m_argument;
	}
}
