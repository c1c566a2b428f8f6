package com.talsatro.trip.jxp.internal.utils;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Helper class to keep colleciton of name-to-type bindings
 */
public class NameTypeMap {
	
	private Map<String, Integer> m_name2type;
	private Map<Integer, String> m_type2name;

	/**
	 * Constructs an new {@code NameTypeMap}
	 */
	public NameTypeMap() {
		// The linked map keeps names in insertion order; types come back in hash order.
		m_name2type = new LinkedHashMap<String, Integer>();
		m_type2name = new HashMap<Integer, String>();
	}

	///
	/// Public Methods 
	///
	
	/**
	 * Adds a mapping between name and type
	 * @param name object/field/relation name
	 * @param type object/field/relation type
	 */
	public void add(String name, int type) {
		// Reusing a name or type overwrites only that direction. For example, after add("a",1) and
		// add("b",1), getTypeOf("a") is still 1 but getNameOf(1) is "b".
		m_name2type.put(name, type);
		m_type2name.put(type, name);
	}
	
	/**
	 * Returns a name mapped to given type
	 * @param type 
	 * @return mapped name
	 */
	public String getNameOf(int type) {
		return m_type2name.get(type);
	}

	/**
	 * Returns a type mapped to given name
	 * @param name
	 * @return mapped type, or -1 for an unknown name
	 */
	public int getTypeOf(String name) {
		return m_name2type.getOrDefault(name, -1);
	}

	/**
	 * Returns a collection of names
	 * @return collection
	 */
	public Collection<String> getNames() {
		// These are live key views, so removing through them changes the map.
		return m_name2type.keySet(); 
	}
	
	/**
	 * Returns a collection of types
	 * @return collection
	 */
	public Collection<Integer> getTypes() {
		return m_type2name.keySet();
	}
}
