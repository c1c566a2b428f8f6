package com.talsatro.trip.jxp.data;

import com.talsatro.trip.jxp.TdbException;
import com.talsatro.trip.jxp.TdbMessageProvider;
import com.talsatro.trip.jxp.ccl.TdbCclCommand;
import com.talsatro.trip.jxp.ccl.TdbCclCommandType;
import com.talsatro.trip.jxp.ccl.TdbHistoryDetail;
import com.talsatro.trip.jxp.ccl.TdbKernelWindow;
import com.talsatro.trip.jxp.ccl.TdbKernelWindowType;
import com.talsatro.trip.jxp.ccl.TdbTermList;
import com.talsatro.trip.jxp.ccl.TdbTermTree;
import com.talsatro.trip.jxp.database.TdbDatabaseDesign;
import com.talsatro.trip.jxp.internal.utils.DOMUtils;
import com.talsatro.trip.jxp.session.TdbInterfaceType;
import com.talsatro.trip.jxp.session.TdbSession;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Wrapper class to the TRIP Kernel search-related part.
 * <p>
 * Typical use:
 * <pre>
 * {@code
 *    TdbSearch s = new TdbSearch(ses);
 *    s.execute("s a l r");
 *    s.execute("hd h +5 f");
 * }
 * </pre>
 *
 * @see TdbSearchSet
 *
 */
public class TdbSearch extends TdbMessageProvider implements Iterable<TdbSearchSet> {

	/** Search history representation. */
    private Vector<TdbSearchSet> m_searchTrail;
    /** List of backend's search IDs associated with our search history. */
    private Vector<Integer> m_searchSetNumbers;
    
    /** Hash map of document templates for automatic use. */
    private HashMap<String, TdbRecord> m_autoTemplates = null;
    /** Hash map of database designs for automatic use. */
    private HashMap<String, TdbDatabaseDesign> m_dbDesigns = null;
    
    /** CCL execution object. */
    private TdbCclCommand m_cclCommand;
    /** Last return: Which kernel window has been accessed by the CCL Command. */
    private TdbKernelWindow m_currentKernelWindow;
    
    /** History kernel window. */
    private TdbKernelWindow m_winHistory;
    /** Display kernel window. */
    private TdbKernelWindow m_winDisplay;
    /** Show kernel window. */
    private TdbKernelWindow m_winShow;
    /** System information kernel window. */
    private TdbKernelWindow m_winSysInfo;
    
    /** Last return: Global term list. */
    private TdbTermList m_currentTermList;
    /** Last return: Global term tree. */
    private TdbTermTree m_currentTermTree;
    /** Last return: Type of the last executed search command. */
    private TdbCclCommandType m_currentCommandType = TdbCclCommandType.Misc;
    
    /** Current retrieval template for new search sets. */
    private TdbRecord m_retrievalTemplate = null;
    
    /** Automatic template option. */
    private boolean m_bAutomaticTemplates = true;
    /** Set if a custom template was set. */
    private boolean m_bCustomTemplateUsed = false;
    
    /** Set to TRUE when the last command replaced the history. */
    private boolean m_setsReplaced = false;
    /** Number of sets assigned by the last command execution. */
    private int m_lastSetCount = 0;
    
    /**
     * Constructor.
     *
     * @param ses Fully equipped session.
     * @throws TdbException On initialization errors.
     */
    public TdbSearch(TdbSession ses) throws TdbException {
        super(ses, TdbInterfaceType.ANY);
        initSelf();
    }

    /**
     * Get the most recent search history entry.
     *
     * @return Last search history entry or {@code null} if no such exist.
     * @see #addSearchSet
     */
    public TdbSearchSet getLastSearchSet() {
        // Returns null, not an exception, when the history is empty.
        if (m_searchTrail.size() > 0)
            return m_searchTrail.get(m_searchTrail.size() - 1);
        else
            return null;
    }
    
    /**
     * Get search history.
     *
     * @return   Not modifiable list of all stored search sets.
     */
    public List<TdbSearchSet> searchSets() {
    	// This is a read-only view of the live history, so it shows later changes.
    	return Collections.unmodifiableList(m_searchTrail);
    }

    /**
     * Get the number of stored search sets.
     *
     * @see #searchSets()
     * @see #getLastSearchSetCount()
     * @see #getSearchSet
     *
     * @return Number of search sets in this object.
     */
    public int getSearchSetCount() {
        return m_searchTrail.size();
    }
    
    /**
     * Get the number of sets assigned by last command execution.
     * 
     * @return Number of sets last assigned by the CCL execution or
     *  {@code 0} if the last CCL execution did not assign any.
     */
    public int getLastSearchSetCount() {
    	return m_lastSetCount;
    }
    
    /**
     * Indicates whether the last command execution replaced the search history.
     * 
     * @return  TRUE if the last CCL command execution led to a reduction/replacement
     *   of the existing search history. 
     */
    public boolean isHistoryReplaced() {
    	return m_setsReplaced;
    }

    /**
     * Get assigned search history numbers.
     *
     * @return Array of search history numbers, built on demand.
     */
    public int [] getSearchSetNumbers() {
        int ix = 0;
        // A fresh array is built on every call, so changing it does not touch the history.
        int [] ssn = new int [m_searchSetNumbers.size()];
        for (Integer iobj : m_searchSetNumbers) ssn[ix++] = iobj;
        return ssn;
    }
    
    /**
     * Access an existing zero based search set.
     *
     * @param ix Zero based index within the search history.
     * @return   Search set entry with the given zero based index.
     * @throws TdbException On illegal index.
     * @see #getSearchSetCount
     */
    public TdbSearchSet getSearchSet(int ix) throws TdbException {
        // Valid indices run from 0 to getSearchSetCount() - 1.
        if ((ix < 0)||(ix >= m_searchTrail.size()))
            throw new TdbException(-6,
                    "Index " + Integer.toString(ix) + " is out of bounds.");
        return m_searchTrail.get(ix);
    }
    
    /**
     * Explicitely add an existing search set to search sets history.
     * <p>This method asks the Trip Kernel for information associated with
     * the given search ID. If you simply want to work with a search set, use
     * the {@code execute} method or {@code executeXPath}.
     *
     * @param id Search ID of the search set.
     * @return TdbSearchSet The retrieved search set object.
     * @throws TdbException On transaction failure or if the search set does not exist.
     */
    public TdbSearchSet addSearchSet(int id) throws TdbException {

        Document req = DOMUtils.createRequest(getSession(), "QUERY_REQ");
        Element root = req.getDocumentElement();
        root.setAttribute("OP", "GET_HISTORY");
        root.setAttribute("ID", Integer.toString(id));

        TdbSearchSet sset = new TdbSearchSet(getSession(), this, id, 0, 0, "", "", m_retrievalTemplate);
        // The set starts with placeholder values and is filled by the transaction. It joins the
        // history only after the transaction succeeds, so on failure the history is unchanged.
        xmlTransaction(req, "QUERY_RES", this, sset);

        // Add search set to the trail
        m_searchSetNumbers.add(sset.getSearchId());
        // Each new set takes the current cancelable state. Later changes reach it through
        // setCancelable.
        sset.setCancelable(this.isCancelable());
        m_searchTrail.add(sset);
        return sset;
    }
    
    /**
     * Get the last kernel window that was affected by a command execution.
     *
     * @return Kernel window that contains data processed by the last command.
     */
    public TdbKernelWindow getAffectedWindow() {
        return m_currentKernelWindow;
    }
    
    /**
     * Get the last command type.
     *
     * @return Last command type.
     */
    public TdbCclCommandType getCommandType() {
        return m_currentCommandType;
    }

    /**
     * Access global term list.
     *
     * @return Last global term list.
     */
    public TdbTermList getTermList() {
        // This reads from the command object, not from the term list stored by the last execution.
        return m_cclCommand.getTermList();
    }
    
    /**
     * Set new global term list.
     *
     * @param termList New reference term list.
     */
    public void setTermList(TdbTermList termList) {
        m_cclCommand.setTermList(termList);
    }
    
    /**
     * Access global term tree.
     *
     * @return Global term tree.
     */
    public TdbTermTree getTermTree() {
        return m_cclCommand.getTermTree();
    }

    /**
     * Set new retrieval template for all sets to be added to search history.
     *
     * @param retTmpl Customized template.
     */
    public void setRetrievalTemplate(TdbRecord retTmpl) {
        // Only sets created after this call get the new template. Marking it custom stays in
        // effect until automatic mode is switched on again.
        m_retrievalTemplate = retTmpl;
        m_bCustomTemplateUsed = true;
    }

    /**
     * Indicates if a retrieval template will be adjusted automatically based on document's
     * database value.
     *
     * @return TRUE if automatic template. Default value is TRUE.
     */
    public boolean getAutomaticRetrievalTemplate() {
        return m_bAutomaticTemplates;
    }

    /**
     * Switch on/off automatic retrieval template adjustment.
     * <p>Setting to TRUE resets the custom template flag.
     *
     * @param bEnable TRUE switches automatic mode on.
     */
    public void setAutomaticRetrievalTemplate(boolean bEnable) {
        m_bAutomaticTemplates = bEnable;
        // Switching automatic mode off keeps the custom flag as it is.
        if (m_bAutomaticTemplates) {
            m_bCustomTemplateUsed = false;
        }
    }

    /**
     * Access current session's base.
     *
     * @return Name of the current base.
     */
    public String getCurrentBase() {
        return m_cclCommand.getCurrentBase();
    }

    /**
     * Access current session's thesaurus name.
     *
     * @return Name of the current thesaurus.
     * @see #getCurrentThesaurusDef
     */
    public String getCurrentThesaurusName() {
        return m_cclCommand.getCurrentThesaurusName();
    }

    /**
     * Access current session's thesaurus definition.
     *
     * @return Current thesaurus definition.
     * @see #getCurrentThesaurusName
     */
    public String getCurrentThesaurusDef() {
        return m_cclCommand.getCurrentThesaurusDef();
    }


    /**
     * Check if on-demand term lists are used.
     *
     * @return TRUE if on-demand term lists are used.
     */
    public boolean getUseOnDemandTermLists() {
        return m_cclCommand.getUseOnDemandTermLists();
    }

    /**
     * Configure on-demand term list use.
     *
     * @param bEnable TRUE enables on-demand term lists.
     * @throws TdbException On connection problems.
     */
    public void setUseOnDemandTermLists(boolean bEnable) throws TdbException {
        m_cclCommand.setUseOnDemandTermLists(bEnable);
    }

    /**
     * Configure global term list update time.
     *
     * @param seconds Update time in seconds.
     * @see #setUseOnDemandTermLists
     */
    public void setTermListTimeout(int seconds) {
        m_cclCommand.setTermListTimeout(seconds);
    }

    /**
     * Get global term list update time.
     *
     * @return Current value in seconds.
     * @see #setTermListTimeout
     */
    public int getTermListTimeout() {
        return m_cclCommand.getTermListTimeout();
    }

    /**
     * Enable/disable history delta encoding.
     *
     * @param bEnable TRUE to enable delta encoding.
     */
    public void setHistoryDelta(boolean bEnable) {
        m_cclCommand.setHistoryDelta(bEnable);
    }
    /**
     * Get history delta state.
     *
     * @return TRUE if delta history set detail is wanted.
     */
    public boolean getHistoryDelta() {
        return m_cclCommand.getHistoryDelta();
    }

    /**
     * Cleanup current history.
     */
    public void clear() {
        for (Integer iobj : m_searchSetNumbers) {
            try {
                // Each delete runs on its own and its error is ignored, so one failed deletion
                // doesn't stop the rest. The local lists are cleared even if the server kept some
                // sets.
                m_cclCommand.execDirect("{_DEL} {_SXX}=" + iobj.toString());
            } catch (TdbException ignore) {}
        }
        m_searchTrail.clear();
        m_searchSetNumbers.clear();
        
        m_cclCommand.resetMessages();    	
        m_lastSetCount = 0;
        m_setsReplaced = false;
    }
    
    /**
     * Clean up all.
     *
     * @throws TdbException On errors during send/receive.
     */
    public void close() throws TdbException {
        // clear() runs first because it needs the command object while the windows are still open.
        // Afterwards the window fields are null, so no method that needs them may run.
        clear();
        m_winHistory.close();
        m_winHistory = null;
        m_winDisplay.close();
        m_winDisplay = null;
        m_winShow.close();
        m_winShow = null;
        m_winSysInfo.close();
        m_winSysInfo = null;
        if (m_dbDesigns != null) m_dbDesigns.clear();
        if (m_autoTemplates != null) m_autoTemplates.clear();
    }

    /**
     * Get a search set by search id rather than by an
     * index number.
     *
     * @param searchId The search id type of the wanted search set.
     * @return The wanted search set or {@code null} if it
     *   does not exist.
     */
    public TdbSearchSet getSearchSetById(int searchId) {
        for (TdbSearchSet ss : m_searchTrail) {
            if (ss.getSearchId() == searchId) return ss;
        }
        return null;
    }
    
    /**
     * Delete set by id.
     *
     * @param id Search set ID.
     * @throws TdbException On transaction problems.
     */
    void deleteSearchSet(int id) throws TdbException {
        String cclStatement = "{_DEL} {_SXX}=" + Integer.toString(id);
        
        // Executed as delete operation, so only the dropped sets
        // are removed from our own history view.
        _execute(cclStatement, false, true);
    }

    /**
     * CCL statement conversational execution.
     *
     * @param cclStatement CCL statement to execute.
     * @throws TdbException On transaction failure.
     */
    public void execute(String cclStatement) throws TdbException {
        _execute(cclStatement, false, false);
    }

    /**
     * XPath statement execution.
     * 
     * @param xpathStatement XPath statement to execute.
     * @throws TdbException On transaction failure.
     */
    public void executeXPath(String xpathStatement) throws TdbException {
        _execute(xpathStatement, true, false);
    }

    /**
     * Execute a command and update the search history from its result.
     *
     * @param cclStatement CCL statement to execute.
     * @param isXPath TRUE processes an XPath expression rather than a CCL statement.
     * @param isDelOp TRUE the call is a set drop operation. Only the dropped sets
     *  are then removed from the search history.
     * @throws TdbException On transaction failure.
     */
    private void _execute(String cclStatement, boolean isXPath, boolean isDelOp)
    throws TdbException {
        // All last-result fields are reset before execution, so if execution throws, callers see
        // no window, command type Misc and a set count of 0.
        m_lastSetCount = 0;
        m_setsReplaced = false;
        
        // Reset last results for exception-safety
        m_currentKernelWindow = null;
        m_currentCommandType = TdbCclCommandType.Misc;

        // Reset messages of the command object
        m_cclCommand.resetMessages();

        if (isXPath) m_cclCommand.execXPath(cclStatement);
        else m_cclCommand.execDirect(cclStatement);

        // Retrieve the command's result window info
        m_currentKernelWindow = m_cclCommand.getAffectedWindow();
        m_currentCommandType = m_cclCommand.getCommandType();    

        // Handle command types
        switch (m_currentCommandType) {

	        case TermList: {
	        	m_currentTermList = m_cclCommand.getTermList();
	        	break;
	        }

	        case TermTree: {
	        	m_currentTermTree = m_cclCommand.getTermTree();
	        	break;
	        }

	        case HistoryReplace: {
	        	List<TdbHistoryDetail> huds = m_cclCommand.historyUpdates();
	        	// For a replacement, the count is the size of the whole new history, not the
	        	// number of sets added.
	        	m_lastSetCount = huds.size();
	        	m_setsReplaced = true;
	        	
	        	if (isDelOp) {
		        	// remove just the sets no longer in the history from our own view
		            for (int i = m_searchSetNumbers.size() - 1; i >= 0; --i) {
		            	boolean vorhanden = false;
		    			for (int j = 0; !vorhanden && (j < huds.size()); ++j) {
				        	TdbHistoryDetail hd = huds.get(j);
		    				if (hd.getSearchId() == m_searchSetNumbers.get(i)) {
		                		vorhanden = true;
		                	}
		            	}
		                if (!vorhanden) {
		                	m_searchSetNumbers.remove(i);
		                	m_searchTrail.remove(i);
		                }
		            }
		            // This break leaves the switch, so a delete operation only prunes the local
		            // history and never reaches the full rebuild below.
		            break;
	        	}

	        	// rebuild set list from the new history
				m_searchTrail.clear();
				m_searchSetNumbers.clear();
				for (int i = 0; i < huds.size(); ++i) {
	                TdbHistoryDetail hd = huds.get(i);
	                TdbSearchSet searchSet = new TdbSearchSet(getSession(), this, hd, "", m_retrievalTemplate);
	                searchSet.setCancelable(this.isCancelable());
	                m_searchTrail.add(searchSet);
	                m_searchSetNumbers.add(hd.getSearchId());
	            }
	            break;
	        }

	        case HistoryUpdate: {
	            // The did-you-mean suggestion is assigned to the most recent set.
	            List<TdbHistoryDetail> updates = m_cclCommand.historyUpdates();
	            
	            for (int i=0; i < updates.size(); ++i) {
	                TdbHistoryDetail hd = updates.get(i);
	                
	                // Add search set with set data from update information
	                TdbSearchSet searchSet = new TdbSearchSet(getSession(), this, hd,
	                			(i + 1 == updates.size() ? m_cclCommand.getDidYouMean(): ""),
	                			m_retrievalTemplate);
	                searchSet.setCancelable(this.isCancelable());
	                m_searchTrail.add(searchSet);
	                m_searchSetNumbers.add(hd.getSearchId());
	                
	                ++m_lastSetCount;
	            }
	            break;
	        }
	        
	        case Misc: {
	        	// A single message code 33699 is treated as a history replacement.
	        	List<Integer> cl = m_cclCommand.codeList();
    			// History is cleared without building new sets, so m_lastSetCount stays 0. The
    			// command type is rewritten so callers see HistoryReplace instead of Misc.
    			if ((cl.size() == 1) && (cl.get(0) == 33699)) {
    				m_currentCommandType = TdbCclCommandType.HistoryReplace;
    				m_searchTrail.clear();
    				m_searchSetNumbers.clear();
    				m_setsReplaced = true;
    			}
	        }
	        
	        // Misc reaches this empty default when it finishes, which does nothing.
	        default: { }
	    }
        
        // copy messages from the command object to our own message queue
    	if (m_cclCommand.hasMessages()) {
	        List<Integer> codeList = m_cclCommand.codeList();
	        List<String> msgList = m_cclCommand.messageList();
	        
	        // Codes and messages are paired by index, up to the shorter of the two lists.
	        for (int i=0; ((i < msgList.size()) && (i < codeList.size())); ++i) {
	        	this.addMsg(codeList.get(i), msgList.get(i));
	        }
	        
	        // Reset after copying so the same messages are not copied again on the next call.
	        m_cclCommand.resetMessages();
    	}
    }

    /**
     * Search set iterator.
     */
    private class TdbSearchSetIterator implements Iterator<TdbSearchSet> {
    	/** Search object to get the sets from. */
    	private TdbSearch m_search;
    	/** Internal index handler. */
    	private int m_nIndex;
    	
    	/**
    	 * Constructor. Use {@link TdbSearch#iterator()}.
    	 * @param s Search reference.
    	 */
    	TdbSearchSetIterator(TdbSearch s) {
    		m_search = s;
    		// Starts before the first element. The first next() moves it to index 0.
    		m_nIndex = -1;
    	}
    	
		@Override
		public boolean hasNext() {
    		// The count is read live, so sets added during iteration are included.
    		if (m_nIndex + 1 < m_search.getSearchSetCount()) return true;
    		else return false;
		}

		@Override
		public TdbSearchSet next() {
			TdbSearchSet sset = null;
			
			if (hasNext()) {
				try {
					// The index is advanced only when another set exists. Past the end, next()
					// returns null.
					sset = m_search.getSearchSet(++m_nIndex);
				} catch (Exception x) { sset = null; }
			}
			return sset;
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException("Not supported.");
		}
    }
    
    @Override
	public Iterator<TdbSearchSet> 
	iterator() {
		return new TdbSearchSetIterator(this);
	}
	
    /**
     * Internal initialization.
     *
     * @throws TdbException On problems connecting to the kernel.
     */
    private void initSelf() throws TdbException
    {
        // Initialize storage
        m_searchTrail = new Vector<TdbSearchSet>();
        m_searchSetNumbers = new Vector<Integer>();
        
        // Exec object itself
        m_cclCommand = new TdbCclCommand(super.getSession());
        m_currentKernelWindow = null;

        // Exec objects associated windows
        m_winHistory = new TdbKernelWindow(super.getSession(), TdbKernelWindowType.History);
        m_winDisplay = new TdbKernelWindow(super.getSession(), TdbKernelWindowType.Display);
        m_winShow = new TdbKernelWindow(super.getSession(), TdbKernelWindowType.Show, 20, 80);
        m_winSysInfo = new TdbKernelWindow(super.getSession(), TdbKernelWindowType.SysInfo, 20, 80);

        // Map the windows to the command execution object.
        m_cclCommand.mapKernelWindow(m_winHistory);
        m_cclCommand.mapKernelWindow(m_winDisplay);
        m_cclCommand.mapKernelWindow(m_winShow);
        m_cclCommand.mapKernelWindow(m_winSysInfo);

        // Document auto templates
        m_retrievalTemplate = null;
        m_autoTemplates = null;
        m_dbDesigns = null;	
    }

    /**
     * Get database design from cache or by requesting it from the server.
     * <p>
     * The cache entries are indexed by the upper case database name.
     *
     * @param database Name of the database or {@code null}.
     * @return Database design, stored in the internal DB design hash list.
     * @throws TdbException On retrieval errors.
     */
    private TdbDatabaseDesign getDbDesign(String database) throws TdbException {
        // Construct hash key
        String key = ((database != null) ? database.toUpperCase() : "");

        // Check if there is such a design...
        if ((m_dbDesigns != null) && m_dbDesigns.containsKey(key)) {
            return m_dbDesigns.get(key);
        }
        // ... and return it.

        // Otherwise, request new database design
        TdbDatabaseDesign dbdes = new TdbDatabaseDesign(this.getSession());
        // If this throws, nothing is cached and the next call asks the server again.
        dbdes.get(database);

        // Save it for later use
        if (null == m_dbDesigns) {
            m_dbDesigns = new HashMap<String, TdbDatabaseDesign>();
        }
        // Keys are upper case, so names that differ only in case share one entry. A null name uses
        // the key "".
        m_dbDesigns.put(key, dbdes);

        // Return result of design search
        return dbdes;
    }

    /**
     * Set up a document template for the given database.
     * <p>
     * The template is built from the database design and stored internally.
     * Subsequent requests for the same database will be served from local cache.
     *
     * @param database Name of the database as indicated in request responses.
     * @return Template record.
     * @throws TdbException On template creation problems.
     */
    TdbRecord getAutoTemplate(String database) throws TdbException {
        // construct hash key
        String key = ((database != null) ? database.toUpperCase() : "");

        // check if there is such a template...
        if ((m_autoTemplates != null) && m_autoTemplates.containsKey(key)) {
            return m_autoTemplates.get(key);
        }

        TdbRecord tmpl = null;
        try {
            // ... nope, -> then let's get this one.
            TdbDatabaseDesign design = getDbDesign(database);

            // create template design based on type of the database
            if (design.isGraph()) {
                tmpl = new TdbGraphRecord(this.getSession(), design);
            } else {
                tmpl = new TdbRecord(this.getSession(), design, true);
            }
        } catch (TdbException texc) {
            // On errors, perform a default template setting
            tmpl = new TdbRecord(this.getSession());
        }

        // Save the template for later use
        if (null == m_autoTemplates) {
            m_autoTemplates = new HashMap<String, TdbRecord>();
        }

        // The fallback template from a failed design lookup is cached too, so that database is not
        // looked up again by this object.
        m_autoTemplates.put(key, tmpl);

        return tmpl;
    }

    @Override
    public synchronized void setCancelable(boolean value) throws TdbException {
        super.setCancelable(value);

        // A null check guards against calls made before initSelf assigns the command object.
        if (m_cclCommand != null) {
            m_cclCommand.setCancelable(value);
        }

        // Sets already in the history are updated here. Sets created later copy isCancelable()
        // when they are built.
        Iterator<TdbSearchSet> i = m_searchTrail.iterator();
        while (i.hasNext()) {
            i.next().setCancelable(value);
        }
    }    

    @Override
    public synchronized void cancel() throws TdbException {
        super.cancel();
        
        if (m_cclCommand != null) {
            m_cclCommand.cancel();
        }    	
    }
}
