package com.talsatro.trip.jxp.session;

import com.talsatro.trip.jxp.TdbException;
import com.talsatro.trip.jxp.internal.local.TRIPlocal;

/**
 * A session running the TRIP kernel in this process (through the jxplocal
 * JNI library).
 */
public class TdbLocalSession extends TdbSession
{
	/**
	 * Creates a session on the local TRIP kernel.
	 *
	 * @throws TdbException
	 *             when the local kernel cannot be initialized.
	 */
	public TdbLocalSession() throws TdbException
	{
		super(new TRIPlocal());
	}

	/**
	 * @return "localhost": the kernel runs in this process.
	 */
	@Override
	public String getServerName()
	{
		return "localhost";
	}
}
