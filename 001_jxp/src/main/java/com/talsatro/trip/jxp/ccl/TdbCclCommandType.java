package com.talsatro.trip.jxp.ccl;

/**
 * Kind of result the last CCL command produced.
 */
public enum TdbCclCommandType
{
	/** Nothing of the kinds below (e.g. only messages). */
	Misc,
	/** New search sets were added to the history list. */
	HistoryUpdate,
	/** The whole history list was sent. */
	HistoryReplace,
	/** A term list (DISPLAY). */
	TermList,
	/** A thesaurus term tree. */
	TermTree,
	/** Output to a kernel window (e.g. SHOW). */
	Output,
	/** The command was aborted. */
	Abort
}
