/*
 * Lists the rendition types with the name each one is sent under. A table built once when the
 * class loads maps those names back to the constants.
 */
package com.talsatro.trip.jxp.data;

import java.util.HashMap;
import java.util.Map;

public enum TdbRenditionType {

    DefaultRendition(""), BasicHTML("HTML"), MimeEncodedHtml("MHTML"), TripXmlExport("TRIPXML_EXPORT");

    private TdbRenditionType(String val) {
        m_val = val;
    }

    /**
     * The lookup matches the stored name exactly, and an unknown name returns null.
     */
    public static TdbRenditionType getRenditionType(String name) {
        return m_nmap.get(name);
    }
    
    public String getRenditionName() {
        return m_val;
    }

    private String m_val;
    
    private static Map<String, TdbRenditionType> m_nmap = new HashMap<String, TdbRenditionType>();
    static {
        for (TdbRenditionType rend : values()) {
            m_nmap.put(rend.m_val, rend);
        }
    }
}
