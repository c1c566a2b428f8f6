package com.talsatro.trip.jxp.data;

import com.talsatro.trip.jxp.TdbException;
import com.talsatro.trip.jxp.TdbFieldType;
import com.talsatro.trip.jxp.database.TdbFieldDesign;
import com.talsatro.trip.jxp.session.TdbSession;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One part of a record: the head part (id 0) or a numbered part. It owns the
 * part's fields, which are looked up by name ignoring case.
 */
public class TdbComponent {

	private final TdbRecord m_owner;
	private final Map<String, TdbField> m_fields = new LinkedHashMap<String, TdbField>();
	private int m_id;
	private String m_name = "";
	private String m_oldName;
	private boolean m_clearOnCommit;

	public TdbComponent(TdbRecord owner) {
		m_owner = owner;
	}

	/**
	 * @return the record this part belongs to
	 */
	public TdbRecord getOwnerRecord() {
		return m_owner;
	}

	/**
	 * @return the part number; 0 for the head part
	 */
	public int getId() {
		return m_id;
	}

	void setPartNumber(int id) {
		m_id = id;
	}

	/**
	 * @return the part name, or the empty string if the part has none
	 */
	public String getName() throws TdbException {
		return m_name;
	}

	/**
	 * Sets the part name. The name must not be used by another part of the record.
	 * If the database has a part name field, that field is set as well.
	 */
	public void setPartName(String name) throws TdbException {
		if (name == null) {
			name = "";
		}
		if (! name.trim().equalsIgnoreCase(m_name.trim())) {
			if (name.length() > 0 && m_owner != null) {
				m_owner.checkPartName(name);
			}
			if (m_name.length() > 0 && m_oldName == null) {
				m_oldName = m_name;
			}
		}
		m_name = name;
		TdbFieldDesign pn = (m_owner != null ? m_owner.getReadablePartNameField() : null);
		if (pn != null && name.length() > 0) {
			TdbField fld = getField(pn.getName());
			if (fld == null) {
				fld = createField(pn);
			}
			if (fld.getValueCount() == 0) {
				fld.appendValue(name);
			} else if (! name.equals(fld.getValue(0))) {
				fld.setValue(0, name);
			}
		}
	}

	/**
	 * @return the name the part had before it was renamed, or null if it was not renamed
	 */
	String getOldPartName() {
		return m_oldName;
	}

	void clearOldPartName() {
		m_oldName = null;
	}

	/**
	 * @return true if the part's stored contents are to be removed when the record is committed
	 */
	public boolean getClearOnCommit() {
		return m_clearOnCommit;
	}

	public void setClearOnCommit(boolean clear) {
		m_clearOnCommit = clear;
	}

	/**
	 * @return the fields of this part, in the order they were added
	 */
	public Collection<TdbField> fields() {
		return m_fields.values();
	}

	/**
	 * @param name field name (case insensitive)
	 * @return the field, or null if the part has no such field
	 */
	public TdbField getField(String name) {
		return name == null ? null : m_fields.get(key(name));
	}

	void setField(String name, TdbField field) {
		field.m_owner = this;
		m_fields.put(key(name), field);
	}

	/**
	 * Creates an empty field of the type the field design names and adds it to this part.
	 */
	public TdbField createField(TdbFieldDesign design) throws TdbException {
		if (design == null) {
			throw new TdbException(-6);
		}
		return createField(design.getName(), design.getTypeId());
	}

	/**
	 * Creates an empty field of the given type and adds it to this part, replacing
	 * any field of the same name.
	 */
	public TdbField createField(String name, TdbFieldType type) throws TdbException {
		if (name == null || name.trim().length() == 0 || type == null) {
			throw new TdbException(-6);
		}
		TdbFieldTemplate tmpl = (m_owner != null ? m_owner.getFieldTemplate(key(name)) : null);
		if (tmpl == null) {
			tmpl = new TdbFieldTemplate(name.trim());
		}
		TdbSession session = (m_owner != null ? m_owner.getSession() : null);
		TdbField fld;
		switch (type) {
		case TextField:
			fld = (session != null ? new TdbTextField(session, tmpl, 0) : new TdbTextField(tmpl));
			break;
		case StringField:
			fld = (m_owner != null ? new TdbStringField(m_owner, tmpl) : new TdbStringField(tmpl));
			break;
		case PhraseField:
			fld = new TdbPhraseField(tmpl, 0);
			break;
		case DateField:
			fld = new TdbDateField(tmpl, 0);
			break;
		case TimeField:
			fld = new TdbTimeField(tmpl, 0);
			break;
		case NumberField:
			fld = new TdbNumberField(tmpl, 0);
			break;
		case IntegerField:
			fld = new TdbIntegerField(tmpl, 0);
			break;
		default:
			throw new TdbException(-6, "Unsupported field type for field " + name + ".");
		}
		setField(name, fld);
		return fld;
	}

	private static String key(String name) {
		return name.trim().toUpperCase();
	}
}
