/*
 * Picks the job number out of a DOM response. Each node passed to it is checked, and a JOB_ID
 * node's VALUE attribute is stored, with 0 if it is absent.
 */
package com.talsatro.trip.jxp.database;

import com.talsatro.trip.jxp.TdbException;
import com.talsatro.trip.jxp.internal.utils.DOMSink;
import com.talsatro.trip.jxp.internal.utils.DOMUtils;

import org.w3c.dom.Node;

class JobRequestSink implements DOMSink
{

	public JobRequestSink()
	{
		job_id = 0;
	}

	@Override
	public void sinkNode(Node n, Object userdata)
		throws TdbException
	{
		String name = n.getNodeName();
		if (name.equals("JOB_ID"))
		{
			job_id = DOMUtils.getIntegerAttr(n, "VALUE", 0);
		}
	}

	public int getJobId()
	{
		return job_id;
	}

	private int job_id;
}
