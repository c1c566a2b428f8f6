package com.talsatro.trip.jxp.data;

import com.talsatro.trip.jxp.TdbException;
import com.talsatro.trip.jxp.TdbMessageProvider;
import com.talsatro.trip.jxp.internal.utils.DOMSink;
import com.talsatro.trip.jxp.internal.utils.DOMUtils;
import com.talsatro.trip.jxp.session.TdbInterfaceType;
import com.talsatro.trip.jxp.session.TdbSession;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * This ojbect provides access to a set of records, and their metadata (e.g.:
 * hit count, record count, etc), and implements the Search and Retrieve
 * (fetch), Update, and Delete operations on them.
 * 
 */

public class TdbRecordSet extends TdbMessageProvider implements DOMSink {
	/**
	 * Create an unbound recorset object
	 */
	public TdbRecordSet(TdbSession session) throws TdbException {
		super(session, TdbInterfaceType.ANY);
		reset();
	}

	/**
	 * Return the XML fetch response keyword
	 */
	protected String getFetchResponse() {
		return "FETCH_RES";
	}

	/**
	 * Return the XML fetch request keyword
	 */
	protected String getFetchRequest() {
		return "FETCH_REQ";
	}

	/**
	 * Return the current query string
	 */
	public String getQuery() {
		return m_query;
	}

	/**
	 * Set a new query string. If a record name is set and the provided query
	 * is non-empty, an error is thrown.
	 */
	public void setQuery(String query) throws TdbException {
		// A query and a record name exclude each other, and setName applies the same check. An
		// empty query is always accepted, so clearing never fails.
		if (m_name.length() > 0 && query != null && query.length() > 0)
			throw new TdbException (-6);

		m_query = (query != null ? query : "");
	}

	/**
	 * Returns true if the query string is in CCL (Common Command Language)
	 */
	public boolean isQueryCCL() {
		return m_queryType.equals(QueryType.Ccl);
	}
	
	/**
	 * Changes the query type to CCL.
	 */
	public void setQueryCCL(boolean ccl) {
		m_queryType = ccl ? QueryType.Ccl : QueryType.Sql;
	}

	/**
	 * Returns true if the query string is in SQL (SQL-92 Structured Query Language)
	 */
	public boolean isQuerySQL() {
		return m_queryType.equals(QueryType.Sql);
	}
	
	/**
	 * Returns true if the query string is in XPath (XML Path Language)
	 */
	public boolean isQueryXPath() {
		return m_queryType.equals(QueryType.XPath);
	}
	
	/**
	 * Changes the query type to SQL
	 */
	public void setQuerySQL(boolean sql) {
		// Passing false always selects CCL, even when the current type is XPath. setQueryXPath
		// does the same.
		m_queryType = sql ? QueryType.Sql : QueryType.Ccl;
	}
	
	/**
	 * Changes the query type to XPath
	 */
	public void setQueryXPath(boolean xpath) {
		m_queryType = xpath ? QueryType.XPath : QueryType.Ccl;
	}
	
	/**
	 * Return the count of records in the set as reported by the server, max
	 * integer if the count is larger than integer max, or -1 if unknown.
	 */
	public int getQueryRecords() {
		// Counts are clamped to int. For example, 3000000000 returns 2147483647, and -1 passes
		// through unchanged.
		if (m_recs > Integer.MAX_VALUE)
			return Integer.MAX_VALUE;
		return (int) m_recs;
	}

	/**
	 * Return the count of records affected by the last operation as reported
	 * by the server, max integer if the count is larger than integer max, or
	 * -1 if unknown.
	 */
	public int getAffectedRecords() {
		if (m_recs > Integer.MAX_VALUE)
			return Integer.MAX_VALUE;
		return (int) m_recs;
	}

	/**
	 * Return the count of records in the set as reported by the server, or -1
	 * if unknown.
	 */
	public long getLongRecordCount() {
		return m_recs;
	}

	/**
	 * Return the count of records matching the query as reported by the
	 * server, max integer if the count is larger than integer max, or -1 if
	 * unknown.
	 */
	public int getQueryHits() {
		if (m_hits > Integer.MAX_VALUE)
			return Integer.MAX_VALUE;
		return (int) m_hits;
	}

	/**
	 * Return the count of records matching the query as reported by the
	 * server, or -1 if unknown.
	 */
	public long getLongHitCount() {
		return m_hits;
	}

	/**
	 * Return the results of the last "Did you mean" reported from the server.
	 */
	public String getDidYouMean() {
		return m_dym;
	}

	/**
	 * Return the database this recordset will query.
	 */
	public String getDatabase() {
		return m_database;
	}

	/**
	 * Set the database this recordset will query.
	 */
	public void setDatabase(String name) {
		m_database = name != null ? name : "";
	}

	/**
	 * Return the thesaurus this recordset will query.
	 */
	public String getThesaurus() {
		return m_thesaurus;
	}

	/**
	 * Set the optional thesaurus this recordset will query.
	 */
	public void setThesaurus(String thes) {
		m_thesaurus = thes != null ? thes : "";
	}

	/**
	 * Return the search set identifier of this reocrdset.
	 */
	public int getSearchSet() {
		return m_srch;
	}

	/**
	 * Set the search set identifier to operate upon (search set relative).
	 */
	public void setSearchSet(int srch) {
		m_srch = srch;
	}

	/**
	 * Return the index in the result set of the first record to be retrieved
	 * (dataset relative).
	 */
	public int getFrom() {
		if (m_from > Integer.MAX_VALUE)
			return Integer.MAX_VALUE;
		return (int) m_from;
	}

	/**
	 * Set the index of the first record that will be retrieved based on this
	 * object (dataset relative). This value is ignored if either the id or
	 * name is valid. Switches to offset/count range mode.
	 */
	public void setFrom(int from) {
		m_from = from;
		m_id = -1;
		m_name = "";
	}

	/**
	 * Return the index in the result set of the last record to be retrieved
	 * (dataset relative).
	 */
	public int getTo() {
		if (m_to > Integer.MAX_VALUE)
			return Integer.MAX_VALUE;
		return (int) m_to;
	}

	/**
	 * Set the index of the last record that will be retrieved based on this
	 * object (dataset relative). This value is ignored if either the id or
	 * name is valid. Switches to offset/count range mode.
	 */
	public void setTo(int to) {
		m_to = to;
		m_id = -1;
		m_name = "";
	}

	/**
	 * Set the index of the first and the last record to be retrieved (dataset
	 * relative). If to is less than from, it is set to from. Switches to
	 * offset/count range mode.
	 */
	public void setRange(long from, long to) {
		m_from = from;
		// A reversed range collapses to one record: setRange(10, 5) gives from 10 and to 10.
		// setFrom and setTo do not apply this rule.
		m_to = to >= from ? to : from;
		m_id = -1;
		m_name = "";
	}

	/**
	 * Return the resource identifier of the single record to be retrieved
	 * (dataset relative).
	 */
	public int getId() {
		return m_id;
	}

	/**
	 * Get a single record with this resource identifier (dataset relative). If
	 * this number does not match a record in the dataset, the result is
	 * unspecified.Switches to id/name mode.
	 */
	public void setId(int id) {
		m_id = id;
		m_from = -1;
		m_to = -1;
		m_name = "";
	}

	/**
	 * Return the resource name of the single record to be retrieved (dataset
	 * relative).
	 */
	public String getName() {
		return m_name;
	}

	/**
	 * Get a single record with this resource name (dataset relative). If this
	 * name does not match a record in the dataset, the result is
	 * unspecified.Switches to id/name mode. If the query string is non-empty,
	 * and the provided name is non-empty, an error is thrown.
	 */
	public void setName(String name) throws TdbException {
		// Setting a name clears id and range, but not the query. That is why a non-empty query
		// makes this throw.
		if (m_query.length() > 0 && name != null && name.length() > 0)
			throw new TdbException (-6);

		m_name = (name != null ? name : "");
		m_from = -1;
		m_to = -1;
		m_id = -1;
	}

	/**
	 * Return the sort keys that will be used for record sorting.
	 */
	public String getSortKeys() {
		return m_sort;
	}

	/**
	 * Set the sort keys that will be used for record sorting.
	 */
	public void setSortKeys(String keys) {
		m_sort = keys != null ? keys : "";
	}

	/**
	 * Return true if the sort is by relevance.
	 */
	public boolean getSortRanked() {
		return m_rank;
	}

	/**
	 * Set if the sort is by relevance.
	 */
	public void setSortRanked(boolean rank) {
		m_rank = rank;
	}

	/**
	 * Sets the merged sorting mode.
	 */
	public void setSortMerge(TdbSortMergeType mergetype) {
		m_sortmerge = mergetype;
	}

	/**
	 * Returns the merged sorting mode.
	 */
	public TdbSortMergeType getSortMerge() {
		return m_sortmerge;
	}

	/**
	 * True if the server should retrieve siblings in reverse document order
	 * when retrieving elements of a hit.
	 */
	public void setRetrieveReversed(boolean rev) {
		m_reversed = rev;
	}

	/**
	 * Return the maximum number of records that can be sorted.
	 */
	public int getSortMax() {
		return m_sortmax;
	}

	/**
	 * Set the requested maximum number of records to be sorted
	 */
	public void setSortMax(int max) {
		// Negative limits clamp to 0, which createFetchDomain treats as no limit.
		m_sortmax = max < 0 ? 0 : max;
	}

	/**
	 * Return the maximum number of records to be mapped for sorting.
	 */
	public int getMapMax() {
		return m_mapmax;
	}

	/**
	 * Set the requested maximum number of records to be mapped for sorting.
	 */
	public void setMapMax(int max) {
		m_mapmax = max < 0 ? 0 : max;
	}

	/**
	 * Set the specification of the data elements to be retrieved.
	 */
	public void setRetrievalTemplate(TdbRecord template) {
		m_template = template;
	}

	/**
	 * Return an unmodifiable view of the current list of records.
	 */
	public List<TdbRecord> records() {
		return Collections.unmodifiableList(m_records);
	}

	/**
	 * Reset the recordset to an initial state.
	 */
	public void reset() {
		m_records = new Vector<TdbRecord>();
		m_template = null;

		m_query = "";
		m_database = "";
		m_thesaurus = "";
		m_name = "";
		m_sort = "";
		m_dym = "";

		m_queryType = QueryType.Ccl;
		m_rank = false;
		m_reversed = false;

		// -1 marks unset selectors, unknown counts and no search set. createFetchDomain relies on
		// this.
		m_from = -1;
		m_to = -1;
		m_id = -1;
		m_sortmax = -1;
		m_mapmax = -1;
		m_hits = -1;
		m_recs = -1;
		m_srch = -1;

		m_sortmerge = TdbSortMergeType.Default;
	}

	/**
	 * Clear the current record list
	 */
	public void clear() {
		m_records.clear();
		m_hits = -1;
		m_recs = -1;
		m_dym = "";
	}

	/**
	 * Get a record
	 */
	public TdbRecord recordAt(int offset) throws TdbException {
		// An offset past the end gives -6, but an offset equal to the size gives -7. Callers can
		// tell one-past-the-end apart from an invalid index.
		if (offset < 0 || offset > m_records.size())
			throw new TdbException (-6);
		if (offset == m_records.size())
			throw new TdbException (-7);
		return m_records.elementAt(offset);
	}

	/**
	 * Perform a server query returning multiple records, using the recordset
	 * state data passed during creation or set by the property setters. The
	 * resulting records replace any held by this object, and the metadata
	 * properties is updated to reflect the new state.
	 */
	public void get() throws TdbException {
		// The template hook runs before any request element is built, so work it does is in place
		// before createModel and onGet read the template.
		Document req = 	DOMUtils.createRequest(getSession(), getFetchRequest());

		if (m_template != null)
			m_template.onBeforeGet();
			
		Element root = req.getDocumentElement();

		root.appendChild(createFetchDomain(req));
		root.appendChild(TdbRecord.createFormat(req, TdbDataFormat.RAW));

		if (m_template != null) {
			root.appendChild(m_template.createModel(req, true));
			m_template.onGet(req);
		}

		// Old records and counts are dropped only after the request is built and just before
		// sending. The response then refills them through sinkNode.
		clear();

		xmlTransaction(req, getFetchResponse(), this, this);
	}

	/**
	 * Perform a server query returning multiple records, using the recordset
	 * state data passed during creation or set by the property setters, and
	 * returning the results in DOM object tree. The current record list is
	 * cleared.
	 */
	public Document get(TdbDataFormat fmt) throws TdbException {
		Document req = 	DOMUtils.createRequest(getSession(), getFetchRequest());
		Element root = req.getDocumentElement();

		root.appendChild(createFetchDomain(req));
		root.appendChild(TdbRecord.createFormat(req, fmt));
		if (m_template != null)
			root.appendChild(m_template.createModel(req, false));

		clear();

		// The response is captured as a DOM here rather than turned into records, so the record
		// list stays empty after this call.
		docSink sink = new docSink();
		xmlTransaction(req, getFetchResponse(), this, sink);
		return sink.m_doc;
	}

	/**
	 * Performs a query on the source database and removes any records matching
	 * the query criteria. This object's query fields are used to locate the
	 * records in order to delete them.
	 */
	public void delete() throws TdbException {
		// Write operations need a physical interface, while the constructor accepts any. The check
		// comes first, so nothing is sent on failure.
		getSession().validate(TdbInterfaceType.PHYSICAL);

		Document req = DOMUtils.createRequest(getSession(), "DELETE_REQ");
		Element root = req.getDocumentElement();

		root.appendChild(createFetchDomain(req));
		xmlTransaction(req, "DELETE_RES", this, this);
	}

	/**
	 * Performs a query and updates the source database with the supplied data
	 * record. This object's query fields are used to locate the records in
	 * order to update them.
	 */
	public void update(TdbRecord values) throws TdbException {
		getSession().validate(TdbInterfaceType.PHYSICAL);

		Document req = 	DOMUtils.createRequest(getSession(), "UPDATE_REQ");
		Element root = req.getDocumentElement();

		root.appendChild(createFetchDomain(req));
		root.appendChild(values.makeUpdateValues(req));
		xmlTransaction(req, "UPDATE_RES", this, this);
	}

	/**
	 * Inserts one or more data records to the dataset. This object's
	 * database is the target for the insert.
	 */
	public void insert(Collection<TdbRecord> records) throws TdbException {
		getSession().validate(TdbInterfaceType.PHYSICAL);
		
		// An insert needs a target database and no query. Otherwise it fails with -6 before any
		// request is built.
		if(m_database.length() == 0 || m_query.length() > 0)
			throw new TdbException (-6);

		Document req = 	DOMUtils.createRequest(getSession(), "INSERT_REQ");
		Element root = req.getDocumentElement();

		{
			Element target = req.createElement("TARGET");
			target.setAttribute("BASE", m_database);			
			root.appendChild(target);
		}
		// Records go into the request in the collection's iteration order. An empty collection
		// sends only the TARGET element.
		for (TdbRecord record : records) {
			root.appendChild(record.makeInsertRecord(req));
		}

		xmlTransaction(req, "INSERT_RES", this, this);
	}

	/**
	 * Used internally for processing query responses
	 */
	public void sinkNode(Node node, Object arg) throws TdbException {
		String name = node.getNodeName();
		if (name.equals("RECORD")) {
			Element elem = (Element) node;
			TdbRecord rec = null;
			boolean deleted = DOMUtils.getBooleanAttr(elem, "DELETED", false);
			
			if (m_template != null) {
				// The template decides the record class, XML or graph. Without a template, or with
				// neither kind, a plain TdbRecord is used.
				if (m_template.isXmlRecord())
					rec = new TdbXmlRecord(getSession(), m_template, deleted);
				else if (m_template.isGraphRecord())
					rec = new TdbGraphRecord(getSession(), deleted);
			}
			if (rec == null)
				rec = new TdbRecord(getSession(), deleted);
			if (m_srch > 0)
				rec.setFromSearchSet(m_srch);
			if (m_template != null)
				rec.setWriteableTemplate(m_template);

			rec.setDatabaseName(DOMUtils.getStringAttr(elem, "BASE"));
			rec.setRecordId(DOMUtils.getIntegerAttr(elem, "ID"));
			rec.setTimeStamp(DOMUtils.getStringAttr(node, "TSTAMP"));
			rec.setRecordName(DOMUtils.getStringAttr(node, "NAME"));
			rec.setWriteableRank(DOMUtils.getIntegerAttr(elem, "RANK", 0));
			rec.setWriteableRawRank(DOMUtils.getIntegerAttr(elem, "RAWRANK", 0));
			rec.setOrdinal(DOMUtils.getIntegerAttr(elem, "ORDINAL", 0));
			// Record attributes are set before the children are read. The template's name fields
			// are applied afterwards.
			DOMUtils.sinkChildren(node, rec, null);
			if (m_template != null) {
				rec.setRecordNameField(m_template.getReadableRecordNameField());
				rec.setPartNameField(m_template.getReadablePartNameField());
				rec.setRecordNumberField(m_template.getReadableRecordNumberField());
			}
			m_records.add(rec);
		} else if (name.equals("SUMMARY")) {
			// A missing RECS or HITS attribute yields 0, not -1, so "unknown" is lost once a
			// summary arrives. Values are read as int, even though the fields are long.
			m_recs = DOMUtils.getIntegerAttr(node, "RECS", 0).intValue();
			m_hits = DOMUtils.getIntegerAttr(node, "HITS", 0).intValue();
		} else if (name.equals("DYM")) {
			// Only the first child's value is taken. Without a child, the empty value set by
			// clear() remains.
			Node childNode = node.getFirstChild();
			if (childNode != null)
				m_dym = childNode.getNodeValue();
		}
	}

	/**
	 * Used for capturing DOM tree output
	 */
	private class docSink implements DOMSink {
		public Document m_doc;

		public void sinkNode(Node node, Object arg) {
			// Keeps the owning document of the last node sunk. It stays null if no node arrives.
			m_doc = node.getOwnerDocument();
		}
	}

	/**
	 * Build a TRIP domain tag for fetches and searches
	 */
	private Element createFetchDomain(Document req) {
		Element domain = req.createElement("DOMAIN");
		Element query = null;

		if (m_query.length() > 0) {
			query = req.createElement("QUERY");
			switch (m_queryType) {
				// The default label sits with Ccl, so any unmatched type is sent as CCL.
				default:
				case Ccl:
					query.setAttribute("DIALECT", "CCL");
					break;
				case Sql:
					query.setAttribute("DIALECT", "SQL");
					break;
				case XPath:
					query.setAttribute("DIALECT", "XPATH");
					break;
			}
			query.appendChild(req.createTextNode(m_query));
			if (m_thesaurus.length() > 0)
				query.setAttribute("THES", m_thesaurus);
			domain.appendChild(query);
		}
		// RECORDS is sent only when some selector is set. Name wins over id, and id wins over the
		// from/to range. Id, from and to are sent only when above zero, so -1 and 0 leave them
		// out.
		if (m_database.length() > 0 || m_srch >= 0 || m_from != -1 || m_to != -1 || m_id != -1 || m_name.length() > 0) {
			Element records = req.createElement("RECORDS");
			// A search set of 0 is still sent here, although sinkNode tags records with the set
			// only when it is above zero.
			if (m_srch >= 0)
				DOMUtils.setIntegerAttr(records, "SEARCH", m_srch);
			if (m_database.length() > 0)
				records.setAttribute("BASE", m_database);
			if (m_name.length() > 0)
				records.setAttribute("NAME", m_name);
			else if (m_id > 0)
				DOMUtils.setIntegerAttr(records, "ID", m_id);
			else {
				if (m_from > 0)
					DOMUtils.setIntegerAttr(records, "FROM", m_from);
				if (m_to > 0)
					DOMUtils.setIntegerAttr(records, "TO", m_to);
			}
			DOMUtils.setBooleanAttr(records, "REVERSED", m_reversed);
			domain.appendChild(records);
		}
		// SORT is sent only for a ranked or keyed sort. MERGE is left out for the Default merge
		// type.
		if (m_rank || m_sort.length() > 0) {
			Element sort = req.createElement("SORT");
			DOMUtils.setBooleanAttr(sort, "RANK", m_rank);
			if (m_sort.length() > 0)
				sort.setAttribute("KEY", m_sort);
			if (m_sortmerge == TdbSortMergeType.NoMerge)
				sort.setAttribute("MERGE", "F");
			else if (m_sortmerge == TdbSortMergeType.Merge)
				sort.setAttribute("MERGE", "T");
			domain.appendChild(sort);
		}
		// Only a positive limit makes a MAX element. The -1 from reset and the 0 from clamping
		// both send nothing.
		if (m_sortmax > 0) {
			Element max = req.createElement("MAX");
			max.setAttribute("TYPE", "SORT");
			DOMUtils.setIntegerAttr(max, "VALUE", m_sortmax);			
			domain.appendChild(max);
		}
		if (m_mapmax > 0) {
			Element max = req.createElement("MAX");
			max.setAttribute("TYPE", "MAP");
			DOMUtils.setIntegerAttr(max, "VALUE", m_mapmax);			
			domain.appendChild(max);
		}

		return domain;
	}

	/* PRIVATE */

	// QueryType: Query format discriminator

	private enum QueryType {
		Ccl, Sql, XPath;
	};
	
	private Vector<TdbRecord> m_records;
	private TdbRecord m_template;

	private QueryType m_queryType;
	private boolean m_rank;
	private boolean m_reversed;

	private String m_query;
	private String m_database;
	private String m_thesaurus;
	private String m_name;
	private String m_sort;
	private String m_dym;

	private int m_id;

	private long m_from, m_to;
	private int m_sortmax, m_mapmax;
	private long m_hits, m_recs;
	private int m_srch;

	private TdbSortMergeType m_sortmerge;
}
