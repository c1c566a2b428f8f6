package com.talsatro.trip.jxp.ccl;

import com.talsatro.trip.jxp.TdbException;
import com.talsatro.trip.jxp.internal.utils.DOMSink;
import com.talsatro.trip.jxp.internal.utils.DOMUtils;
import com.talsatro.trip.jxp.session.TdbSession;
import com.talsatro.trip.jxp.session.TdbSessionObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/*
* 
* The <code>TdbTermList</code> class contains lists of terms (words and phrases
* to search for) and their result counts. An underlying block caching
* mechanism allows the caller to transparently manage an arbitrarily large and
* sparsely populated list. <code>TdbTermList</code> can also operate in
* "on-demand mode" -- requesting blocks from the server on first read access.
* This saves on bandwidth when the entire set of term results is not accessed
* by the caller.
* 
* <b>Notes:</b>
* <ul>
* <li>a <code>TdbTermList</code> instance is an <code>Iterable</code> of
* <code>TdbTerm</code> objects, and can be operated on with a Java
* <code>Iterator</code>.</li>
* <li>When an on-demand list has timed out or has been closed,
* <code>isValid()</code> returns false.</li>
* </ul>
*/
public class TdbTermList implements Iterable<TdbTerm>, DOMSink {
	/**
	 * Upper bound that setBlockSize() applies to a requested block size.
	 */
	private static final int MAX_BLOCK_SIZE = 10000;
	private int termsetId;
	private int termCount;
	private int blockNumber;
	/**
	 * 0-based position where add() stores the next incoming term; get() moves it to the start of a
	 * block before requesting that block.
	 */
	private int termIndex;
	private int blockSize;
	/**
	 * Cache capacity in blocks. On-demand lists evict to stay below it; other lists raise it so no
	 * block is dropped.
	 */
	private int blockLimit;
	private boolean useOnDemandDisplay;
	private String command;
	private boolean valid;
	private TdbTermCommandDispatcher dispatcher;
	/**
	 * Keyed by 1-based block number; each list holds up to blockSize terms at offsets relative to
	 * the block start.
	 */
	private HashMap<Integer, ArrayList<TdbTerm>> termCache;
	/**
	 * Most recently used block number first; on-demand eviction takes from the tail.
	 */
	private LinkedList<Integer> termCacheLru = null;

	private class TdbTermIterator implements Iterator<TdbTerm> {
		private TdbTermList termList;
		private int currentIndex;

		TdbTermIterator(TdbTermList tlist) {
			termList = tlist;
			currentIndex = 0;
		}

		/**
		 * Reading ahead through get() may fetch a block from the server; any failure ends
		 * iteration instead of propagating.
		 */
		public boolean hasNext() {
			if (termList != null && currentIndex < termList.size()) {
				try {
					return null != termList.get(currentIndex);
				} catch (TdbException x) {
				}
			}
			return false;
		}

		/**
		 * Returns null rather than throwing NoSuchElementException once the list is exhausted. A
		 * failed fetch also detaches the list, so later calls return null.
		 */
		public TdbTerm next() {
			TdbTerm term = null;
			if (hasNext())
				try {
					term = termList.get(currentIndex++);
				} catch (Exception x) {
					termList = null; // mark the list as closed
				}
			return term;
		}

		public void remove() {
			throw new UnsupportedOperationException(
					"TdbTermList.TdbTermIterator.remove() is not supported.");
		}
	}

	private class TdbTermCommandDispatcher extends TdbSessionObject {
		private int timeout;
		private long lastAccess;

		TdbTermCommandDispatcher(TdbSession session, int timeoutSeconds)
				throws TdbException {
			super(session, session.getSessionType());
			this.lastAccess = new Date().getTime() / 1000;
			this.timeout = timeoutSeconds;
		}

		/**
		 * Times are whole seconds since the epoch; a timeout of 0 means the dispatcher never
		 * expires.
		 */
		boolean isValid() {
			if (timeout == 0)
				return true; // they never time out
			long presentTime = new Date().getTime() / 1000;
			return (presentTime - lastAccess) < timeout;
		}

		void route(Document request, String expected, DOMSink sink) throws TdbException {
			if (this.timeout > 0 && !isValid())
				throw new TdbException(-11,
						"An on-demand term list has timed out.");
			// While lastAccess is 0, a timed dispatcher reports expiry until the transaction
			// returns. If xmlTransaction throws, the time is not restored and it stays expired.
			this.lastAccess = 0; // prevent access during processing
			xmlTransaction(request, expected, getSession(), sink);
			if (this.timeout > 0) // reupdate the access time (if
									// required)
				this.lastAccess = new Date().getTime() / 1000;
		}
	}

	/**
	 * Constructs a new, empty term list.
	 */
	public TdbTermList() {
		this.termCount = 0;
		this.termCache = null;
		this.termCacheLru = null;
		this.blockNumber = 0;
		this.blockSize = 100;
		this.blockLimit = 100;
		this.useOnDemandDisplay = true;
		this.termsetId = -1;
		this.dispatcher = null;
		this.termIndex = 0;
		this.command = "";
		this.valid = false;
	}

	/**
	 * Releases the server term set when the list is collected without an explicit close().
	 */
	protected void finalize() throws Throwable {
		close();
		super.finalize();
	}

	/**
	 * Each TERM or TERMSET_TERM is appended at termIndex through add(), so the caller positions
	 * termIndex before routing a request here. A missing RECS makes Long.valueOf throw
	 * NumberFormatException.
	 */
	public void sinkNode(Node node, Object arg) throws TdbException {
		if (node.getNodeName().equals("TERM")) {
			Element elem = (Element) node;
			// normal "result" terms output
			// <TERM NAME="abortion" RECS="47053" BASELINE_RECS="314465">
			String name = elem.getAttribute("NAME");
			long recs = Long.valueOf(elem.getAttribute("RECS"));
			String blc = elem.getAttribute("BASELINE_RECS");
			// getAttribute yields an empty string for an absent attribute, so a missing
			// BASELINE_RECS selects the two-argument constructor.
			if (blc.length() > 0) {
				this.add(new TdbTerm(name, recs, Long.valueOf(blc)));
			} else {
				this.add(new TdbTerm(name, recs));
			}
		} else if (node.getNodeName().equals("TERMSET_TERM")) {
			Element elem = (Element) node;
			// on-demand mode terms out
			// <TERMSET_TERM NAME="abortion" RECS="47053" BASELINE_RECS="314465">
			String name = elem.getAttribute("NAME");
			long recs = Long.valueOf(elem.getAttribute("RECS"));
			String blc = elem.getAttribute("BASELINE_RECS");
			if (blc.length() > 0) {
				this.add(new TdbTerm(name, recs, Long.valueOf(blc)));
			} else {
				this.add(new TdbTerm(name, recs));
			}
		} else if (node.getNodeName().equals("TERMSET")) {
			// The CREATE response delivers the server term set id here; -1 if the attribute is
			// absent.
			this.termsetId = DOMUtils.getIntegerAttr(node, "TERMSET_ID", -1);
		}
	}

	// attributes
	/**
	 * Returns the number of terms available.
	 * 
	 * @return the number of terms available
	 */
	public int size() {
		return this.termCount;
	}

	/**
	 * Returns <code>true</code> if this term list has no elements
	 * 
	 * @return <code>true</code> if this term list has no elements
	 */
	public boolean isEmpty() {
		return this.termCount == 0;
	}

	/**
	 * Returns <code>true</code> if this term list has a valid term set that
	 * has not timed out
	 * 
	 * @return <code>true</code> if this term list has a valid term set
	 */
	public boolean isValid() {
		// valid is tested first, so a cleared list with a null dispatcher returns false without
		// dereferencing it.
		return this.valid && this.dispatcher.isValid();
	}

	/**
	 * Returns <code>true</code> if this termlist is an on-demand list, or
	 * <code>false</code> for a normal term list
	 * 
	 * @return <code>true</code> if this termlist is an on-demand list
	 */
	public boolean isOnDemand() {
		return this.useOnDemandDisplay;
	}

	void setCommand(String cmd) {
		this.command = cmd;
	}

	/**
	 * Returns the command associated with the current state of this term list.
	 * 
	 * @return the command associated with the current state of this term list.
	 */
	public String getCommand() {
		return this.command;
	}

	/**
	 * Returns an {@link Iterator} over the terms in this term list.
	 * 
	 * @return the iterator
	 */
	public Iterator<TdbTerm> iterator() {
		return new TdbTermIterator(this);
	}

	/**
	 * Returns an array containing all of the elements in this term list.
	 * 
	 * @return an array containing all of the terms in this term list
	 * @throws TdbException
	 */
	public TdbTerm[] toArray() throws TdbException {
		// In on-demand mode this fetches every uncached block; otherwise any block never received
		// makes get() throw.
		TdbTerm[] ta = new TdbTerm[this.termCount];
		for (int i = 0; i < this.termCount; ++i) {
			ta[i] = get(i);
		}
		return ta;
	}

	/**
	 * Removes all of the terms from this terms list.
	 */
	public void clear() {
		// Block size, cache capacity and the on-demand flag survive a clear.
		this.termCount = 0;
		this.termsetId = -1;
		this.dispatcher = null;
		this.termIndex = 0;
		this.command = "";
		this.valid = false;
		if (this.termCache != null)
			this.termCache.clear();
		if (this.termCacheLru != null)
			this.termCacheLru.clear();
	}

	/**
	 * Releases this term list. Frees any server resources allocated for an
	 * on-demand term list.
	 */
	public void close() {
		// DELETE is sent only for a server term set; failures are ignored so local state is always
		// reset.
		if (this.termsetId >= 0 && this.dispatcher != null) {
			try {
				Document req = DOMUtils.createRequest(this.dispatcher
						.getSession(), "TERM_REQ");
				Element root = req.getDocumentElement();
				root.setAttribute("OP", "DELETE");
				DOMUtils.setIntegerAttr(root, "TERMSET_ID", this.termsetId);
				this.dispatcher.route(req, "TERM_RES", this);
			} catch (Exception x) {
			}
		}
		clear();
	}

	/**
	 * Returns the element at the specified position in this term list.
	 * 
	 * @param index
	 *            index of the element to return
	 * @return the term at the specified position in this term list
	 */
	public TdbTerm get(int index) throws TdbException {
		TdbTerm term = null;
		ArrayList<TdbTerm> resultList = null;
		if (index >= this.termCount) {
			throw new TdbException(-6, "No term at index "
					+ Integer.toString(index) + " (out of bounds)");
		}
		if (this.termCache == null)
			this.termCache = new HashMap<Integer, ArrayList<TdbTerm>>();
		if (this.termCacheLru == null)
			this.termCacheLru = new LinkedList<Integer>();
		// Blocks start at 1: with blockSize 100, index 250 falls in block 3.
		this.blockNumber = indexToBlock(index);
		Integer blockObj = Integer.valueOf(this.blockNumber);
		if (!this.termCache.containsKey(blockObj)) {
			if (!this.useOnDemandDisplay) {
				this.valid = false;
				throw new TdbException(-999, "Term index "
						+ Integer.toString(index)
						+ " is valid, but no such term has been retrieved from the server.");
			}
			// FROM and TO are 1-based and inclusive: block 3 of size 100 asks for 201..300, cut to
			// termCount for the last block.
			int nFrom = 1 + (this.blockNumber - 1) * this.blockSize; // 1-based
																		// index
			int nTo = nFrom + this.blockSize - 1; // 1-based index
			if (nTo > this.termCount)
				nTo = this.termCount; // 1-based, chop last block
			// add() stores the response terms from this 0-based index, the start of the requested
			// block.
			this.termIndex = nFrom - 1; // 0-based
			// valid stays false if route() throws; it becomes true only after the transaction
			// completes.
			this.valid = false;
			Document req = DOMUtils.createRequest(this.dispatcher.getSession(), "TERM_REQ");
			Element root = req.getDocumentElement();
			root.setAttribute("OP", "GET");
			DOMUtils.setIntegerAttr(root, "TERMSET_ID", this.termsetId);
			DOMUtils.setIntegerAttr(root, "FROM", nFrom);
			DOMUtils.setIntegerAttr(root, "TO", nTo);
			this.dispatcher.route(req, "TERM_RES", this);
			this.valid = true; 
			resultList = this.termCache.get(blockObj);
			// The response may carry no terms for this block.
			if (null == resultList) {
				this.valid = false;
				throw new TdbException(-999, "Term index "
						+ Integer.toString(index)
						+ " is valid, but term cache contains no corresponding term.");
			}
		} else {
			termCacheLru.remove(blockObj);
			termCacheLru.addFirst(blockObj);
			resultList = this.termCache.get(blockObj);
		}
		// Offset within the block: index 250 with blockSize 100 gives 250 - 200 = 50.
		int blockIndex = index - (this.blockNumber - 1)
				* this.blockSize;
		if (resultList != null)
			term = resultList.get(blockIndex);
		// Slots padded with null by add() count as missing terms.
		if (term == null) {
			this.valid = false;
			throw new TdbException(-999,
					"Term could not be retrieved (null term at specified index)");
		}
		return term;
	}

	private int indexToBlock(int index) {
		// Same as 1 + index / blockSize for a non-negative index.
		return 1 + (index - (index % this.blockSize)) / this.blockSize;
	}

	protected void initNewList(TdbSession session, int tsid, int termCount,
			boolean onDemandDisplay, int blockSize, int timeout) throws TdbException {
		// Frees any previous server term set and empties the cache, so no block laid out with the
		// old blockSize survives.
		this.close();
		// Non-on-demand lists get a dispatcher that never expires.
		int actualTimeout = (onDemandDisplay ? timeout : 0);
		this.termCount = termCount;
		this.blockSize = blockSize;
		this.useOnDemandDisplay = onDemandDisplay;
		this.dispatcher = new TdbTermCommandDispatcher(session, actualTimeout);
		this.termsetId = tsid;
		// The TERMSET element in the CREATE response sets termsetId through sinkNode().
		if (this.useOnDemandDisplay && tsid < 0) { // we need to request an
													// on-demand termlist from
													// the server
			Document req = DOMUtils.createRequest(this.dispatcher.getSession(), "TERM_REQ");
			Element root = req.getDocumentElement();
			root.setAttribute("OP", "CREATE");
			DOMUtils.setIntegerAttr(root, "TIMEOUT", timeout);
			this.dispatcher.route(req, "TERM_RES", this);
		}
		this.valid = true;
	}

	protected void setBlockSize(int newBlockSize) {
		// Cached blocks are laid out for the old size, so any change discards them all.
		if (this.blockSize > 0 && newBlockSize != this.blockSize) {
			if (this.termCache != null)
				this.termCache.clear();
			if (this.termCacheLru != null)
				this.termCacheLru.clear();
			this.blockSize = (newBlockSize > TdbTermList.MAX_BLOCK_SIZE ? TdbTermList.MAX_BLOCK_SIZE
					: newBlockSize);
		}
	}

	protected boolean add(TdbTerm e) {
		if (this.termCache == null)
			this.termCache = new HashMap<Integer, ArrayList<TdbTerm>>();
		if (this.termCacheLru == null)
			this.termCacheLru = new LinkedList<Integer>();
		// Block and offset come from termIndex, so a response may fill any block, not only the
		// next in sequence.
		this.blockNumber = indexToBlock(this.termIndex);
		ArrayList<TdbTerm> block;
		Integer blockObj = Integer.valueOf(this.blockNumber);
		if (!this.termCache.containsKey(blockObj)) { // new block, prune cache
														// if necessary
			block = new ArrayList<TdbTerm>(this.blockSize);
			this.termCache.put(blockNumber, block);
			this.termCacheLru.addFirst(blockObj);
			// Without fetching nothing can be re-requested, so the limit grows to keep every
			// block.
			if (!this.useOnDemandDisplay && this.termCacheLru.size() > this.blockLimit) {
				this.blockLimit = this.termCacheLru.size();
			} else if (this.useOnDemandDisplay) {
				// Evicts from the LRU tail until fewer than blockLimit blocks remain; the new
				// block is at the head and stays.
				while (this.termCacheLru.size() >= blockLimit) {
					Integer lastBlock = this.termCacheLru.removeLast();
					if (lastBlock != null) {
						this.termCache.remove(lastBlock);
					}
				}
			}
		} else { // re-requesting existing block, bring it to the front of the
					// LRU cache
			this.termCacheLru.remove(blockObj);
			this.termCacheLru.addFirst(blockObj);
			block = this.termCache.get(blockObj);
		}
		int blockIndex = this.termIndex;
		if (this.blockNumber > 1)
			blockIndex -= (this.blockNumber - 1) * this.blockSize; // convert from absolute index into self-index
		// Offsets past the end of the block are reached by padding with null; get() rejects those
		// slots.
		while (block.size() <= blockIndex) {
			// update block index can insert in skip places in the underlying
			// array -- pad with nulls
			block.add(null);
		}
		block.set(blockIndex, e);
		this.termIndex++;
		// Non-on-demand lists grow as terms arrive; on-demand size stays as given to
		// initNewList().
		if (!this.useOnDemandDisplay && this.termIndex > this.termCount)
			this.termCount = this.termIndex;
		return true;
	}

}
