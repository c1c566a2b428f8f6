package com.talsatro.trip.jxp.database;

import com.talsatro.trip.jxp.TdbException;
import com.talsatro.trip.jxp.internal.utils.DOMSink;
import com.talsatro.trip.jxp.internal.utils.DOMUtils;

import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The {@code TdbErrorCheckSink} class is used to receive the results of an
 * error check request.
 */
public class TdbErrorCheckSink extends Vector<TdbErrorCheckPhase> implements DOMSink {

	private static final long serialVersionUID = 0L;
	
	/**
	 * Remembers the total number of errors.
	 */
	private int m_errors = 0;

	/**
	 * Parse the attributes of a response node and save within this object.
	 */
	@Override
	public void sinkNode(Node node, Object arg) throws TdbException {
		String name = node.getNodeName();
		String ids;

		/**
		 * Phase container - instantiate phase
		 */
		if (name.equals("PHASE")) {

			// A missing ID attribute yields an empty string, which parseInt rejects with
			// NumberFormatException.
			ids = ((Element) node).getAttribute("ID");
			TdbErrorCheckPhase phase = new TdbErrorCheckPhase(Integer
					.parseInt(ids));
			// Children are sunk with the phase as argument so their ERROR entries go into it; the
			// phase is appended only after its errors are read.
			DOMUtils.sinkChildren(node, this, phase);
			add(phase);
		}

		/**
		 * Error summary
		 */
		else if (name.equals("SUMMARY")) {

			String errs = ((Element) node).getAttribute("ERRORS");
			m_errors = Integer.parseInt(errs);
		}

		/**
		 * Error message
		 */
		else if (name.equals("ERROR")) {
			((TdbErrorCheckPhase) arg).add(node.getFirstChild()
					.getNodeValue());
		}
	}

	/**
	 * Returns the total number of errors encountered
	 * <p>
	 * 
	 * @return total number of errors
	 */
	public int getSummary() {
		// Stays 0 until a SUMMARY element is seen; a later SUMMARY overwrites an earlier one.
		return m_errors;
	}
}
