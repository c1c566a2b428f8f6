package com.talsatro.trip.jxp.data;

import java.util.HashMap;
import java.util.Map;

/**
 * Sort Merge types. 'Default' determines that the session property define 
 * default behaviour of sort merging. Other enum constants control this
 * overriding server and session behaviour. 
 */
public enum TdbSortMergeType {

	/**
	 * Default behaviour, as defined by the session.
	 */
	Default(0),

	/**
	 * Always merge duplicate sort keys if VALUEs are equal.
	 */
	Merge(1),

	/**
	 * Never merge duplicate sort keys.
	 */
	NoMerge(2);

	private static Map<Integer, TdbSortMergeType> m_nmap;

	private final int m_ft;

	static {
		// Maps each numeric code to its constant. This block runs after the constants are built,
		// so values() is complete.
		m_nmap = new HashMap<Integer,TdbSortMergeType>();
		for (TdbSortMergeType t: TdbSortMergeType.values()) {
			m_nmap.put(t.m_ft, t);
		}
	}

	private TdbSortMergeType(int ft) {
		this.m_ft = ft;
	}

	/**
	 * Returns null for a code that has no constant, such as 3.
	 */
	protected static TdbSortMergeType getTypeof(int ival) {
		return m_nmap.get(ival);
	}

}
