package com.talsatro.trip.jxp.data;

import com.talsatro.trip.jxp.TdbException;
import com.talsatro.trip.jxp.TdbFieldType;
import com.talsatro.trip.jxp.TdbGraphRecordType;
import com.talsatro.trip.jxp.database.TdbDatabaseDesign;
import com.talsatro.trip.jxp.database.TdbFieldDesign;
import com.talsatro.trip.jxp.session.TdbSession;

/**
 * A record of a graph database: an edge (name, weight, source and target record)
 * or a vertex (label and an optional referenced record). The values are kept in
 * the head fields TYPE (E or V), NAME, WEIGHT, S_DB, S_RID, T_DB, T_RID and,
 * for vertices, R_DB, R_RID, R_LABEL.
 */
public class TdbGraphRecord extends TdbRecord {

	private static final String TYPE = "TYPE";
	private static final String NAME = "NAME";
	private static final String WEIGHT = "WEIGHT";
	private static final String S_DB = "S_DB";
	private static final String S_RID = "S_RID";
	private static final String T_DB = "T_DB";
	private static final String T_RID = "T_RID";
	private static final String R_DB = "R_DB";
	private static final String R_RID = "R_RID";
	private static final String R_LABEL = "R_LABEL";

	/**
	 * Creates a new graph record for the given graph database, with a retrieval
	 * template holding all of the database's fields.
	 */
	public TdbGraphRecord(TdbSession session, TdbDatabaseDesign design) throws TdbException {
		super(session, design, true);
	}

	TdbGraphRecord(TdbSession session, boolean deleted) throws TdbException {
		super(session, deleted);
	}

	@Override
	public boolean isGraphRecord() {
		return true;
	}

	/**
	 * @return Edge or Vertex as stored in the TYPE field; a record without TYPE but
	 *         with source or target fields is an edge; otherwise Invalid
	 */
	private TdbGraphRecordType getGraphRecordType() throws TdbException {
		String t = get(TYPE);
		for (TdbGraphRecordType rt : TdbGraphRecordType.values()) {
			if (t.length() == 1 && t.charAt(0) == rt.getValue()) {
				return rt;
			}
		}
		if (getHead().getField(S_DB) != null || getHead().getField(T_DB) != null) {
			return TdbGraphRecordType.Edge;
		}
		return TdbGraphRecordType.Invalid;
	}

	public void setGraphRecordType(TdbGraphRecordType type) throws TdbException {
		put(TYPE, TdbFieldType.PhraseField, type == null || type == TdbGraphRecordType.Invalid
			? "" : String.valueOf(type.getValue()));
	}

	public boolean isEdge() throws TdbException {
		return getGraphRecordType() == TdbGraphRecordType.Edge;
	}

	/**
	 * @return the edge name or the vertex label
	 */
	public String getName() throws TdbException {
		return get(NAME);
	}

	public void setName(String name) throws TdbException {
		put(NAME, TdbFieldType.PhraseField, name);
	}

	public double getWeight() throws TdbException {
		String w = get(WEIGHT);
		return w.length() == 0 ? 0.0 : Double.parseDouble(w);
	}

	public void setWeight(double weight) throws TdbException {
		put(WEIGHT, TdbFieldType.NumberField, Double.toString(weight));
	}

	public String getSourceDatabase() throws TdbException {
		return get(S_DB);
	}

	public int getSourceRecordId() throws TdbException {
		return getInt(S_RID);
	}

	public String getTargetDatabase() throws TdbException {
		return get(T_DB);
	}

	public int getTargetRecordId() throws TdbException {
		return getInt(T_RID);
	}

	/**
	 * @param rec the source record of the edge, or null for none
	 */
	public void setSourceRecord(TdbRecord rec) throws TdbException {
		if (rec == null) {
			setSourceRecord(null, 0);
		} else {
			setSourceRecord(rec.getDatabaseName(), rec.getRecordId());
		}
	}

	public void setSourceRecord(String database, int recordId) throws TdbException {
		put(S_DB, TdbFieldType.PhraseField, database);
		put(S_RID, TdbFieldType.IntegerField, recordId > 0 ? String.valueOf(recordId) : "");
	}

	/**
	 * @param rec the target record of the edge, or null for none
	 */
	public void setTargetRecord(TdbRecord rec) throws TdbException {
		if (rec == null) {
			setTargetRecord(null, 0);
		} else {
			setTargetRecord(rec.getDatabaseName(), rec.getRecordId());
		}
	}

	public void setTargetRecord(String database, int recordId) throws TdbException {
		put(T_DB, TdbFieldType.PhraseField, database);
		put(T_RID, TdbFieldType.IntegerField, recordId > 0 ? String.valueOf(recordId) : "");
	}

	/**
	 * Makes the vertex refer to the given record (its database, id and name).
	 */
	public void setReference(TdbRecord rec) throws TdbException {
		setReference(rec.getDatabaseName(), rec.getRecordId(), rec.getRecordName());
	}

	public void setReference(String database, int recordId, String label) throws TdbException {
		put(R_DB, TdbFieldType.PhraseField, database);
		put(R_RID, TdbFieldType.IntegerField, recordId > 0 ? String.valueOf(recordId) : "");
		put(R_LABEL, TdbFieldType.PhraseField, label);
	}

	private String get(String name) throws TdbException {
		TdbField f = getHead().getField(name);
		if (f == null || f.getValueCount() == 0) {
			return "";
		}
		String v = f.getValue(0);
		return v == null ? "" : v.trim();
	}

	private int getInt(String name) throws TdbException {
		String v = get(name);
		return v.length() == 0 ? 0 : Integer.parseInt(v);
	}

	private void put(String name, TdbFieldType type, String value) throws TdbException {
		TdbComponent head = getHead();
		TdbField f = head.getField(name);
		if (value == null || value.length() == 0) {
			if (f != null) {
				f.clear();
			}
			return;
		}
		if (f == null) {
			TdbDatabaseDesign design = getDatabaseDesign();
			TdbFieldDesign fd = (design != null ? design.getFieldByName(name) : null);
			f = (fd != null ? head.createField(fd) : head.createField(name, type));
		}
		if (f.getValueCount() == 0) {
			f.appendValue(value);
		} else {
			f.setValue(0, value);
		}
	}
}
