package com.talsatro.trip.jxp.session;

/**
 * Receives the completions of background tasks reported by the server.
 */
public interface TdbBackgroundTaskSink
{
	/**
	 * Called for each completed task.
	 *
	 * @param description the completion message.
	 * @param file the result file, or "".
	 */
	void addCompletion(String description, String file);

	/**
	 * Called once after a response that reported completed tasks.
	 */
	void taskCompleted();
}
