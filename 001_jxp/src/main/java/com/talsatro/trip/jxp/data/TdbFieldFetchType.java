package com.talsatro.trip.jxp.data;

/**
 * What part of a field's value a retrieval template fetches.
 */
public enum TdbFieldFetchType
{
	EntireValue,
	Focus,
	Extract,
	FocusOrExtract,
	Summary,
	FocusMergeParts,
	ExtractMergeParts,
	FocusOrExtractMergeParts,
	FormattedValue
}
