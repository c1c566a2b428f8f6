package com.talsatro.trip.jxp.session;

import com.talsatro.trip.jxp.TdbException;

import org.w3c.dom.Document;

/**
 * The transport a TdbSession sends its XML requests through.
 */
public interface TdbHostInterface
{
	/** Returns the kind of connection. */
	TdbInterfaceType getInterfaceType();

	/** Sends a request document and returns the server's response document. */
	Document XmlApi(Document request) throws TdbException;

	/** Returns the server kernel version as major, minor, service, build. */
	int[] getKernelVersion() throws TdbException;

	/** Closes the connection. */
	void close() throws TdbException;

	/** Opens the connection again. */
	void reconnect() throws TdbException;

	/** Tells whether the connection is open. */
	boolean isConnected();
}
