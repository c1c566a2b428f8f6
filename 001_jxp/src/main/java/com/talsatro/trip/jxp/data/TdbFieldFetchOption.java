package com.talsatro.trip.jxp.data;

/**
 * When a templated field is fetched. Any option but Always is sent as the
 * upper-cased FETCH attribute of the template field.
 */
public enum TdbFieldFetchOption
{
	Always
}
