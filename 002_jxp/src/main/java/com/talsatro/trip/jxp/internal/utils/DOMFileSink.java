/*
 * Serializes a DOM node to indented XML text through DOMWriter and writes it as UTF-8 bytes to the
 * file named at construction, replacing the file's contents on each call.
 */
package com.talsatro.trip.jxp.internal.utils;

import com.talsatro.trip.jxp.TdbException;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.w3c.dom.Node;

/**
 * A write implementation of the DOMSink Interface. Writes XML datagrams to file.
 * 
 *
 */
public class DOMFileSink implements DOMSink {
	
	private String m_filename;
	
	public DOMFileSink(String filename) {
		m_filename = filename;
	}

	public void sinkNode(Node node, Object arg) throws TdbException {
		String val = DOMWriter.nodeToString(node, true);
		try {
			FileOutputStream fos = new FileOutputStream(m_filename);
			fos.write(val.getBytes("utf-8"));
			fos.close();
		} catch (FileNotFoundException e) {
			// These catches must precede the IOException catch because both exception types extend
			// it; they map an unopenable file to -2, an unknown charset to -1, and any other write
			// failure to -999.
			throw new TdbException(-2,e);
		} catch (UnsupportedEncodingException e) {
			throw new TdbException(-1,e);
		} catch (IOException e) {
			throw new TdbException(-999,e);
		}
	}
}
