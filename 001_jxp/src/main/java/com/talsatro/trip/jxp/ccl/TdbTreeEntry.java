/*
 * Collects one thesaurus entry from the children of a TERM element. TdbTermTree.sinkNode creates
 * the entry and feeds it the TERM's children, and this sink routes them by tag. Relation tags hand
 * their own children back with a relation code, so nested P and PN nodes fill the matching name
 * list or field. TdbTermTree.fixup later turns the name lists into entry links.
 */
package com.talsatro.trip.jxp.ccl;

import com.talsatro.trip.jxp.TdbException;
import com.talsatro.trip.jxp.internal.utils.DOMSink;
import com.talsatro.trip.jxp.internal.utils.DOMUtils;

import java.util.Collections;
import java.util.List;
import java.util.Vector;

import org.w3c.dom.Node;

/**
 * @exclude
 */
public class TdbTreeEntry implements DOMSink {
    /**
     * Filled only by TdbTermTree.fixup, which resolves the name lists and then makes parent and
     * child links symmetric across entries.
     */
    protected Vector<TdbTreeEntry> m_parents = new Vector<TdbTreeEntry>();
    protected Vector<TdbTreeEntry> m_children = new Vector<TdbTreeEntry>();
    protected Vector<TdbTreeEntry> m_relations = new Vector<TdbTreeEntry>();
    protected Vector<String> m_synonyms = new Vector<String>();
    protected String m_term = "";
    /**
     * Set from the PN under CT; TdbTermTree keys its map by this value, so a later entry with the
     * same normalized name replaces an earlier one.
     */
    protected String m_norm = "";
    protected String m_comment = "";
    protected int m_level = 0;
    /**
     * Raw normalized names from PN nodes; fixup drops any name that has no entry in the same tree.
     */
    protected Vector<String> m_bt = new Vector<String>();
    protected Vector<String> m_nt = new Vector<String>();
    protected Vector<String> m_rt = new Vector<String>();
    
    public int getLevel() {
        return m_level;
    }
    public String getName() {
        return m_term;
    }
    public String getNormalizedName() {
        return m_norm;
    }
    public boolean hasParents() {
        return m_parents.size() > 0;
    }
    public List<TdbTreeEntry> parents() {
        return Collections.unmodifiableList(m_parents);
    }
    public List<String> parentNames() {
        return Collections.unmodifiableList(m_bt);
    }
    public boolean hasChildren() {
        return m_children.size() > 0;
    }
    public List<TdbTreeEntry> children() {
        return Collections.unmodifiableList(m_children);
    }
    public List<String> childNames() {
        return Collections.unmodifiableList(m_nt);
    }
    public boolean hasRelations() {
        return m_relations.size() > 0;
    }
    public List<TdbTreeEntry> relations() {
        return Collections.unmodifiableList(m_relations);
    }
    public List<String> relationNames() {
        return Collections.unmodifiableList(m_rt);
    }
    public boolean hasSynonyms() {
        return m_synonyms.size() > 0;
    }
    public List<String> synonyms() {
        return Collections.unmodifiableList(m_synonyms);
    }
    public String getComment() {
        return m_comment;
    }
    protected void setLevel(int level) {
        m_level = level;
    }
    
    // relation codes passed as arg: 1 = BT, 2 = NT, 3 = RT, 4 = UF, 5 = CT (the term itself)
    public void sinkNode(Node node, Object arg) throws TdbException{
        String name = node.getNodeName();
        // Falls back to -1 for a null arg, but iarg is only read in the branches where arg is
        // non-null.
        int iarg = ((arg != null) ? ((Integer) arg).intValue() : -1);
        // A null arg marks a direct child of TERM, so each relation tag recurses with its code,
        // e.g. BT with 1.
        if (arg == null) {
            if (name.equals("CT")) {
                DOMUtils.sinkChildren(node, this, 5);
            } else if (name.equals("BT")) {
                DOMUtils.sinkChildren(node, this, 1);
            } else if (name.equals("NT")) {
                DOMUtils.sinkChildren(node, this, 2);
            } else if (name.equals("RT")) {
                DOMUtils.sinkChildren(node, this, 3);
            } else if (name.equals("UF")) {
                DOMUtils.sinkChildren(node, this, 4);
            } else if (name.equals("COMMENT")) {
                // Takes only the first child's text value as the comment.
                m_comment = node.getFirstChild().getNodeValue();
            }
        } else if (name.equals("P")) {
            // P nodes carry display text: a synonym under UF, the term's own name under CT; P
            // under BT, NT or RT is skipped.
            if (iarg == 4) {
                m_synonyms.add(node.getFirstChild().getNodeValue());
            } else if (iarg == 5) {
                m_term = node.getFirstChild().getNodeValue();
            }
        } else if (name.equals("PN")) {
            // PN nodes carry normalized names, e.g. a PN inside NT adds a child name to m_nt.
            if (iarg == 1) {
                m_bt.add(node.getFirstChild().getNodeValue());
            } else if (iarg == 2) {
                m_nt.add(node.getFirstChild().getNodeValue());
            } else if (iarg == 3) {
                m_rt.add(node.getFirstChild().getNodeValue());
            } else if (iarg == 5) {
                m_norm = node.getFirstChild().getNodeValue();
            }
        }
    }
}
