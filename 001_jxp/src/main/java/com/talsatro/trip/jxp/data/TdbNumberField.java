/*
 * Checks each value put into a NUMBER field: values DataUtils.IsEmptyValue reports as empty pass,
 * and any other value must parse as a BigDecimal or a TdbException with code -6 is thrown.
 */
package com.talsatro.trip.jxp.data;

import com.talsatro.trip.jxp.TdbException;
import com.talsatro.trip.jxp.TdbFieldType;

import java.math.BigDecimal;

/**
 * A TRIP NUMBER field: a list of decimal numbers.
 */
public class TdbNumberField extends TdbStructuredField
{
	TdbNumberField(TdbFieldTemplate tmpl, int fieldSize)
	{
		super(tmpl, fieldSize);
	}

	@Override
	public TdbFieldType getType()
	{
		return TdbFieldType.NumberField;
	}

	@Override
	protected void validate(String val)
	throws TdbException
	{
		if ( DataUtils.IsEmptyValue(val) )
			return;
		try {
			// BigDecimal accepts signs and exponents, so "-1.5" and "2E3" pass while "1,5" fails;
			// the parsed number is discarded.
			new BigDecimal(val.trim());
		} catch (NumberFormatException x) {
			throw new TdbException(-6, "Invalid number value: " + val);
		}
	}
}
