/*
 * Prints search progress messages from the session's comforter notifications to standard output.
 * It puts "Still " before every second message since the last reset() and returns true from each
 * callback.
 */
package com.talsatro.trip.jxp.examples.ccl;

import com.talsatro.trip.jxp.TdbException;
import com.talsatro.trip.jxp.session.TdbNotificationSink;
import com.talsatro.trip.jxp.session.TdbSession;

public class ConsoleComforter extends TdbNotificationSink {
	private boolean m_mode = false;

	public ConsoleComforter(TdbSession session) throws TdbException {
		super(session);
	}

	void reset() {
		m_mode = false;
	}
	
	@Override
	public boolean onSearchComforter(String msg) {
		System.out.print("   >>> ");
		if(m_mode) 
			System.out.print("Still ");
		System.out.println(msg);
		m_mode = !m_mode;
		return true;
	}

}
