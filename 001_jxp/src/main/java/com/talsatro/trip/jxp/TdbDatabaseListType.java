package com.talsatro.trip.jxp;

import java.util.HashMap;
import java.util.Map;

/**
 * Variants of a database name list, each identified by its list type string.
 */
public enum TdbDatabaseListType
{
    /**
     * Get a simple list of database names.
     */
    Default(""),

    /**
     * Get a list of database names excluding those which have
     * their BuildAsIndex flag set.
     */
    NoBaf("NO_BAF"),

    /**
     * Get a list of database names excluding those which have
     * "stale" record counts.
     */
    NoCounts("NO_COUNTS");

    /**
     * Reverse lookup from list type string to constant, filled once when the enum class
     * initialises.
     */
    private static Map<String, TdbDatabaseListType> m_nmap;

    static {
        m_nmap = new HashMap<String, TdbDatabaseListType>();
        for (TdbDatabaseListType type : values()) {
            m_nmap.put(type.m_listType, type);
        }
    }

    private final String m_listType;

    TdbDatabaseListType(String listType)
    {
        m_listType = listType;
    }

    public String getListType()
    {
        return m_listType;
    }

    /**
     * Exact, case-sensitive match. "" gives Default, and an unrecognised string gives null.
     */
    public static TdbDatabaseListType getTypeof(String typeName)
    {
        return m_nmap.get(typeName);
    }
}
