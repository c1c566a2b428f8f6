package com.talsatro.trip.jxp.session;

/**
 * The result of a completed background job.
 */
public class TdbJobResult
{
	private final int m_jobId;
	private final int m_status;
	private final boolean m_success;
	private final String m_description;
	private final String m_file;

	public TdbJobResult(int jobId, int status, boolean success, String description, String file)
	{
		m_jobId = jobId;
		m_status = status;
		m_success = success;
		m_description = description;
		m_file = file;
	}

	/** Returns the job ID (0 for tasks without one). */
	public int getJobId()
	{
		return m_jobId;
	}

	/** Returns the job status code. */
	public int getStatus()
	{
		return m_status;
	}

	/** Tells whether the job succeeded. */
	public boolean isSuccess()
	{
		return m_success;
	}

	/** Returns the completion message. */
	public String getDescription()
	{
		return m_description;
	}

	/** Returns the result file, or "". */
	public String getFile()
	{
		return m_file;
	}
}
