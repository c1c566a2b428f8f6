package com.talsatro.trip.jxp.data;

import com.talsatro.trip.jxp.TdbException;
import com.talsatro.trip.jxp.TdbFieldType;

import java.util.regex.Pattern;

/**
 * A TRIP DATE field: a list of dates in the session's date form.
 */
public class TdbDateField extends TdbStructuredField
{
	// day, month (number or name) and year separated as in the date form, or compact 6/8 digits
	private static final Pattern DATE = Pattern.compile("[\\p{L}\\d]+([^\\p{L}\\d]+[\\p{L}\\d]+){2}|\\d{6}|\\d{8}");

	TdbDateField(TdbFieldTemplate tmpl, int fieldSize)
	{
		super(tmpl, fieldSize);
	}

	@Override
	public TdbFieldType getType()
	{
		return TdbFieldType.DateField;
	}

	@Override
	protected void validate(String val)
	throws TdbException
	{
		if ( DataUtils.IsEmptyValue(val) )
			return;
		String v = val.trim();
		if ( !DATE.matcher(v).matches() )
			throw new TdbException(-6, "Invalid date value: " + val);
	}
}
