package com.talsatro.trip.jxp.session;

import com.talsatro.trip.jxp.TdbException;
import com.talsatro.trip.jxp.TdbMessageProvider;
import com.talsatro.trip.jxp.internal.utils.DOMSink;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;

import org.w3c.dom.Document;

/**
 * Base of every object that works through a session.
 */
public abstract class TdbSessionObject
{
	/**
	 * The session of the thread's running cancelable transaction, so that nested calls do not wait for themselves.
	 */
	private static final ThreadLocal<TdbSession> s_runningSession = new ThreadLocal<TdbSession>();

	private TdbSession m_session;

	private volatile boolean m_cancelable = false;

	private volatile boolean m_running = false;

	private volatile boolean m_cancelled = false;

	/**
	 * @param session
	 *            The session to work through (may be null).
	 * @param type
	 *            The kind of connection this object requires.
	 * @throws TdbException
	 *             (-5) if the session does not support the required type.
	 */
	protected TdbSessionObject(TdbSession session, TdbInterfaceType type) throws TdbException
	{
		m_session = session;
		checkType(type);
	}

	/**
	 * Makes this object (a session) its own session.
	 *
	 * @param type
	 *            The kind of connection required.
	 * @throws TdbException
	 *             (-5) if the session does not support the required type.
	 */
	protected void useMySession(TdbInterfaceType type) throws TdbException
	{
		m_session = (TdbSession) this;
		checkType(type);
	}

	private void checkType(TdbInterfaceType type) throws TdbException
	{
		if (m_session != null && !m_session.getSessionType().supports(type))
		{
			throw new TdbException(TdbException.UNUSABLE_SESSION);
		}
	}

	/**
	 * Returns the session this object works through.
	 */
	public TdbSession getSession()
	{
		return m_session;
	}

	public void xmlTransaction(Document request, String expected, TdbMessageProvider msg) throws TdbException
	{
		xmlTransaction(request, expected, msg, null, null, false);
	}

	public void xmlTransaction(Document request, String expected, TdbMessageProvider msg, DOMSink sink) throws TdbException
	{
		xmlTransaction(request, expected, msg, sink, null, false);
	}

	public void xmlTransaction(Document request, String expected, TdbMessageProvider msg, DOMSink sink, Object arg) throws TdbException
	{
		xmlTransaction(request, expected, msg, sink, arg, false);
	}

	/**
	 * Sends a request through the session. When this object is cancelable, the call can be ended with cancel(); it then
	 * throws TdbException TRANSACTION_CANCELLED (-13).
	 *
	 * @param request
	 *            The request.
	 * @param expected
	 *            The expected response root.
	 * @param msg
	 *            The receiver of the response's messages.
	 * @param sink
	 *            The receiver of the response's elements (may be null).
	 * @param arg
	 *            Passed on to the sink.
	 * @param wantroot
	 *            If true, the sink gets the response root.
	 * @throws TdbException
	 *             When the operation fails or is cancelled.
	 */
	public void xmlTransaction(Document request, String expected, TdbMessageProvider msg, DOMSink sink, Object arg, boolean wantroot) throws TdbException
	{
		TdbSession s = getSession();
		if (s == null)
		{
			throw new TdbException(TdbException.UNUSABLE_SESSION);
		}
		if (!m_cancelable || s_runningSession.get() == s)
		{
			s.xmlTransaction(request, expected, msg, sink, arg, wantroot);
			return;
		}
		//
		// Only one cancelable transaction runs on a session at a time.
		//
		Lock lock = s.getCancelableTransactionLock();
		Condition done = s.getCancelableTransactionWaitCondition();
		lock.lock();
		try {
			while (s.isCancelableTransactionIsRunning()) {
				done.awaitUninterruptibly();
			}
			s.setCancelableTransactionIsRunning(true);
		} finally {
			lock.unlock();
		}
		boolean net = s.getSessionType() == TdbInterfaceType.NET;
		m_cancelled = false;
		m_running = true;
		s_runningSession.set(s);
		try {
			if (net) {
				s.setSessionObjectNotificationSink(new TdbSessionObjectNotificationSink() {
					public boolean onSessionObjectNotification(Document notification)
					{
						return !m_cancelled;
					}
				});
			}
			s.xmlTransaction(request, expected, msg, sink, arg, wantroot);
		}
		catch (TdbException err) {
			if (m_cancelled) {
				throw new TdbException(TdbException.TRANSACTION_CANCELLED, err);
			}
			throw err;
		}
		finally {
			m_running = false;
			s_runningSession.remove();
			if (net) {
				s.setSessionObjectNotificationSink(null);
			}
			lock.lock();
			try {
				s.setCancelableTransactionIsRunning(false);
				done.signalAll();
			} finally {
				lock.unlock();
			}
		}
		if (m_cancelled) {
			m_cancelled = false;
			throw new TdbException(TdbException.TRANSACTION_CANCELLED);
		}
	}

	/**
	 * Tells whether this object's transactions can be cancelled.
	 */
	public boolean isCancelable()
	{
		return m_cancelable;
	}

	/**
	 * Makes this object's later transactions cancelable or not.
	 *
	 * @param cancelable
	 *            true to allow cancel().
	 * @throws TdbException
	 *             when the setting cannot be changed.
	 */
	public void setCancelable(boolean cancelable) throws TdbException
	{
		m_cancelable = cancelable;
	}

	/**
	 * Cancels the running cancelable transaction of this object, if any. On a TRIPnet session the server is told to
	 * abort at its next notification; the transaction then ends with TdbException TRANSACTION_CANCELLED (-13).
	 *
	 * @throws TdbException
	 *             when cancelling fails.
	 */
	public void cancel() throws TdbException
	{
		if (m_running)
		{
			m_cancelled = true;
		}
	}
}
