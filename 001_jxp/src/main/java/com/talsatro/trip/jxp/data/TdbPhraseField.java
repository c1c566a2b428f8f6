/*
 * Checks each value put into a PHRASE field: any string is accepted, including an empty one, and
 * only null is rejected with a TdbException of code -6.
 */
package com.talsatro.trip.jxp.data;

import com.talsatro.trip.jxp.TdbException;
import com.talsatro.trip.jxp.TdbFieldType;

/**
 * A TRIP PHRASE field: a list of phrases.
 */
public class TdbPhraseField extends TdbStructuredField
{
	TdbPhraseField(TdbFieldTemplate tmpl, int fieldSize)
	{
		super(tmpl, fieldSize);
	}

	@Override
	public TdbFieldType getType()
	{
		return TdbFieldType.PhraseField;
	}

	@Override
	protected void validate(String val)
	throws TdbException
	{
		if ( val == null )
			throw new TdbException(-6, "NULL value specified.");
	}
}
