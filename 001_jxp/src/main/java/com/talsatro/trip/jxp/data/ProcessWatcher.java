package com.talsatro.trip.jxp.data;

/**
 * Waits in its own thread for an external process (text extractor or
 * converter) to end, and records its exit code. Interrupting the thread
 * kills the process.
 */
class ProcessWatcher implements Runnable
{
	private final Process m_process;
	private volatile boolean m_running = true;
	private volatile int m_exitCode = -1;

	ProcessWatcher(Process process)
	{
		m_process = process;
	}

	@Override
	public void run()
	{
		try {
			m_exitCode = m_process.waitFor();
		}
		catch (InterruptedException x) {
			m_process.destroyForcibly();
		}
		finally {
			m_running = false;
		}
	}

	/**
	 * Is the process still running (and not aborted)?
	 */
	boolean isRunning()
	{
		return m_running;
	}

	/**
	 * Get the exit code of the ended process; -1 while it runs or if it was aborted.
	 */
	int getExitCode()
	{
		return m_exitCode;
	}
}
