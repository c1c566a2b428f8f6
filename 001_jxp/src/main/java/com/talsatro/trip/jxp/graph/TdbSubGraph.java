/*
 * Graph result set filled from a server reply: find and transitive pass a new instance as the sink
 * of a graph transaction, and its RESULT node sets the search id and edge count.
 */
package com.talsatro.trip.jxp.graph;

import com.talsatro.trip.jxp.TdbException;
import com.talsatro.trip.jxp.data.TdbSearchSet;
import com.talsatro.trip.jxp.internal.utils.DOMSink;
import com.talsatro.trip.jxp.internal.utils.DOMUtils;

import org.w3c.dom.Node;

public class TdbSubGraph extends TdbGraphSet implements DOMSink {
	TdbSubGraph(TdbGraph g) {
		super(g);
	}

	TdbSubGraph(TdbGraph g, TdbSearchSet set) {
		super(g);
		// Keeps only the id and count, not the set itself, so getSearchSet later fetches it again
		// by id.
		setSearchData(set.getSearchId(), set.getRecordCount());
	}

	@Override
	public void sinkNode(Node node, Object arg) throws TdbException {
		String name = node.getNodeName();
		if (name.equals("RESULT")) {
			int setnr = DOMUtils.getIntegerAttr(node, "GRAPH_SET", 0);
			String settype = DOMUtils.getStringAttr(node, "SET_TYPE");
			int setsize = DOMUtils.getIntegerAttr(node, "COUNT", 0);
			// A missing SET_TYPE is accepted. A missing GRAPH_SET leaves id 0, which isValid
			// treats as invalid.
			if (settype != null && !settype.equals("GRAPH"))
				throw new TdbException(
						"Graph search result did not result in a graph set");
			setSearchData(setnr, setsize);
		}
	}
}
