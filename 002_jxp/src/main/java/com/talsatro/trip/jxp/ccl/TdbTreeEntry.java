package com.talsatro.trip.jxp.ccl;

import com.talsatro.trip.jxp.TdbException;
import com.talsatro.trip.jxp.internal.utils.DOMSink;
import com.talsatro.trip.jxp.internal.utils.DOMUtils;

import java.util.Collections;
import java.util.List;
import java.util.Vector;

import org.w3c.dom.Node;

/**
 * Class representing a tree entry in hier database.
 */
public class TdbTreeEntry implements DOMSink {

	/**
	 * Linked entries. sinkNode never fills these three lists; it fills only the name lists m_bt,
	 * m_nt and m_rt.
	 */
	protected Vector<TdbTreeEntry> m_parents;
	protected Vector<TdbTreeEntry> m_children;
	protected Vector<TdbTreeEntry> m_relations;
	protected Vector<String> m_synonyms;
	protected String m_term;
	protected String m_norm;
	protected String m_comment;
	protected int m_level;
	protected Vector<String> m_bt;
	protected Vector<String> m_nt;
	protected Vector<String> m_rt;

	/**
	 * Creates an empty tree entry object.
	 */
	
	public TdbTreeEntry() {
		// Every field starts empty rather than null, so the getters return empty values until
		// sinkNode has read an entry.
		m_parents = new Vector<TdbTreeEntry>();
		m_children = new Vector<TdbTreeEntry>();
		m_relations = new Vector<TdbTreeEntry>();
		m_synonyms = new Vector<String>();
		m_term = "";
		m_norm = "";
		m_comment = "";
		m_level = 0;
		m_bt = new Vector<String>();
		m_nt = new Vector<String>();
		m_rt = new Vector<String>();
	}

	/**
	 * Gets the tree level.
	 */
	
	public int getLevel() {
		return m_level;
	}

	/**
	 * Gets the name of entry.
	 */
	
	public String getName() {
		return m_term;
	}

	/**
	 * Gets the normalized name of entry.
	 */
	
	public String getNormalizedName() {
		return m_norm;
	}

	/**
	 * Checks if entry has any parents.
	 */
	
	public boolean hasParents() {
		return m_parents.size() > 0 ? true : false;
	}

	/**
	 * Gets the parents of this entry.
	 */
	
	public List<TdbTreeEntry> parents() {
		return Collections.unmodifiableList(m_parents);
	}

	/**
	 * Gets the names of all immediate parents (BT elements).
	 */
	
	public List<String> parentNames() {
		return Collections.unmodifiableList(m_bt);
	}

	/**
	 * Checks if entry has any children.
	 */
	
	public boolean hasChildren() {
		return m_children.size() > 0 ? true : false;
	}

	/**
	 * Gets the children of this entry.
	 */
	
	public List<TdbTreeEntry> children() {
		return Collections.unmodifiableList(m_children);
	}

	/**
	 * Gets the names of all immediate children (NT elements).
	 */
	
	public List<String> childNames() {
		return Collections.unmodifiableList(m_nt);
	}
	
	/**
	 * Checks if entry has any related entries.
	 */
	
	public boolean hasRelations() {
		return m_relations.size() > 0 ? true : false;
	}
	
	
	/**
	 * Gets the related entries.
	 */
	
	public List<TdbTreeEntry> relations() {
		return Collections.unmodifiableList(m_relations);
	}

	/**
	 * Gets the names of all immediate related entries (RT elements).
	 */
	
	public List<String> relationNames() {
		return Collections.unmodifiableList(m_rt);
	}

	 
	/**
	 * Checks if entry has any synonyms.
	 */
	
	public boolean hasSynonyms() {
		return m_synonyms.size() > 0 ? true : false;
	}

	/**
	 * Gets the synonyms of entry.
	 */
	
	public List<String> synonyms() {
		return Collections.unmodifiableList(m_synonyms);
	}

	/**
	 * Gets the comment associated with entry.
	 */
	
	public String getComment() {
		return m_comment;
	}

	protected void setLevel(int level) {
		m_level = level;
	}

	/* (non-Javadoc)
	 * @see com.talsatro.trip.jxp.internal.utils.DOMSink#sinkNode(org.w3c.dom.Node, java.lang.Object)
	 */
	public void sinkNode(Node node, Object arg) throws TdbException {
		String name = node.getNodeName();
		// A null arg marks a top-level element. Otherwise arg is the Integer section code passed
		// down below, and any other type would throw ClassCastException.
		int iarg = arg != null ? ((Integer) arg).intValue() : -1;
		// At the top level each known section recurses into its children, tagged with a code: 1
		// BT, 2 NT, 3 RT, 4 UF, 5 CT. Other element names are ignored.
		if (arg == null) {
			if (name.equals("CT")) {
				DOMUtils.sinkChildren(node, this, new Integer(5));
			} else if (name.equals("BT")) {
				DOMUtils.sinkChildren(node, this, new Integer(1));
			} else if (name.equals("NT")) {
				DOMUtils.sinkChildren(node, this, new Integer(2));
			} else if (name.equals("RT")) {
				DOMUtils.sinkChildren(node, this, new Integer(3));
			} else if (name.equals("UF")) {
				DOMUtils.sinkChildren(node, this, new Integer(4));
			} else if (name.equals("COMMENT")) {
				// Only the first child's value is kept, and an empty COMMENT element has no first
				// child.
				m_comment = node.getFirstChild().getNodeValue();
			}
		} else {
			// P carries display text (the term under CT, a synonym under UF). PN carries
			// normalized text (the name under CT, linked names under BT, NT and RT). Other
			// pairings are ignored.
			if (name.equals("P")) {
				if (iarg == 4) { // UF
					m_synonyms.add(node.getFirstChild().getNodeValue());
				} else if (iarg == 5) { // CT
					// Repeated CT values overwrite, so the last one wins. The same holds for
					// m_norm.
					m_term = node.getFirstChild().getNodeValue();
				}
			} else if (name.equals("PN")) {
				if (iarg == 1) { // BT
					m_bt.add(node.getFirstChild().getNodeValue());
				} else if (iarg == 2) { // NT
					m_nt.add(node.getFirstChild().getNodeValue());
				} else if (iarg == 3) { // RT
					m_rt.add(node.getFirstChild().getNodeValue());
				} else if (iarg == 5) { // CT
					m_norm = node.getFirstChild().getNodeValue();
				}
			}
		}
	}
}
