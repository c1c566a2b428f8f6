package com.talsatro.trip.jxp.graph;

import com.talsatro.trip.jxp.TdbException;
import com.talsatro.trip.jxp.data.TdbComponent;
import com.talsatro.trip.jxp.data.TdbGraphRecord;
import com.talsatro.trip.jxp.data.TdbRecord;
import com.talsatro.trip.jxp.data.TdbRecordSet;
import com.talsatro.trip.jxp.data.TdbSearchSet;
import com.talsatro.trip.jxp.internal.utils.DOMUtils;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Handle to a graph search set held on the server. The set is known by its positive set number and
 * edge count; the matching TdbSearchSet is fetched on first use and cached.
 */
public abstract class TdbGraphSet {
	private TdbGraph m_graph;
	private int m_setNumber;
	private int m_size;
	private TdbSearchSet m_set;

	TdbGraphSet(TdbGraph g) {
		m_graph = g;
		m_setNumber = 0;
		m_size = 0;
		m_set = null;
	}

	/**
	 * Returns the graph instance this result set was produced from.
	 * 
	 * @return The underlying TdbGraph handle.
	 */
	public TdbGraph getGraph() {
		return m_graph;
	}

	/**
	 * Returns the unique ID of the underlying search set.
	 * 
	 * @return The search set id.
	 */

	public int getSearchId() {
		return m_setNumber;
	}

	/**
	 * Returns the number of edges resulting from the underlying graph search.
	 * 
	 * @return The number of edges.
	 */

	public int getEdgeCount() {
		return m_size;
	}

	/**
	 * Returns the graph record at the specified location within the result set.
	 * 
	 * @param index
	 *            The location of the graph edge record to return.
	 * @return The TdbGraphRecord corresponding to the requested edge
	 *         description.
	 * @throws TdbException
	 *             If the underlying search set cannot be retrieved for whatever
	 *             reason.
	 */
	public TdbGraphRecord getRecord(int index) throws TdbException {
		TdbSearchSet ss = getSearchSet();
		TdbRecord rec = ss.getRecord(index);
		if (rec instanceof TdbGraphRecord)
			return (TdbGraphRecord) rec;
		throw new TdbException("The record at index " + index
				+ " is not a graph record.");
	}

	/**
	 * Clears the cached search set so that the next getSearchSet call fetches the set for the new
	 * id rather than returning the old one.
	 */
	void setSearchData(int setid, int setsize) {
		m_setNumber = setid;
		m_size = setsize;
		m_set = null;
	}

	/**
	 * A null set resets the id and size to 0, which makes isValid return false.
	 */
	void setSearchData(TdbSearchSet ss) {
		m_set = ss;
		if (ss != null) {
			m_setNumber = ss.getSearchId();
			m_size = ss.getRecordCount();
		} else {
			m_setNumber = 0;
			m_size = 0;
		}
	}

	boolean isValid() {
		// Set ids start at 1. An id of 0 means no search has filled this set yet, or the result
		// was cleared.
		return m_setNumber > 0;
	}

	/**
	 * Restricts the edges of the current graph set to those whose source
	 * vertices are contained in the given search set.
	 * 
	 * @param searchSet
	 *            The restriction set, supplies the acceptable source vertices.
	 * @return The TdbGraphSet.
	 * @throws TdbException
	 *             If the underlying server call fails for whatever reason.
	 */
	public TdbGraphSet source(int searchSet) throws TdbException {
		return find(searchSet, false, "", "", 0, false, "", null, true);
	}

	/**
	 * Restricts the edges of the current graph set to those whose target
	 * vertices are contained in the given search set.
	 * 
	 * @param searchSet
	 *            The restriction set, supplies the acceptable target vertices.
	 * @return The TdbGraphSet.
	 * @throws TdbException
	 *             If the underlying server call fails for whatever reason.
	 */
	public TdbGraphSet target(int searchSet) throws TdbException {
		return find(0, false, "", "", searchSet, false, "", null, true);
	}

	/**
	 * Follows the outgoing edges from the current graph event set, to discover
	 * vertex sets that can be reached directly.
	 * 
	 * @param allowedEdgeNames
	 *            Edge name that is an acceptable candidate for further
	 *            searching. If empty, all edges are considered.
	 * @param restrictionset
	 *            The restriction set, further limits the set of acceptable
	 *            target vertices.
	 * @return The TdbGraphSet.
	 * @throws TdbException
	 *             If the underlying server call fails for whatever reason.
	 */
	public TdbGraphSet follow(String allowedEdgeNames, int restrictionset)
			throws TdbException {
		// allowedEdgeNames must be non-null when restrictionset is 0. With only an edge name, this
		// set's edges are filtered by name. With a positive restriction set, this set is the GRAPH
		// source and the restriction set is the NORMAL target. With neither, or with a negative
		// restriction set, this object is returned unchanged and the server is not called.
		if (restrictionset == 0 && allowedEdgeNames.length() > 0)
			return find(0, false, "", allowedEdgeNames, 0, false, "", null, true);
		if (restrictionset > 0) {
			return find(getSearchId(), true, "", allowedEdgeNames,
					restrictionset, false, "", null, false);
		}
		return this;
	}

	/**
	 * Follows the incoming edges to the current graph event set, to discover
	 * vertex sets from which it can be reached directly.
	 * 
	 * @param allowedEdgeNames
	 *            Edge name that is an acceptable candidate for further
	 *            searching. If empty, all edges are considered.
	 * @param restrictionset
	 *            The restriction set, further limits the set of acceptable
	 *            source vertices.
	 * @return The TdbGraphSet.
	 * @throws TdbException
	 *             If the underlying server call fails for whatever reason.
	 */
	public TdbGraphSet backtrack(String allowedEdgeNames, int restrictionset)
			throws TdbException {
		// Mirrors follow with the roles swapped. The restriction set becomes the NORMAL source and
		// this set becomes the GRAPH target.
		if (restrictionset == 0 && allowedEdgeNames.length() > 0)
			return find(0, false, "", allowedEdgeNames, 0, false, "", null, true);
		if (restrictionset > 0) {
			return find(restrictionset, false, "", allowedEdgeNames,
					getSearchId(), true, "", null, false);
		}
		return this;
	}

	/**
	 * Builds and sends a FIND request. A restriction set of 0 or less is sent as type UNIVERSE,
	 * meaning no restriction on that side. A null or empty node type or edge name leaves its
	 * attribute out. When usethisset is true, this set's id goes in GRAPH_SET.
	 */
	TdbGraphSet find(int sourcerestrictionset, boolean graphSourceSet,
			String sourceType, String allowedEdgeNames,
			int targetrestrictionset, boolean graphTargetSet,
			String targetType, TdbGraphSet exsrcset, boolean usethisset)
			throws TdbException {
		Document req = DOMUtils.createRequest(m_graph.getSession(),
				"GRAPH_REQ");
		Element root = req.getDocumentElement();

		root.setAttribute("OP", "FIND");
		DOMUtils.setIntegerAttr(root, "SOURCE_SET", sourcerestrictionset);
		DOMUtils.setIntegerAttr(root, "TARGET_SET", targetrestrictionset);
		root.setAttribute("BASE", m_graph.getGraphDatabaseName());
		if (usethisset)
			DOMUtils.setIntegerAttr(root, "GRAPH_SET", getSearchId());
		if (allowedEdgeNames != null && allowedEdgeNames.length() > 0)
			root.setAttribute("EDGE", allowedEdgeNames);
		if (sourcerestrictionset > 0 && !graphSourceSet)
			root.setAttribute("SOURCE_SET_TYPE", "NORMAL");
		else if (sourcerestrictionset > 0 && graphSourceSet)
			root.setAttribute("SOURCE_SET_TYPE", "GRAPH");
		else
			root.setAttribute("SOURCE_SET_TYPE", "UNIVERSE");
		if (targetrestrictionset > 0 && !graphTargetSet)
			root.setAttribute("TARGET_SET_TYPE", "NORMAL");
		else if (targetrestrictionset > 0 && graphTargetSet)
			root.setAttribute("TARGET_SET_TYPE", "GRAPH");
		else
			root.setAttribute("TARGET_SET_TYPE", "UNIVERSE");
		if (sourceType != null && sourceType.length() > 0)
			root.setAttribute("SOURCE_NODE_TYPE", sourceType);
		if (targetType != null && targetType.length() > 0)
			root.setAttribute("TARGET_NODE_TYPE", targetType);
		if (null != exsrcset)
			DOMUtils.setIntegerAttr(root, "EXCLUSION_SET",
					exsrcset.getSearchId());

		// The new set is also the response sink. During transact, sinkNode stores the returned set
		// id and count, and it throws if the server returned a non-graph set.
		TdbSubGraph newset = new TdbSubGraph(m_graph);
		m_graph.transact(req, newset, null);
		return newset;
	}

	/**
	 * Converts the current graph set into a normal search set consisting of
	 * the target vertices of its edges.
	 * 
	 * @return A TdbSearchSet containing the target vertices.
	 * @throws TdbException
	 *             If the underlying server call fails for whatever reason.
	 */

	public TdbSearchSet resolveTargets() throws TdbException {
		Document req = DOMUtils.createRequest(m_graph.getSession(),
				"GRAPH_REQ");
		Element root = req.getDocumentElement();

		root.setAttribute("OP", "RESOLVE");
		root.setAttribute("BASE", m_graph.getGraphDatabaseName());
		DOMUtils.setIntegerAttr(root, "GRAPH_SET", getSearchId());
		DOMUtils.setBooleanAttr(root, "GET_TARGET", true);

		TdbGraphResolverSink sink = new TdbGraphResolverSink();
		m_graph.transact(req, sink, null);

		// The resolver sink only supplies a set id; the id is wrapped as a normal search set.
		return m_graph.toSearchSet(sink.getSearchId());
	}

	/**
	 * Converts the current graph set into a normal search set consisting of
	 * the source vertices of its edges.
	 * 
	 * @return A TdbSearchSet containing the source vertices.
	 * @throws TdbException
	 *             If the underlying server call fails for whatever reason.
	 */

	public TdbSearchSet resolveSources() throws TdbException {
		Document req = DOMUtils.createRequest(m_graph.getSession(),
				"GRAPH_REQ");
		Element root = req.getDocumentElement();

		root.setAttribute("OP", "RESOLVE");
		root.setAttribute("BASE", m_graph.getGraphDatabaseName());
		DOMUtils.setIntegerAttr(root, "GRAPH_SET", getSearchId());
		DOMUtils.setBooleanAttr(root, "GET_TARGET", false);

		TdbGraphResolverSink sink = new TdbGraphResolverSink();
		m_graph.transact(req, sink, null);

		// GET_TARGET=false selects the source ends of the edges instead of the targets.
		return m_graph.toSearchSet(sink.getSearchId());
	}

	/**
	 * Follows all paths in the context graph from the given source set, and
	 * returns the resulting graph set.
	 * 
	 * @param sourceSet
	 *            Set of starting vertices.
	 * @param targetSet
	 *            Set of possible targets.
	 * @param includedEdges
	 *            Edge names used.
	 * @param maxDepth
	 *            Deepest path length
	 * @param reverse
	 *            If set, the system walks the paths in reverse.
	 * @param allEdges
	 *            Set when all paths should be followed, not just the ones
	 *            reaching the target set.
	 * @return The graph set produced by the transitive path following.
	 * @throws TdbException
	 *             If the underlying server call fails for whatever reason.
	 */
	public TdbGraphSet transitive(int sourceSet, int targetSet,
			String includedEdges[], int maxDepth, boolean reverse,
			boolean allEdges) throws TdbException {
		Document req = DOMUtils.createRequest(m_graph.getSession(),
				"GRAPH_REQ");
		Element root = req.getDocumentElement();
		root.setAttribute("OP", "TRANSITIVE");
		root.setAttribute("BASE", m_graph.getGraphDatabaseName());
		DOMUtils.setIntegerAttr(root, "MAX_DEPTH", maxDepth);
		DOMUtils.setBooleanAttr(root, "REVERSE", reverse);
		DOMUtils.setBooleanAttr(root, "ALL_EDGES", allEdges);
		DOMUtils.setIntegerAttr(root, "GRAPH_SET", getSearchId());
		DOMUtils.setIntegerAttr(root, "SOURCE_SET", sourceSet);
		DOMUtils.setIntegerAttr(root, "TARGET_SET", targetSet);
		root.setAttribute("CONDITION", getEdgeNamesCondition(includedEdges));

		TdbSubGraph newset = new TdbSubGraph(m_graph);
		m_graph.transact(req, newset, null);
		return newset;
	}

	/**
	 * Executes a custom query on the graph database.
	 * 
	 * @param query
	 *            The query in server format.
	 * @return Result of the query.
	 * @throws TdbException
	 *             If the underlying server call fails for whatever reason.
	 */
	public TdbGraphQueryResult query(String query) throws TdbException {
		Document req = DOMUtils.createRequest(m_graph.getSession(),
				"GRAPH_REQ");
		Element root = req.getDocumentElement();
		root.setAttribute("QUERY", query);

		TdbGraphQueryResult res = new TdbGraphQueryResult(m_graph);

		root.setAttribute("OP", "QUERY");
		root.setAttribute("BASE", m_graph.getGraphDatabaseName());
		m_graph.transact(req, res, null);
		return res;
	}

	/**
	 * Retrieves all of the point-to-point paths between 'from' and 'to' sets.
	 * Walking of the paths steps over the graph edges residing in the graph
	 * event set.
	 * 
	 * @param from
	 *            Set of starting vertices.
	 * @param includedEdges
	 *            Set of edge names taken into account when following paths. If
	 *            null, all edges will be considered.
	 * @param to
	 *            Set of target vertices.
	 * @param maxDepth
	 *            no searching via paths deeper than this from starts
	 * @param reverse
	 *            the system may walk the path in reverse
	 * @return Array of the paths found.
	 * @throws TdbException
	 *             If the underlying server call fails for whatever reason.
	 */
	public TdbGraphPath[] findPaths(int from, String includedEdges[], int to,
			int maxDepth, boolean reverse) throws TdbException {
		int maxPaths = 0;

		Document req = DOMUtils.createRequest(m_graph.getSession(),
				"GRAPH_REQ");
		Element root = req.getDocumentElement();
		root.setAttribute("BASE", m_graph.getGraphDatabaseName());
		root.setAttribute("OP", "GET_PATHS");
		root.setAttribute("ALGORITHM", "ALL");
		DOMUtils.setIntegerAttr(root, "MAX_PATHS", maxPaths);
		DOMUtils.setIntegerAttr(root, "MAX_DEPTH", maxDepth);
		DOMUtils.setIntegerAttr(root, "SOURCE_SET", from);
		DOMUtils.setIntegerAttr(root, "GRAPH_SET", getSearchId());
		DOMUtils.setIntegerAttr(root, "TARGET_SET", to);
		DOMUtils.setBooleanAttr(root, "REVERSE", reverse);
		root.setAttribute("CONDITION", getEdgeNamesCondition(includedEdges));

		TdbGraphPathSink sink = new TdbGraphPathSink(m_graph.getSession());
		m_graph.transact(req, sink, null);

		return sink.getPaths();
	}

	/**
	 * Retrieves the minimum length path between the 'from' set and the 'to' set
	 * via the edges residing in 'this' set.
	 * 
	 * @param from
	 *            Set of starting vertices.
	 * @param includedEdges
	 *            Set of edge names taken into account when following paths. If
	 *            null, all edges will be considered.
	 * @param to
	 *            Set of target vertices.
	 * @return The shortest path from 'from' to 'to', or null if none was found.
	 * @throws TdbException
	 *             If the underlying server call fails for whatever reason.
	 */
	public TdbGraphPath shortestPath(int from, String includedEdges[], int to)
			throws TdbException {
		Document req = DOMUtils.createRequest(m_graph.getSession(),
				"GRAPH_REQ");
		Element root = req.getDocumentElement();
		root.setAttribute("BASE", m_graph.getGraphDatabaseName());
		root.setAttribute("OP", "GET_PATHS");
		root.setAttribute("ALGORITHM", "SHORTEST");
		DOMUtils.setIntegerAttr(root, "MAX_PATHS", 1);
		DOMUtils.setIntegerAttr(root, "MAX_DEPTH", 0);
		DOMUtils.setIntegerAttr(root, "SOURCE_SET", from);
		DOMUtils.setIntegerAttr(root, "GRAPH_SET", getSearchId());
		DOMUtils.setIntegerAttr(root, "TARGET_SET", to);
		root.setAttribute("CONDITION", getEdgeNamesCondition(includedEdges));

		TdbGraphPathSink sink = new TdbGraphPathSink(m_graph.getSession());
		m_graph.transact(req, sink, null);
		TdbGraphPath[] paths = sink.getPaths();

		// An empty result gives null instead of an exception.
		return paths.length > 0 ? paths[0] : null;
	}

	/**
	 * Merges the results from this with the one in a new return set, which it
	 * saves at the server side.
	 * 
	 * @param other
	 *            The graph result set to merge together with.
	 * @return A new graph result set.
	 * @throws TdbException
	 *             If the merging fails for whatever reason.
	 */
	public TdbGraphSet merge(TdbGraphSet other) throws TdbException {
		// The union is made through a query string that ORs the two set numbers. It reads
		// other.m_setNumber directly, so both sets must already carry server ids.
		TdbSearchSet ss = m_graph.execute("{_FIN} {_SXX}="
				+ Integer.toString(m_setNumber) + " {_ORX} {_SXX}="
				+ Integer.toString(other.m_setNumber));
		// This constructor copies only the id and record count; the search set itself is fetched
		// again on demand.
		TdbGraphSet gs = new TdbSubGraph(m_graph, ss);
		return gs;
	}

	/**
	 * Retrieves a sequential chunk of edges referred to by the current graph
	 * event set from the server.
	 * 
	 * This method should not be applied to result sets (or ranges of them)
	 * consisting of thousands of objects.
	 * 
	 * @param from
	 *            Inclusive index of the first edge to retrieve. Specify '0' to
	 *            use the value 1.
	 * @param to
	 *            Inclusive index of the last edge to retrieve. Specify '0' to
	 *            use the result set size.
	 * @return Array of TdbGraphPath objects, each representing a single edge
	 *         from the result, in the form of a 3-component path (node-edge-node
	 *         only).
	 * @throws TdbException
	 *             If the edge data cannot be retrieved for whatever reason.
	 */

	TdbGraphPath[] toSimplePaths(int from, int to) throws TdbException {
		// Index bounds are clamped. For example, with m_size 10: from 0 and to 0 give 1..10
		// (length 10), from 4 and to 6 give length 3, and from 8 and to 5 give length -2, which
		// becomes 0.
		int startRis = from < 1 ? 1 : from;
		int stopRis = to < 1 ? m_size : to;
		int arrayLen = stopRis - startRis + 1;

		if (arrayLen < 1)
			arrayLen = 0;
		else if (arrayLen > m_size)
			arrayLen = m_size;

		// Each record is read as source vertex, edge and target vertex, which produces a
		// three-part path.
		TdbRecord tmpl = new TdbRecord(m_graph.getSession());
		tmpl.addToTemplate("NAME");
		tmpl.addToTemplate("WEIGHT");
		tmpl.addToTemplate("S_DB");
		tmpl.addToTemplate("S_RID");
		tmpl.addToTemplate("S_UUID");
		tmpl.addToTemplate("T_DB");
		tmpl.addToTemplate("T_RID");
		tmpl.addToTemplate("T_UUID");

		TdbRecordSet rs = new TdbRecordSet(m_graph.getSession());
		rs.setSearchSet(m_setNumber);
		rs.setFrom(startRis);
		rs.setTo(stopRis);
		rs.setRetrievalTemplate(tmpl);
		rs.get();

		// arrayLen only sets the initial capacity. The returned array is as long as the number of
		// records actually returned by the server.
		ArrayList<TdbGraphPath> pathList = new ArrayList<TdbGraphPath>(arrayLen);

		for (TdbRecord r : rs.records()) {
			TdbComponent h = r.getHead();
			TdbGraphPath path = new TdbGraphPath(m_graph.getSession());
			// An empty record id becomes "0" so that Integer.parseInt does not fail on an empty
			// field. A non-numeric value still throws NumberFormatException.
			String tmpstr = h.getField("S_RID").toString();

			if (tmpstr.length() == 0)
				tmpstr = "0";

			path.addVertex(h.getField("S_DB").toString(),
					Integer.parseInt(tmpstr));
			tmpstr = h.getField("WEIGHT").toString();

			// An empty weight is read as 0.0 for the same reason.
			if (tmpstr.length() == 0)
				tmpstr = "0.00";

			path.addEdge(h.getField("NAME").toString(),
					Double.parseDouble(tmpstr));
			tmpstr = h.getField("T_RID").toString();

			if (tmpstr.length() == 0)
				tmpstr = "0";

			path.addVertex(h.getField("T_DB").toString(),
					Integer.parseInt(tmpstr));
			pathList.add(path);
		}

		TdbGraphPath[] paths = new TdbGraphPath[pathList.size()];

		pathList.toArray(paths);
		return paths;
	}

	/**
	 * Returns null when nothing is cached and the id is not positive.
	 */
	TdbSearchSet getSearchSet() throws TdbException {
		if (m_set == null && m_setNumber > 0)
			m_set = m_graph.toSearchSet(m_setNumber);
		return m_set;
	}

	/**
	 * Joins the names with {_ORX}. Null, empty or blank entries are skipped, and names are
	 * trimmed. {"a", " b "} gives "( NAME='a' {_ORX} NAME='b' )", {"a"} gives "NAME='a'", and
	 * null, an empty array or all blanks give "".
	 */
	private String getEdgeNamesCondition(String includedEdges[]) {
		StringBuilder cond = new StringBuilder();

		if (includedEdges != null && includedEdges.length > 0) {
			int nameCount = 0;

			for (String en : includedEdges) {
				if (null != en) {
					String ten = en.trim();

					if (ten.length() != 0) {
						if (cond.length() > 0)
							cond.append(" {_ORX} ");
						cond.append("NAME=");
						// indexOf <= 0 is true both when the character is absent (-1) and when it
						// is the first character (0). So "x#1" is added unquoted as NAME=x#1, but
						// "#x" is quoted as NAME='#x'.
						if (ten.indexOf('#') <= 0 && ten.indexOf('$') <= 0)
							cond
									.append("'")
									.append(ten)
									.append("'");
						else
							cond.append(ten);
						nameCount++;
					}
				}
			}
			// Parentheses are added only when two or more names were joined.
			if (nameCount > 1)
				cond.insert(0, "( ").append(" )");
		}
		return cond.toString();
	}
}
