/*
 * Checks each value put into an INTEGER field: values DataUtils.IsEmptyValue reports as empty
 * pass, and any other value must parse as a Java int or a TdbException with code -6 is thrown.
 */
package com.talsatro.trip.jxp.data;

import com.talsatro.trip.jxp.TdbException;
import com.talsatro.trip.jxp.TdbFieldType;

/**
 * A TRIP INTEGER field: a list of whole numbers.
 */
public class TdbIntegerField extends TdbStructuredField
{
	TdbIntegerField(TdbFieldTemplate tmpl, int fieldSize)
	{
		super(tmpl, fieldSize);
	}

	@Override
	public TdbFieldType getType()
	{
		return TdbFieldType.IntegerField;
	}

	@Override
	protected void validate(String val)
	throws TdbException
	{
		if ( DataUtils.IsEmptyValue(val) )
			return;
		try {
			// Only trimmed parsing is checked, so " 42 " passes while "4.2" and "3000000000"
			// (beyond int range) fail.
			Integer.parseInt(val.trim());
		} catch (NumberFormatException x) {
			throw new TdbException(-6, "Invalid integer value: " + val);
		}
	}
}
