package com.talsatro.trip.jxp.ccl;

import com.talsatro.trip.jxp.TdbException;
import com.talsatro.trip.jxp.internal.utils.DOMSink;
import com.talsatro.trip.jxp.internal.utils.DOMUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The <code>TdbTermTree</code> class acts as a collector for all terms
 * (<code>TdbTreeEntry</code> objects) that were returned by a single term tree
 * request command. The <code>TdbTermTree.sinkNode()</code> method collects
 * each <code>TERM</code> XML DOM tag as a <code>TdbTreeEntry</code>. The
 * <code>TdbTermTree.fixup()</code> method then correctly fixes up all
 * parent-child relationships.
 */
public class TdbTermTree implements DOMSink {
    /**
     * Keyed by normalized name; a later TERM with the same normalized name replaces the earlier
     * one.
     */
    private Map<String, TdbTreeEntry> m_nodes = new HashMap<String, TdbTreeEntry>();
    /**
     * Gets the number of terms in the tree (or branch).
     * 
     * @return the number of terms in the tree
     */
    public int count() {
        return m_nodes.size();
    }
    /**
     * Gets a <code>List</code> of <code>TdbTreeEntry</code> objects which
     * are the roots of this <code>TdbTermTree</code> or branch.
     * 
     * @return a <code>List</code> containing root <code>TdbTreeEntry</code>
     *         objects
     */
    public List<TdbTreeEntry> roots() {
        // A root is any entry with no resolved parent, including one whose broader terms are not
        // in this tree. Before fixup() every entry counts as a root.
        Vector<TdbTreeEntry> arr = new Vector<TdbTreeEntry>();
        for (TdbTreeEntry node : m_nodes.values()) {
            if (node.m_parents.size() == 0) {
                arr.add(node);
            }
        }
        return Collections.unmodifiableList(arr);
    }
    /**
     * Forces a root node recount, and returns the number of roots in the tree.
     * 
     * @return the number of root nodes in the tree
     */
    public int getRootCount() {
        int cnt = 0;
        for (TdbTreeEntry node : m_nodes.values()) {
            if (node.m_parents.size() == 0) {
                cnt++;
            }
        }
        return cnt;
    }
    /**
     * Clears all <code>TdbTreeEntry</code> objects from the internal
     * <code>Map</code>, freeing them for garbage collection.
     */
    public void clear() {
        m_nodes.clear();
    }
    /**
     * Once all <code>TdbTreeEntry</code> objects have been added using
     * <code>sinkNode()</code>, the <code>fixup()</code> method is called
     * internally to correctly populate all parent-child and relation lists.
     */
    protected void fixup() {
        // First pass turns BT, NT and RT names into entry links; names not present in this tree
        // are dropped.
        for (TdbTreeEntry entry : m_nodes.values()) {
            TdbTreeEntry node = null;
            for (String bt : entry.parentNames()) {
                if ((node = m_nodes.get(bt)) != null) {
                    entry.m_parents.add(node);
                }
            }
            for (String nt : entry.childNames()) {
                if ((node = m_nodes.get(nt)) != null) {
                    entry.m_children.add(node);
                }
            }
            for (String rt : entry.relationNames()) {
                if ((node = m_nodes.get(rt)) != null) {
                    entry.m_relations.add(node);
                }
            }
        }
        // Second pass makes parent and child links two-way: a parent named only in the child's BT
        // list still gains the child, and the reverse. contains() keeps these additions from
        // duplicating an existing link.
        for (TdbTreeEntry entry : m_nodes.values()) {
            for (TdbTreeEntry parent : entry.parents()) {
                if (!parent.m_children.contains(entry)) {
                    parent.m_children.add(entry);
                }
            }
            for (TdbTreeEntry child : entry.children()) {
                if (!child.m_parents.contains(entry)) {
                    child.m_parents.add(entry);
                }
            }
        }
    }

    /**
     * Collects <code>TdbTermTree</code> XML generated tags as
     * <code>TdbTreeEntry</code> objects. This method should never be called by
     * the user.
     * 
     * @param node
     * @param arg
     * @throws TdbException
     */
    public void sinkNode(Node node, Object arg) throws TdbException {
        if (node.getNodeName().equals("TERM")) {
            TdbTreeEntry entry = new TdbTreeEntry();
            String level = ((Element) node).getAttribute("LEVEL");
            // A missing LEVEL means 0; a non-numeric one throws NumberFormatException.
            int ilevel = ((level.length() > 0) ? Integer.parseInt(level) : 0);
            entry.setLevel(ilevel);
            // Child tags arrive with a null arg, which TdbTreeEntry treats as top-level.
            DOMUtils.sinkChildren(node, entry, null);
            m_nodes.put(entry.m_norm, entry);
        }
    }
}
