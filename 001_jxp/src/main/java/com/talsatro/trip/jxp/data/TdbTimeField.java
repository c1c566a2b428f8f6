/*
 * Checks each value put into a TIME field: empty values pass, and any other value, trimmed, must
 * be a valid time of day or a TdbException with code -6 is thrown.
 */
package com.talsatro.trip.jxp.data;

import com.talsatro.trip.jxp.TdbException;
import com.talsatro.trip.jxp.TdbFieldType;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A TRIP TIME field: a list of times of day (HH:MM[:SS]).
 */
public class TdbTimeField extends TdbStructuredField
{
	private static final Pattern TIME = Pattern.compile("(\\d{1,2}):(\\d{2})(?::(\\d{2}))?");

	TdbTimeField(TdbFieldTemplate tmpl, int fieldSize)
	{
		super(tmpl, fieldSize);
	}

	@Override
	public TdbFieldType getType()
	{
		return TdbFieldType.TimeField;
	}

	@Override
	protected void validate(String val)
	throws TdbException
	{
		if ( DataUtils.IsEmptyValue(val) )
			return;
		Matcher m = TIME.matcher(val.trim());
		// The pattern only checks the shape, so ranges are tested here: "9:05" and "23:59:59"
		// pass, but "24:00" and "12:60" fail.
		if ( !m.matches() || Integer.parseInt(m.group(1)) > 23 || Integer.parseInt(m.group(2)) > 59
			 || ( m.group(3) != null && Integer.parseInt(m.group(3)) > 59 ) )
			throw new TdbException(-6, "Invalid time value: " + val);
	}
}
