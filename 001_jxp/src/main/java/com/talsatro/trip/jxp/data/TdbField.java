package com.talsatro.trip.jxp.data;

import com.talsatro.trip.jxp.TdbException;
import com.talsatro.trip.jxp.TdbFieldType;
import com.talsatro.trip.jxp.internal.utils.DOMSink;
import com.talsatro.trip.jxp.session.TdbSession;

import java.util.Collection;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Abstract base class of all TRIP fields. A field holds the values of one
 * field of a record part ({@link TdbComponent}); its template names it.
 */
public abstract class TdbField implements DOMSink
{
	protected TdbFieldTemplate m_template;
	protected TdbComponent m_owner;
	private boolean m_changed;

	protected TdbField(TdbFieldTemplate tmpl)
	{
		m_template = tmpl;
		m_owner = null;
		m_changed = false;
	}

	/**
	 * Returns the name of the field.
	 */
	public String getName()
	{
		return m_template != null ? m_template.getName() : null;
	}

	public abstract TdbFieldType getType();

	/**
	 * Returns whether the field was modified since it was fetched or committed.
	 */
	public boolean isChanged()
	{
		return m_changed;
	}

	void setChanged(boolean changed)
	{
		m_changed = changed;
	}

	/**
	 * Returns the record part that holds this field, or null.
	 */
	public TdbComponent getOwnerComponent()
	{
		return m_owner;
	}

	public abstract List<String> originalValues() throws TdbException;

	public abstract List<String> values() throws TdbException;

	public abstract void clear();

	public abstract int getFieldSize();

	public abstract boolean isPartial();

	public abstract String getValue(int index) throws TdbException;

	public abstract void setValue(int index, String value) throws TdbException;

	public abstract void appendValue(String value) throws TdbException;

	public abstract void appendValues(Collection<String> values) throws TdbException;

	public abstract int getValueCount() throws TdbException;

	public abstract void insertValue(int index, String value) throws TdbException;

	public abstract void insertValues(int index, Collection<String> values) throws TdbException;

	public abstract void removeValue(int index) throws TdbException;

	/**
	 * Creates the FIELD element sent on insert or update, or null when
	 * there is nothing to send.
	 */
	protected abstract Element serialize(TdbSession session, Document req, boolean update)
	throws TdbException;
}
