package com.talsatro.trip.jxp.classification;

import com.talsatro.trip.jxp.TdbException;
import com.talsatro.trip.jxp.internal.utils.DOMSink;
import com.talsatro.trip.jxp.internal.utils.DOMUtils;

import org.w3c.dom.Node;

/**
 * What a category has learnt from one piece of training data, as reported
 * by the server in a {@code <TRAINING_INFO FILENAME= TERMS= DATE=/>} element.
 */
public class TdbTrainingInfo implements DOMSink {
	private String m_fileName;
	private int m_terms;
	private String m_date;

	public TdbTrainingInfo() {
		m_fileName = "";
		m_terms = 0;
		m_date = "";
	}

	/** Returns the file name given with the training data, or "". */
	public String getFileName() {
		return m_fileName;
	}

	/** Returns the number of terms learnt from the training data. */
	public int getTermCount() {
		return m_terms;
	}

	/** Returns when the data was trained, as reported by the server. */
	public String getDate() {
		return m_date;
	}

	public void sinkNode(Node node, Object arg) throws TdbException {
		String fn = DOMUtils.getStringAttr(node, "FILENAME");
		String date = DOMUtils.getStringAttr(node, "DATE");
		m_fileName = fn == null ? "" : fn;
		m_date = date == null ? "" : date;
		m_terms = DOMUtils.getIntegerAttr(node, "TERMS", 0).intValue();
	}
}
