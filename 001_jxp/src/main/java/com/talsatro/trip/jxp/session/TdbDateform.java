package com.talsatro.trip.jxp.session;

import com.talsatro.trip.jxp.TdbException;

import java.text.DateFormatSymbols;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * One TRIP date form: parses and formats dates the way the server writes
 * them, with the server's separators and month names.
 */
public class TdbDateform
{
	private static final String[] TIME_PATTERNS = { " HH:mm:ss", " HH:mm", "" };

	private final int m_id;
	private final String m_pattern;
	private final DateFormatSymbols m_symbols;

	TdbDateform(int id, String pattern, DateFormatSymbols symbols)
	{
		m_id = id;
		m_pattern = pattern;
		m_symbols = symbols;
	}

	/**
	 * Parse a TRIP time stamp: a date in this date form, optionally followed
	 * by a time (HH:mm:ss or HH:mm).
	 *
	 * @throws TdbException if the text is no such time stamp.
	 */
	public Date formatTimestamp(String timestamp) throws TdbException
	{
		String s = (timestamp == null ? "" : timestamp.trim().replaceAll("\\s+", " "));
		for (String time : TIME_PATTERNS) {
			ParsePosition pos = new ParsePosition(0);
			Date d = newFormat(m_pattern + time).parse(s, pos);
			if (d != null && pos.getIndex() == s.length()) {
				return d;
			}
		}
		throw new TdbException(TdbException.INVALID_ARGS,
			"\"" + timestamp + "\" is not a time stamp in date form " + m_id + ".");
	}

	/**
	 * Format a date in this date form.
	 */
	public String formatDate(Date date)
	{
		return newFormat(m_pattern).format(date);
	}

	private SimpleDateFormat newFormat(String pattern)
	{
		SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.ROOT);
		f.setDateFormatSymbols(m_symbols);
		f.setLenient(false);
		return f;
	}
}
