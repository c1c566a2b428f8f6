package com.talsatro.trip.jxp.ccl;

/**
 * The location of one hit in the lines of a kernel window: line number,
 * start offset in that line and length.
 */
public class TdbHitPoint
{
	private final int m_line;
	private final int m_start;
	private final int m_length;

	public TdbHitPoint(int line, int start, int length)
	{
		m_line = line;
		m_start = start;
		m_length = length;
	}

	public int getLine()
	{
		return m_line;
	}

	public int getStart()
	{
		return m_start;
	}

	public int getLength()
	{
		return m_length;
	}
}
