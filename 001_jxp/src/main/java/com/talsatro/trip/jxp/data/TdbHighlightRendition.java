package com.talsatro.trip.jxp.data;

/**
 * A rendition template whose output carries the hit highlighting of a text field:
 * the server marks in the rendition the hits it found in the given text field.
 */
public class TdbHighlightRendition extends TdbRendition {

	private String m_textField;

	/**
	 * @param stringFieldName the STRING field holding the document
	 * @param textFieldName the TEXT field whose hits are to be highlighted
	 * @param type the rendition type
	 */
	public TdbHighlightRendition(String stringFieldName, String textFieldName, TdbRenditionType type) {
		super(stringFieldName, type);
		m_textField = (textFieldName != null ? textFieldName : "");
	}

	/**
	 * @param stringFieldName the STRING field holding the document
	 * @param textFieldName the TEXT field whose hits are to be highlighted
	 * @param filenameFieldName the field holding the document's file name
	 * @param type the rendition type
	 */
	public TdbHighlightRendition(String stringFieldName, String textFieldName, String filenameFieldName, TdbRenditionType type) {
		super(stringFieldName, filenameFieldName, type);
		m_textField = (textFieldName != null ? textFieldName : "");
	}

	/**
	 * @return the name of the TEXT field whose hits are highlighted
	 */
	public String getTextFieldName() {
		return m_textField;
	}
}
