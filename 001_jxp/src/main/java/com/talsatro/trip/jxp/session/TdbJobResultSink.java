package com.talsatro.trip.jxp.session;

/**
 * Receives the results of completed background jobs.
 */
public interface TdbJobResultSink
{
	/**
	 * Called for each completed job reported by the server.
	 *
	 * @param result the job result.
	 */
	void onCompletedJob(TdbJobResult result);
}
