package com.talsatro.trip.jxp;

/**
 * An object that is described by a control object.
 */
public interface TdbControlObjectProvider
{
	/**
	 * Returns the control object of this object.
	 *
	 * @return the control object.
	 */
	TdbControlObject getControlObject();
}
