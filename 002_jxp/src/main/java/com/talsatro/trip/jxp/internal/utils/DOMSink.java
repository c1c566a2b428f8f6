package com.talsatro.trip.jxp.internal.utils;

import com.talsatro.trip.jxp.TdbException;

import org.w3c.dom.Node;

/**
 * A simple callback Interface for Nodes in the DOM
 * 
 *
 */
public interface DOMSink {
	
	/**
	 * The arg value is passed through unchanged from the caller. A thrown TdbException ends the
	 * iteration that called this.
	 */
	public void sinkNode(Node node,Object arg) throws TdbException;

}
