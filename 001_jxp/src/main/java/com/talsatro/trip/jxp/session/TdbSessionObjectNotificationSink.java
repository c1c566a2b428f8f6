package com.talsatro.trip.jxp.session;

import org.w3c.dom.Document;

/**
 * Receives the server notifications that arrive while a cancelable session object transaction runs.
 */
public interface TdbSessionObjectNotificationSink
{
	/**
	 * Called for each notification during the transaction.
	 *
	 * @param notification the notification document.
	 * @return true to let the transaction continue, false to abort it.
	 */
	boolean onSessionObjectNotification(Document notification);
}
