package com.talsatro.trip.jxp.session;

import com.talsatro.trip.jxp.TdbException;

import java.text.DateFormatSymbols;
import java.util.Locale;

/**
 * The 17 TRIP date forms, set up with the separator pair and month names of
 * the connected server.
 */
class TdbDateformInfo
{
	/** Date form patterns by TRIP id (0..16, as the server lists them); '-' stands for the separators. */
	private static final String[] PATTERNS = {
		"yyyy-MM-dd",	//  0: 2001-05-16
		"yyyy-M-d",		//  1: 2001-5-16
		"yy-M-d",		//  2: 01-5-16
		"yyyy-MMM-d",	//  3: 2001-MAY-16
		"yy-MMM-d",		//  4: 01-MAY-16
		"MM-dd-yyyy",	//  5: 05-16-2001
		"M-d-yyyy",		//  6: 5-16-2001
		"M-d-yy",		//  7: 5-16-01
		"MMM-d-yyyy",	//  8: MAY-16-2001
		"MMM-d-yy",		//  9: MAY-16-01
		"dd-MM-yyyy",	// 10: 16-05-2001
		"d-M-yyyy",		// 11: 16-5-2001
		"d-M-yy",		// 12: 16-5-01
		"d-MMM-yyyy",	// 13: 16-MAY-2001
		"d-MMM-yy",		// 14: 16-MAY-01
		"yyyyMMdd",		// 15: 20010516
		"yyMMdd"		// 16: 010516
	};

	private static final String[] MONTHS = {
		"JAN", "FEB", "MAR", "APR", "MAY", "JUN", "JUL", "AUG", "SEP", "OCT", "NOV", "DEC"
	};

	private TdbDateform[] m_forms = new TdbDateform[PATTERNS.length];
	private int m_current = 0;

	TdbDateformInfo()
	{
		reformat(0, "--", MONTHS);
	}

	/**
	 * Set up the date forms for the server's current date form, separator pair
	 * (first and second separator; anything but two characters means "--")
	 * and 12 month names.
	 */
	void reformat(int currentFormId, String separatorPair, String[] monthNames)
	{
		String seps = (separatorPair != null && separatorPair.length() == 2 ? separatorPair : "--");
		String[] months = (monthNames != null && monthNames.length >= 12 ? monthNames : MONTHS);
		DateFormatSymbols dfs = new DateFormatSymbols(Locale.ROOT);
		dfs.setShortMonths(months.clone());
		dfs.setMonths(months.clone());

		for (int i = 0; i < PATTERNS.length; i++) {
			StringBuilder sb = new StringBuilder();
			int n = 0;
			for (char c : PATTERNS[i].toCharArray()) {
				if (c == '-') {
					sb.append(literal(seps.charAt(n++ == 0 ? 0 : 1)));
				}
				else {
					sb.append(c);
				}
			}
			m_forms[i] = new TdbDateform(i, sb.toString(), dfs);
		}
		m_current = currentFormId;
	}

	/**
	 * Get the server's current date form.
	 *
	 * @throws TdbException if the current date form id is not 0..16.
	 */
	TdbDateform getFormatter() throws TdbException
	{
		if (m_current < 0 || m_current >= m_forms.length) {
			throw new TdbException(TdbException.INVALID_ARGS,
				"Invalid date form " + m_current + " - must be 0.." + (m_forms.length - 1));
		}
		return m_forms[m_current];
	}

	private static String literal(char c)
	{
		if (c == '\'') {
			return "''";
		}
		return Character.isLetter(c) ? "'" + c + "'" : String.valueOf(c);
	}
}
