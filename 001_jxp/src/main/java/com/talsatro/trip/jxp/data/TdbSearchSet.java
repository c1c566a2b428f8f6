package com.talsatro.trip.jxp.data;

import com.talsatro.trip.jxp.TdbException;
import com.talsatro.trip.jxp.TdbMessageProvider;
import com.talsatro.trip.jxp.ccl.TdbHistoryDetail;
import com.talsatro.trip.jxp.internal.utils.DOMSink;
import com.talsatro.trip.jxp.internal.utils.DOMUtils;
import com.talsatro.trip.jxp.session.TdbInterfaceType;
import com.talsatro.trip.jxp.session.TdbSession;
import com.talsatro.trip.jxp.session.TdbSessionObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Instances of the <code>TdbSearchSet</code> class are the results from a <code>TdbSearch</code> operation, and are used to retrieve records or
 * fragments of records from a data-source using TIP.
 */
public class TdbSearchSet extends TdbSessionObject implements Iterable<TdbRecord>, DOMSink {

    /** Searchset identifier on server. */
    private int m_nSearchSet;

    /** Number of records in searchset. */
    private long m_nRecordCount;
    
    /** Number of hits, or the relevance of the records in the set. */
    private long m_nHitCount;

    /** Command that generated this searchset. */
    private String m_strCommand;
    
    private String m_strDatabase;

    /** Optional "did you mean" response for this searchset - null if not applicable. */
    private String m_strDidYouMean;
    
    /** Sort-keys applied when retrieving records. */
    private String m_strSortKeys = "";

    private boolean m_bReversed = false;

    private boolean m_bRanked = false;

    private TdbSortMergeType m_sortmerge = TdbSortMergeType.Default;

    /** Record template applied when retrieving records */
    private TdbRecord m_retrievalTemplate;
    
    /** Should the template be automatically created if none has been set? */
    private boolean m_autoTemplate;

    /** Is our template the default template instance? */
    private boolean m_defaultTemplate;

    /** Number of records in a block. */
    private int m_nBlockSize = 10;

    /** Number of blocks in the LRU cache. */
    private int m_nMaxBlocks = 10;
    
    /** Is this an XML based searchset? */
    private boolean m_bIsXml = false;

    /** Is underlying data a graph-db? */
    private boolean m_bIsGraph = false;
    
    /** Is underlying data a connector? */
    private boolean m_bIsConnector = false;

    /** Current record-set. */
    private TdbRecordSet m_rs = null;

    /** Cache of retrieved record blocks. */
    private HashMap< Long, Vector<TdbRecord> > m_cache = null;
    
    /** LRU queue. */
    private LinkedList<Long> m_lru = null;

    private TdbSearch m_search;

    /**
     * Walks the set by zero-based index through getRecord, so records come from the block cache.
     * The record count is read again on every call.
     */
    private class TdbRecordIterator implements Iterator<TdbRecord> {
        private TdbSearchSet m_sset;
        private long m_nIndex;

        TdbRecordIterator(TdbSearchSet ss) {
            m_sset = ss;
            // Starts before the first record; next() advances the index first, then fetches.
            m_nIndex = -1;
        }

        public boolean hasNext() {
            if (( m_nIndex+1 ) < m_sset.getLongRecordCount())
                return true;
            else
                return false;
        }

        /**
         * Returns null instead of throwing, both once the set is exhausted and when a record
         * cannot be retrieved. The index still moves past a failed record.
         */
        public TdbRecord next() {
            TdbRecord rec = null;

            if (hasNext()) {
                try {
                    m_nIndex++;
                    rec = m_sset.getRecord(m_nIndex);
                } catch (Exception x) {
                    rec = null;
                }
            }

            return rec;
        }

        public void remove() {
        	throw new UnsupportedOperationException("Not supported.");
        }
        
    }


    /** Constructor from single status message response */
    TdbSearchSet(TdbSession session, TdbSearch search, int searchSet, int hitCount, int recordCount, String searchOrder, String didYouMean, TdbRecord template) throws TdbException {
        // This constructor always ends up with a template: when none is given, it creates an empty
        // record and marks it as the default.
        super(session, TdbInterfaceType.ANY);

        m_nSearchSet = searchSet;
        m_nRecordCount = recordCount;
        m_nHitCount = hitCount;
        m_strCommand = searchOrder;
        m_strDatabase = "";
        m_strDidYouMean = didYouMean;
        m_retrievalTemplate = template;
        m_search = search;

        m_autoTemplate = false;
        
        if (m_retrievalTemplate == null) {
        	m_retrievalTemplate = new TdbRecord(session);
        	m_defaultTemplate = true;
        } else {
        	m_defaultTemplate = false;
        }
    }

    /** Constructor from single status message response */
    TdbSearchSet(TdbSession session, TdbSearch search, int searchSet, long hitCount, long recordCount, String searchOrder, String didYouMean, TdbRecord template) throws TdbException {
        super(session, TdbInterfaceType.ANY);

        m_nSearchSet = searchSet;
        m_nRecordCount = recordCount;
        m_nHitCount = hitCount;
        m_strCommand = searchOrder;
        m_strDatabase = "";
        m_strDidYouMean = didYouMean;
        m_retrievalTemplate = template;
        // When no template is given, the template stays null here and getRetrievalTemplate creates
        // one on first use.
        m_defaultTemplate = (template == null);
        m_search = search;
    }
    
    /** Constructor from TdbHistoryDetail message response */
    TdbSearchSet(TdbSession session, TdbSearch search, TdbHistoryDetail hd, String didYouMean, TdbRecord template) throws TdbException {
        super(session, TdbInterfaceType.ANY);

        m_nSearchSet = hd.getSearchId();
        m_nRecordCount = hd.getLongRecordCount();
        m_nHitCount = hd.getLongHitCount();
        m_strCommand = hd.getParsedCommand();
        m_strDatabase = hd.getDatabase();
        m_strDidYouMean = didYouMean;
        m_retrievalTemplate = template;
        m_search = search;
        // With automatic templates on, a missing template is left null so that
        // getRetrievalTemplate can fetch one from the search for this database.
        m_autoTemplate = (search != null) ? search.getAutomaticRetrievalTemplate() : false;

        if (null == m_retrievalTemplate && !m_autoTemplate) {
        	m_retrievalTemplate = new TdbRecord(session);
        	m_defaultTemplate = true;
        } else {
        	m_defaultTemplate = false;
        }
    }
    
    /** Returns the identifier of the server-side search-set represented by this client instance. */
    public int getSearchId() {
        return m_nSearchSet;
    }

    /**
     * Returns the number of records in this search-set.<br>
     * If the number of records is greater than Integer.MAX_VALUE, the maximum integer value is returned. <br>
     * Consider using <code>getLongRecordCount</code> to fetch the true value where appropriate.
     */
    public int getRecordCount() {
        // Clamps rather than casts. A count of 3,000,000,000 yields 2,147,483,647 instead of a
        // negative number.
        if (m_nRecordCount > Integer.MAX_VALUE)
            return Integer.MAX_VALUE;
        return (int)m_nRecordCount;
    }

    /** Returns the number of records in this search-set. */
    public long getLongRecordCount() {
        return m_nRecordCount;
    }

    /** Returns the number of hits, or the relevance of the underlying search. */
    public int getHitCount() {
        if (m_nHitCount > Integer.MAX_VALUE)
            return Integer.MAX_VALUE;
        return (int)m_nHitCount;
    }

    /**
     * Returns the number of hits, or the relevance of the underlying search.<br>
     * This method should be preferred over getHitCount when the number of hits may potentially exceed Integer.MAX_VALUE.
     */
    public long getLongHitCount() {
        return m_nHitCount;
    }

    /** Returns the database of the records in the underlying search. */
    public String getDatabase() {
        return m_strDatabase;
    }

    /** Returns the (parsed or translated) search command that generated this searchset. */
    public String getParsedCommand() {
        return m_strCommand;
    }

    /** Returns the terms normalised as part of successfully performing the underlying search. */
    public String getDidYouMean() {
        return m_strDidYouMean;
    }
    
    /** Returns the sort-keys applied when retrieving records from this search-set. */
    public String getSortKeys() {
        return m_strSortKeys;
    }
    
    /** Assigns sort-keys to be applied when retrieving records from this search-set. */
    public void setSortKeys(String newSortKeys) {
        // Only blocks fetched after this call use the new keys. Blocks already cached keep their
        // old order until clearCache; the same holds for the ordering flags and the template.
        m_strSortKeys = newSortKeys;
    }

    /** Gets state of "reverse chronological order" flag. */
    public boolean getRetrieveReversed() {
        return m_bReversed;
    }

    /** Sets state of "reverse chronological order" flag. */
    public void setRetrieveReversed(boolean reversed) {
        m_bReversed = reversed;
    }
    
    /** Gets state of "sort ranked" flag. */
    public boolean getSortRanked() {
    	return m_bRanked;
    }
    
    /** Sets state of "sort ranked" flag. */
    public void setSortRanked(boolean ranked) {
    	m_bRanked = ranked;
    }

    /** Set state of 'Sort Merge' flag. */
    public void setSortMerge(TdbSortMergeType mergetype) {
    	m_sortmerge = mergetype;
    }

    /** Get state of 'Sort Merge' flag. */
    public TdbSortMergeType getSortMerge() {
    	return m_sortmerge; 
    }

    /** Give access to fragment set */
    public Document asFragmentSet(String xpathExpression, int from, int to, boolean hitMarkup) throws TdbException {
        Document req = DOMUtils.createRequest(getSession(), "XML_FRAGMENT_SET_REQ");
        Element root = req.getDocumentElement(); 
        Element spec = req.createElement("FRAGMENT_SPEC");

        spec.setAttribute("SEARCH_SET", Integer.toString(getSearchId()));
        spec.setAttribute("FROM", Integer.toString(from));
        spec.setAttribute("TO", Integer.toString(to));
        DOMUtils.setBooleanAttr(spec, "HITS", hitMarkup);
        spec.appendChild(req.createTextNode(xpathExpression));
        root.appendChild(spec);
        
        // The sink keeps the owner document of the last node it receives, so the result is null if
        // the response delivers none.
        final FragmentSetSink sink = new FragmentSetSink(getSession());
        xmlTransaction(req, "FRAGMENTSET", sink, sink);
        
        return sink.getDocument();
    }

    /** Returns the record-cache size. */
    public int getCacheSize() {
        return m_nMaxBlocks;
    }

    /** Assigns the record-cache size. */
    public void setCacheSize(int maxBlocks) throws TdbException {
        // Rejects zero and negative sizes with error code -6, so the cache can always hold at
        // least one block.
        if (maxBlocks < 1) {
            throw new TdbException(-6, "Attempted to assign "+ Integer.toString(maxBlocks) +" to the CacheSize property, which requires a positive integer.");
        }

        m_nMaxBlocks = maxBlocks;
    }

    /** Clears the record-cache. */
    public void clearCache() {
        // Needed after changing the sort keys, the ordering flags or the template, because cached
        // blocks are keyed only by block number.
        if (null != m_cache)
            m_cache.clear();
        
        if (null != m_lru)
            m_lru.clear();
    }

    /** Returns the record template applied when retrieving records from this search-set. */
    public TdbRecord getRetrievalTemplate() {
    	
    	// A failed template lookup is ignored; the current template is returned, and it may be
    	// null.
    	try {
	    	// A default template on a graph database with a known name is replaced once by the
	    	// search's auto-template. Clearing the flag stops it being fetched again. The graph
	    	// flag is set only by sinkNode.
	    	if (m_defaultTemplate && m_bIsGraph && m_strDatabase.length() > 0) {
	    		m_retrievalTemplate = m_search.getAutoTemplate(m_strDatabase);
	    		m_defaultTemplate = false;
	    	} else if (m_retrievalTemplate == null && m_search != null) {
	    		if (m_autoTemplate) {
	    			m_retrievalTemplate = m_search.getAutoTemplate(m_strDatabase);
	    		} else {
	    			m_retrievalTemplate = new TdbRecord(m_search.getSession());
	    		}
	    	}
    	} catch (TdbException e) { }

        return m_retrievalTemplate;
    }

    /** Assigns the record template to be applied when retrieving records from this search-set. */
    public void setRetrievalTemplate(TdbRecord newTemplate) {
        m_retrievalTemplate = newTemplate;
        m_defaultTemplate = false;
    }

    /** Delete the underlying searchset. */
    public void delete() throws TdbException {
        m_search.deleteSearchSet(getSearchId());
    }
    
    /** Retrieve tdb record at specified zero-based index */
    public TdbRecord getRecord(int index) throws TdbException {
        // Passes on to getRecord(long)
        return getRecord((long)index);
    }

    /** Retrieve tdb record at specified zero-based index */
    public TdbRecord getRecord(long index) throws TdbException {
        // Is cache initialised?
        if (m_cache==null)
            m_cache = new HashMap< Long, Vector< TdbRecord > >();
        if (m_lru==null)
            m_lru = new LinkedList<Long>();

        // map from record-index to block
        long block = indexToBlock(index);
        // Position inside the block. With a block size of 10, index 23 falls in block 3, at
        // position 23 + 10 - 30 = 3.
        long blockIndex = index + m_nBlockSize - ( block * m_nBlockSize );

        Vector<TdbRecord> rlist;
        
        final Long ikey = (Long)block;
        // Record in cache?
        if (!m_cache.containsKey(ikey)) {
            // Not a cache hit, fetch the relevant block!
            if (m_rs == null) {
                // One record set is reused for every block fetch. It is created on first use with
                // the current cancelable state and cleared before each reuse.
                m_rs = new TdbRecordSet(getSession());
                m_rs.setCancelable(isCancelable());
            } else {
                m_rs.clear();
            }

            // Block 3 with a block size of 10 requests server records 21 to 30, which are
            // zero-based indexes 20 to 29.
            m_rs.setRange(1 + (block * m_nBlockSize) - m_nBlockSize, (block * m_nBlockSize)); // Records in server are indexed starting at 1
            m_rs.setSearchSet(m_nSearchSet);
            m_rs.setRetrievalTemplate(getRetrievalTemplate());
            m_rs.setSortKeys(m_strSortKeys);
            m_rs.setRetrieveReversed(m_bReversed);
            m_rs.setSortRanked(m_bRanked);
            m_rs.setSortMerge(m_sortmerge);
            m_rs.get();

            // Iterate over record-set and store records in an in-memory list
            rlist = new Vector<TdbRecord>();
            for(TdbRecord r: m_rs.records())
                rlist.add(r);

            // A short block is padded with placeholder records so that positions inside the record
            // count still resolve. With 25 records, block 3 expects indexes 20 to 24, so a reply
            // of 3 records gets 2 placeholders.
            if (rlist.size() < m_nBlockSize) {
                long firstIndex = (block-1)*m_nBlockSize;
                long lastIndex = block*(m_nBlockSize);
                if (lastIndex >= m_nRecordCount)
                    lastIndex = m_nRecordCount - 1;

                long expectedItems = lastIndex - firstIndex + 1;
                while (rlist.size() < expectedItems) {
                    rlist.add(new TdbRecord(getSession(), true));
                }
            }

            // Store records in cache and add reference to head of LRU.
            m_cache.put(ikey, rlist);
            // The block just added sits at the head of the LRU, so it is never the one evicted.
            // Each miss evicts at most one block, from the tail.
            m_lru.addFirst(ikey);
            // Remove LRU if cache is full
            if (m_cache.size() > m_nMaxBlocks) {
                m_cache.remove(m_lru.getLast());
                m_lru.removeLast();
            }
        } else {
            // Retrieve from cache and re-position at head in LRU.
            m_lru.remove(ikey);
            m_lru.addFirst(ikey);
            rlist = m_cache.get(ikey);
        }

        // Throws an out-of-bounds exception when the index lies beyond the records returned plus
        // the padding.
        return rlist.get((int) blockIndex);
    }

    /** Returns an iterator to access all records in this set. */
    public Iterator<TdbRecord> iterator() {
        return new TdbRecordIterator(this);
    }

    /**
     * Only DETAIL elements update the set, and a missing numeric attribute becomes 0. Counts taken
     * from here are int values, so they never exceed Integer.MAX_VALUE.
     */
    public void sinkNode(Node node, Object arg) {
        String name = node.getNodeName();
        if (name.equals("DETAIL")) {
        	
        	m_strDatabase = DOMUtils.getStringAttr(node, "BASE");
            m_nSearchSet = DOMUtils.getIntegerAttr(node, "SEARCH", 0);
            m_nRecordCount = DOMUtils.getIntegerAttr(node, "RECS", 0);
            m_nHitCount = DOMUtils.getIntegerAttr(node, "HITS", 0);
            // The command is replaced only when the first child is a text node; otherwise the
            // previous command is kept.
            Node ordr = node.getFirstChild();
            if (ordr != null && ordr.getNodeType() == Node.TEXT_NODE) {
            	m_strCommand = ordr.getNodeValue();
            }
            m_bIsXml = DOMUtils.getBooleanAttr(node, "XML", false);
            m_bIsGraph = DOMUtils.getBooleanAttr(node, "GRAPH", false);
            m_bIsConnector = DOMUtils.getBooleanAttr(node, "CONNECTOR", false);
        }
    }

    /**
     * Converts a zero-based record index to the 1-based index of the containing record-block.
     * @param index zero-based record index.
     * @return 1-based block index.
     */
    private long indexToBlock(long index) {
        // The index must be non-negative. With a block size of 10, indexes 0 to 9 map to block 1
        // and indexes 10 to 19 to block 2.
        return 1 + ( index-(index%m_nBlockSize) ) / m_nBlockSize;
    }

    private class FragmentSetSink extends TdbMessageProvider implements DOMSink {

        private Document m_doc = null;
        
        FragmentSetSink(final TdbSession session) throws TdbException {
            super(session, session.getSessionType());
        }
        
        Document getDocument() {
            return m_doc;
        }

        public void sinkNode(Node node, Object arg) {
            m_doc = node.getOwnerDocument();
        }
        
    };

    /**
     * Also forwarded to the reused record set, so block fetches follow the new setting.
     */
    public synchronized void setCancelable(boolean cancelable) throws TdbException {
        super.setCancelable(cancelable);
        if (m_rs != null)
            m_rs.setCancelable(cancelable);
    }


    /** Attempts to cancel any active long operations. */
    public synchronized void cancel() throws TdbException {
        super.cancel();
        // Also cancels the record set used for block fetches.
        if (m_rs != null)
            m_rs.cancel();
    }

}
