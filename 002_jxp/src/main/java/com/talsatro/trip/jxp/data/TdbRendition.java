/*
 * Ties a field template name to a rendition type and reports that type by its string name.
 */
package com.talsatro.trip.jxp.data;

public class TdbRendition extends TdbFieldTemplate {

    public TdbRendition(String name, TdbRenditionType type) {
        super(name);
        m_type = type;
        clear();
    }

    public String getRenditionType() {
        return m_type.getRenditionName();
    }
    
    TdbRenditionType getTdbRenditionType(){
    	return m_type;
    }
    
    /**
     * Package code can change the type after construction; getRenditionType then reports the new
     * name.
     */
    void setTdbRenditionType(TdbRenditionType type){
    	m_type = type;
    }

    TdbRenditionType m_type;
}
