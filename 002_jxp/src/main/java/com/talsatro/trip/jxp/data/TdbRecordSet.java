/*
 * Builds fetch, delete, update and insert requests as XML documents for the session and turns the
 * response into TdbRecord objects. Setters fill a set of query and selection fields, and
 * createFetchDomain turns them into a DOMAIN element. Each operation wraps that element in a
 * request and passes it to xmlTransaction with this object as the DOMSink, so sinkNode fills
 * m_records, the hit and record counts and the did-you-mean text. A query string and a record name
 * exclude each other, and the range, id and name selectors reset one another.
 */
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

public class TdbRecordSet extends TdbMessageProvider implements DOMSink {

    /**
     * Starts from the defaults that reset sets: CCL dialect, no selectors and empty results.
     */
    public TdbRecordSet(TdbSession s) throws TdbException {
        super(s, TdbInterfaceType.ANY);
        reset();
    }

    public String getQuery() {
        return m_query;
    }

    public void setQuery(String q) throws TdbException {
        // A named record selection and a query cannot both be set, matching the check in setName;
        // null or an empty string is always accepted and clears the query.
        if (m_name.length() > 0 && q != null && q.length() > 0)
            throw new TdbException(-6);
        m_query = (q == null ? "" : q);
    }

    public boolean isQueryCCL() {
        return m_ccl;
    }

    /**
     * The flags are kept so that createFetchDomain sees one dialect: turning CCL off switches to
     * SQL, and XPath is always turned off here.
     */
    public void setQueryCCL(boolean ccl) {
        m_ccl = ccl;
        m_sql = !m_ccl;
        m_xpath = false;
    }

    public boolean isQuerySQL() {
        return m_sql;
    }

    public boolean isQueryXPath()
    {
        return m_xpath;
    }
    
    /**
     * Passing false falls back to CCL, not XPath.
     */
    public void setQuerySQL(boolean sql) {
        m_sql = sql;
        m_ccl = !m_sql;
        m_xpath = false;
    }

    /**
     * Passing false falls back to CCL; SQL is switched off either way.
     */
    public void setQueryXPath(boolean xpath)
    {
        m_xpath = xpath; 
        m_ccl = !m_xpath;
        m_sql = false;
    }
    
    public int getQueryRecords() {
        return m_recs;
    }

    /**
     * Returns the same RECS value as getQueryRecords, taken from the last SUMMARY node received.
     */
    public int getAffectedRecords() {
        return m_recs;
    }

    /**
     * Stays -1 until a SUMMARY node arrives after a reset or clear.
     */
    public int getQueryHits() {
        return m_hits;
    }

    public String getDidYouMean() {
        return m_dym;
    }

    public String getDatabase() {
        return m_database;
    }

    public void setDatabase(String db) {
        m_database = (db == null ? "" : db);
    }

    public String getThesaurus() {
        return m_thesaurus;
    }

    public void setThesaurus(String thes) {
        m_thesaurus = (thes == null ? "" : thes);
    }

    public int getSearchSet() {
        return m_srch;
    }

    public void setSearchSet(int i) {
        m_srch = i;
    }

    public int getFrom() {
        return m_from;
    }

    /**
     * Choosing a range drops any id or name selection; only values above zero are written, so
     * setFrom(1) and setTo(10) give RECORDS FROM="1" TO="10".
     */
    public void setFrom(int i) {
        m_from = i;
        m_id = -1;
        m_name = "";
    }

    public int getTo() {
        return m_to;
    }

    public void setTo(int i) {
        m_to = i;
        m_id = -1;
        m_name = "";
    }

    public int getId() {
        return m_id;
    }

    /**
     * An id replaces both range ends and the name; it is sent only when above zero.
     */
    public void setId(int i) {
        m_id = i;
        m_from = -1;
        m_to = -1;
        m_name = "";
    }

    public String getName() {
        return m_name;
    }

    public void setName(String name) throws TdbException {
        // Mirrors the check in setQuery; a name also clears from, to and id, and createFetchDomain
        // gives the name precedence.
        if (m_query.length() > 0 && name != null && name.length() > 0)
            throw new TdbException(-6);
        m_name = (name == null ? "" : name);
        m_from = -1;
        m_to = -1;
        m_id = -1;
    }

    public String getSortKeys() {
        return m_sort;
    }

    public void setSortKeys(String keys) {
        m_sort = (keys == null ? "" : keys);
    }

    public boolean getSortRanked() {
        return m_rank;
    }

    public void setSortRanked(boolean r) {
        m_rank = r;
    }

    public void setRetrieveReversed(boolean rev) {
        m_reversed = rev;
    }

    public int getSortMax() {
        return m_sortmax;
    }

    public void setSortMax(int i) {
        // Negative input becomes 0, and createFetchDomain writes MAX only for values above zero,
        // so both 0 and the reset value of -1 leave the limit out.
        m_sortmax = (i < 0 ? 0 : i);
    }

    public int getMapMax() {
        return m_mapmax;
    }

    public void setMapMax(int i) {
        m_mapmax = (i < 0 ? 0 : i);
    }

    /**
     * The template supplies the model element for fetches, decides whether sinkNode builds
     * TdbXmlRecord objects, and provides the name and number fields copied into each record.
     */
    public void setRetrievalTemplate(TdbRecord template) {
        m_template = template;
    }

    public List<TdbRecord> records() {
        // Read-only view of the live list: later fetches show through it, but callers cannot add
        // or remove records.
        return Collections.unmodifiableList(m_records);
    }

    /**
     * Unlike clear, also discards the template, the query and every selector and limit.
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
        m_ccl = true;
        m_sql = false;
        m_xpath = false;
        m_rank = false;
        m_reversed = false;
        m_from = -1;
        m_to = -1;
        m_id = -1;
        m_sortmax = -1;
        m_mapmax = -1;
        m_hits = -1;
        m_recs = -1;
        m_srch = -1;
    }

    /**
     * Drops only the results and keeps the settings, so the same request can be run again.
     */
    public void clear() {
        m_records.clear();
        m_hits = -1;
        m_recs = -1;
        m_dym = "";
    }

    public TdbRecord recordAt(int index) throws TdbException {
        // Two cases give different error codes: for an empty set, index 0 raises -7 and index 1
        // raises -6.
        if (index < 0 || index > m_records.size())
            throw new TdbException(-6);
        if (index == m_records.size())
            throw new TdbException(-7);
        return m_records.elementAt(index);
    }

    /**
     * Both get overloads use these element names, so a subclass that overrides them runs the same
     * fetch under other message names.
     */
    protected String getFetchResponse() {
        return "FETCH_RES";
    }

    protected String getFetchRequest() {
        return "FETCH_REQ";
    }

    /**
     * onBeforeGet runs before the request is built and onGet after the model is added, so the
     * template can change the finished request. Old results are cleared just before the
     * transaction, so records from an earlier get never mix with the new ones.
     */
    public void get() throws TdbException {
        Document req = DOMUtils.createRequest(getSession(), getFetchRequest());
        if (m_template != null)
            m_template.onBeforeGet();
        Element root = req.getDocumentElement();
        root.appendChild(createFetchDomain(req));
        root.appendChild(TdbRecord.createFormat(req, TdbDataFormat.RAW));
        if (m_template != null) {
            root.appendChild(m_template.createModel(req));
            m_template.onGet(req);
        }
        clear();
        xmlTransaction(req,
                getFetchResponse(),
                this,
                this);
    }

    /**
     * Returns the response as a document instead of filling m_records; here the template adds only
     * its model, and its hooks are not called.
     */
    public Document get(TdbDataFormat format) throws TdbException {
        Document req = DOMUtils.createRequest(getSession(), getFetchRequest());
        Element root = req.getDocumentElement();
        root.appendChild(createFetchDomain(req));
        root.appendChild(TdbRecord.createFormat(req, format));
        if (m_template != null) {
            root.appendChild(m_template.createModel(req));
        }
        clear();
        docSink s = new docSink();
        xmlTransaction(req,
                getFetchResponse(),
                this,
                s);
        // Remains null if the transaction delivered no node to the sink.
        return s.m_doc;
    }

    /**
     * Keeps the owner document of the last node it receives, so the caller gets the whole response
     * document.
     */
    private class docSink implements DOMSink {

        public Document m_doc;

        public void sinkNode(Node node, Object sinkParams) {
            m_doc = node.getOwnerDocument();
        }
    }

    public void delete() throws TdbException {
        // Delete, update and insert first validate the session for the PHYSICAL interface and use
        // the fetch domain to select the records they act on.
        getSession().validate(TdbInterfaceType.PHYSICAL);
        Document req = DOMUtils.createRequest(getSession(), "DELETE_REQ");
        Element root = req.getDocumentElement();
        root.appendChild(createFetchDomain(req));
        xmlTransaction(req,
                "DELETE_RES",
                this,
                this);
    }

    public void update(TdbRecord values) throws TdbException {
        getSession().validate(TdbInterfaceType.PHYSICAL);
        Document req = DOMUtils.createRequest(getSession(), "UPDATE_REQ");
        Element root = req.getDocumentElement();
        root.appendChild(createFetchDomain(req));
        // The values record adds its own update element after the domain.
        root.appendChild(values.makeUpdateValues(req));
        xmlTransaction(req,
                "UPDATE_RES",
                this,
                this);
    }

    public void insert(Collection<TdbRecord> recs) throws TdbException {
        getSession().validate(TdbInterfaceType.PHYSICAL);
        // Insert needs a target database and no query; instead of a domain it sends a TARGET
        // element naming the base.
        if (m_database.length() == 0 || m_query.length() > 0)
            throw new TdbException(-6);

        Document req = DOMUtils.createRequest(getSession(), "INSERT_REQ");
        Element root = req.getDocumentElement();
        Element target = req.createElement("TARGET");
        target.setAttribute("BASE", m_database);
        root.appendChild(target);
        // Adds one element per record in iteration order; an empty collection sends only the
        // target.
        for (TdbRecord r : recs) {
            root.appendChild(r.makeInsertRecord(req));
        }
        xmlTransaction(req,
                "INSERT_RES",
                this,
                this);
    }

    /**
     * RECORD nodes become new records appended to m_records, SUMMARY sets the record and hit
     * counts, DYM sets the suggestion text, and other node names are ignored.
     */
    public void sinkNode(Node node, Object sinkParams) throws TdbException {
        String name = node.getNodeName();
        if (name.equals("RECORD")) { 
            Element elem = (Element) node;
            TdbRecord rec = null;
            if( m_template != null && m_template.isXmlRecord() ){
                rec = new TdbXmlRecord(getSession(), m_template);
            }
            if( rec == null ){
                rec = new TdbRecord(getSession());
            }
            if (m_template != null)
                rec.setWriteableTemplate(m_template);

            rec.setDatabaseName(DOMUtils.getStringAttr(elem, "BASE"));
            rec.setRecordId(DOMUtils.getIntegerAttr(elem, "ID"));
            rec.setTimeStamp(DOMUtils.getStringAttr(node, "TSTAMP"));
            rec.setRecordName(DOMUtils.getStringAttr(node, "NAME"));
            // A missing RANK or RAWRANK attribute becomes 0.
            rec.setWriteableRank(DOMUtils.getIntegerAttr(elem, "RANK", 0));
            rec.setWriteableRawRank(DOMUtils.getIntegerAttr(elem, "RAWRANK", 0));
            // The record itself is the sink for the child nodes, so it reads its own fields; the
            // template's name and number fields are set afterwards.
            DOMUtils.sinkChildren(node, rec, null);
            
            if(m_template!=null){
            	rec.setRecordNameField(m_template.getReadableRecordNameField());
            	rec.setPartNameField(m_template.getReadablePartNameField());
            	rec.setRecordNumberField(m_template.getReadableRecordNumberField());
            }
            
            m_records.add(rec);
        } else if (name.equals("SUMMARY")) {
            m_recs = DOMUtils.getIntegerAttr(node, "RECS", 0);
            m_hits = DOMUtils.getIntegerAttr(node, "HITS", 0);
        } else if (name.equals("DYM")) {
            // An empty DYM element leaves the suggestion unchanged, which after clear is the empty
            // string.
            final Node childNode = node.getFirstChild();
            if (childNode != null) {
                m_dym = childNode.getNodeValue();
            }
        }
    }

    /**
     * Each child is added only when its setting is active, so a freshly reset set yields an empty
     * DOMAIN.
     */
    private Element createFetchDomain(Document req) {
        Element domain = req.createElement("DOMAIN");
        Element query = null;
        if (m_query.length() > 0) {
            query = req.createElement("QUERY");
            // CCL is checked first, then XPath; otherwise the dialect is SQL.
            query.setAttribute("DIALECT", (m_ccl ? "CCL" : m_xpath ? "XPATH" : "SQL"));
            query.appendChild(req.createTextNode(m_query));
            if (m_thesaurus.length() > 0) {
                query.setAttribute("THES", m_thesaurus);
            }
            domain.appendChild(query);
        }

        // A from, to or id of 0 still creates RECORDS, but only values above zero are written
        // below, so such an element then carries only REVERSED and any base or search attribute.
        if (m_database.length() > 0
                || m_srch >= 0
                || m_from != -1 || m_to != -1
                || m_id != -1
                || m_name.length() > 0) {
            Element records = req.createElement("RECORDS");
            if (m_srch >= 0) {
                DOMUtils.setIntegerAttr(records, "SEARCH", m_srch);
            }
            if (m_database.length() > 0) {
                records.setAttribute("BASE", m_database);
            }

            // When more than one is set, the name wins over the id and the id over the range.
            if (m_name.length() > 0) {
                records.setAttribute("NAME", m_name);
            } else if (m_id > 0) {
                DOMUtils.setIntegerAttr(records, "ID", m_id);
            } else {
                if (m_from > 0) {
                    DOMUtils.setIntegerAttr(records, "FROM", m_from);
                }
                if (m_to > 0) {
                    DOMUtils.setIntegerAttr(records, "TO", m_to);
                }
            }

            DOMUtils.setBooleanAttr(records, "REVERSED", m_reversed);
            domain.appendChild(records);
        }

        // RANK is written as true or false whenever a SORT element is created.
        if (m_rank || m_sort.length() > 0) {
            Element sort = req.createElement("SORT");
            DOMUtils.setBooleanAttr(sort, "RANK", m_rank);
            if (m_sort.length() > 0) {
                sort.setAttribute("KEY", m_sort);
            }
            domain.appendChild(sort);
        }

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

    /**
     * sinkNode fills this list, reset replaces it and clear empties it.
     */
    private Vector<TdbRecord> m_records;
    private TdbRecord m_template;
    private boolean m_ccl;
    private boolean m_sql;
    private boolean m_xpath;
    private boolean m_rank;
    private boolean m_reversed;
    // query
    private String m_query;
    // queryparams
    private String m_database;
    private String m_thesaurus;
    private String m_name;
    private String m_sort;
    private String m_dym;
    /**
     * -1 marks each of these selectors and limits as unset.
     */
    private int m_from;
    private int m_to;
    private int m_id;
    private int m_sortmax;
    private int m_mapmax;
    // summary
    private int m_hits;
    private int m_recs;
    // searchset
    private int m_srch;
}
