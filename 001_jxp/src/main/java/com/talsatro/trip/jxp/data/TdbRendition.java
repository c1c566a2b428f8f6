package com.talsatro.trip.jxp.data;

/**
 * Rendition is a TRIP extension for accessing special binary data files
 * (renditions) for the response by the server. Retrieving a rendition requires
 * two fields: a filesystem path name field containing the location of the
 * rendition on the server, and an accessor field, holding a single integer
 * value which determines the rendition being retrieved.
 * 
 */

public class TdbRendition extends TdbFieldTemplate {
	/**
	 * Create a TRIP rendition tempate with the given name and no filename.
	 */
	public TdbRendition(String name, TdbRenditionType type) {
		super(name);
		m_type = type;
		// The single-name form stores an empty filename field name, not null.
		m_nameField = "";
		clear();
	}

	/**
	 * Create a TRIP rendition context with the given name and filename.
	 */
	public TdbRendition(String stringFieldName, String filenameFieldName, TdbRenditionType type) {
		super(stringFieldName);
		m_type = type;
		// The filename field name is stored as given and is not replaced when null.
		m_nameField = filenameFieldName;
		clear();
	}

	/**
	 * Get the name type of the rendition.
	 */
	public String getRenditionType() {
		// Delegates to the type, so it needs a non-null type.
		return m_type.getRenditionName();
	}
	
	/**
	 * Get the type of the rendition.
	 */
	TdbRenditionType getTdbRenditionType() {
		return m_type;
	}

	/**
	 * Set the type of the rendition.
	 */
	void setTdbRenditionType(TdbRenditionType type) {
		m_type = type;
	}
	
	/**
	 * Return the string filename field name.
	 */
	public String getFilenameFieldName() {
		return m_nameField;
	}

	/* PRIVATE */

	private TdbRenditionType m_type;
	private String m_nameField;
}
