package com.talsatro.trip.jxp.data;

import com.talsatro.trip.jxp.TdbException;
import com.talsatro.trip.jxp.session.TdbSession;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Natural language processing (TRIPnlp) settings for a record. When enabled, the
 * server analyses the input fields when the record is committed and writes the
 * keywords and/or metadata it finds into the output fields.
 */
public class TdbNlpInfo {

	/**
	 * How metadata is stored: as name/value pairs in two phrase fields (Tuples), or
	 * each category into the fields mapped to it (Fields).
	 */
	public enum FieldMappingType {
		Tuples,
		Fields
	}

	private final List<String> m_inputFields = new ArrayList<String>();
	private final List<String[]> m_fieldMap = new ArrayList<String[]>();	// category, field
	private String m_keywordField = "";
	private String m_nameField = "";
	private String m_valueField = "";
	private boolean m_extractKeywords;
	private boolean m_extractMetadata;
	private FieldMappingType m_mapping = FieldMappingType.Tuples;

	TdbNlpInfo(TdbRecord record) {
	}

	/**
	 * @return true if at least one input field and at least one complete output
	 *         (keywords or metadata) are set
	 */
	public boolean isEnabled() {
		if (m_inputFields.isEmpty()) {
			return false;
		}
		return hasKeywordOutput() || hasMetadataOutput();
	}

	public void addInputField(String field) throws TdbException {
		String name = check(field);
		if (! m_inputFields.contains(name)) {
			m_inputFields.add(name);
		}
	}

	public void setKeywordField(String field) throws TdbException {
		m_keywordField = check(field);
	}

	public void setExtractKeywords(boolean extract) {
		m_extractKeywords = extract;
	}

	public void setFieldMapping(FieldMappingType mapping) {
		m_mapping = (mapping != null ? mapping : FieldMappingType.Tuples);
	}

	/**
	 * Sets the phrase fields that receive the category names and values when the
	 * field mapping is {@link FieldMappingType#Tuples}.
	 */
	public void setMetadataTupleFields(String nameField, String valueField) throws TdbException {
		String n = check(nameField);
		String v = check(valueField);
		if (n.equals(v)) {
			throw new TdbException(-6, "The metadata name and value fields must differ.");
		}
		m_nameField = n;
		m_valueField = v;
	}

	public void setExtractMetadata(boolean extract) {
		m_extractMetadata = extract;
	}

	/**
	 * Stores the values of a metadata category in a field when the field mapping
	 * is {@link FieldMappingType#Fields}; this turns metadata extraction on.
	 * A category may be mapped to several fields.
	 */
	public void mapMetadataField(String category, String field) throws TdbException {
		if (category == null || category.trim().length() == 0) {
			throw new TdbException(-6, "Metadata category name missing.");
		}
		m_fieldMap.add(new String[] { category.trim(), check(field) });
		m_extractMetadata = true;
	}

	/**
	 * Writes the settings as an NLP element for an INSERT or UPDATE request.
	 * @return the element, or null if the settings are not enabled
	 */
	Element serialize(TdbSession session, Document req, boolean update) throws TdbException {
		if (! isEnabled()) {
			return null;
		}
		Element nlp = req.createElement("NLP");
		for (String name : m_inputFields) {
			Element in = req.createElement("INPUT");
			in.setAttribute("FIELD", name);
			nlp.appendChild(in);
		}
		if (hasKeywordOutput()) {
			Element kw = req.createElement("KEYWORDS");
			kw.setAttribute("FIELD", m_keywordField);
			nlp.appendChild(kw);
		}
		if (hasMetadataOutput()) {
			Element md = req.createElement("METADATA");
			if (m_mapping == FieldMappingType.Tuples) {
				md.setAttribute("MAPPING", "TUPLES");
				md.setAttribute("NAME_FIELD", m_nameField);
				md.setAttribute("VALUE_FIELD", m_valueField);
			} else {
				md.setAttribute("MAPPING", "FIELDS");
				for (String[] map : m_fieldMap) {
					Element m = req.createElement("MAP");
					m.setAttribute("CATEGORY", map[0]);
					m.setAttribute("FIELD", map[1]);
					md.appendChild(m);
				}
			}
			nlp.appendChild(md);
		}
		return nlp;
	}

	private boolean hasKeywordOutput() {
		return m_extractKeywords && m_keywordField.length() > 0;
	}

	private boolean hasMetadataOutput() {
		if (! m_extractMetadata) {
			return false;
		}
		if (m_mapping == FieldMappingType.Tuples) {
			return m_nameField.length() > 0 && m_valueField.length() > 0;
		}
		return ! m_fieldMap.isEmpty();
	}

	private static String check(String field) throws TdbException {
		if (field == null || field.trim().length() == 0) {
			throw new TdbException(-6, "Field name missing.");
		}
		return field.trim().toUpperCase();
	}
}
