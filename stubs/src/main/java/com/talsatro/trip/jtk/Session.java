// Stand-in for com.talsatro.trip.jtk.Session of the TRIP Java toolkit (TRIPjtk). A started session is one
// TRIPnet connection (the JXP library's transport) to the stand-in TRIP server; every toolkit call goes
// there as an XML request <JTK_REQ OP=".." SESSION=".."> and comes back as <JTK_RES RC=".."> (odd RC = success).
package com.talsatro.trip.jtk;

import com.talsatro.trip.jxp.TdbException;
import com.talsatro.trip.jxp.internal.tripnet.TRIPnet;
import com.talsatro.trip.jxp.internal.utils.DOMUtils;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class Session
{
    private TRIPnet net;
    private String sessionId;
    private String lastMessage = "";
    private final TRIPapi api = new TRIPapi(this);

    Session()
    {
    }

    /** Connects and logs in; returns the server's return code (odd = success). */
    public int startSession(String host, int port, String user, String password, int language, String iniFile)
        throws IOException
    {
        InetAddress.getByName(host);
        try
        {
            net = new TRIPnet(host, port, iniFile, 60000);
            Document req = request("LOGIN");
            req.getDocumentElement().setAttribute("LANG", String.valueOf(language));
            DOMUtils.appendField(req.getDocumentElement(), "USER", user == null ? "" : user);
            DOMUtils.appendField(req.getDocumentElement(), "PASSWORD", password == null ? "" : password);
            Element res = call(req);
            CallResult cr = result(res);
            lastMessage = cr.getMessage();
            if ((cr.getReturnCode() & 1) != 0)
                sessionId = DOMUtils.getStringAttr(res, "SESSION");
            else
                close();
            return cr.getReturnCode();
        }
        catch (TdbException | IllegalArgumentException e)
        {
            close();
            throw new IOException(e.getMessage());
        }
    }

    public String getLastReturnMessage()
    {
        return lastMessage;
    }

    public TRIPapi api()
    {
        return api;
    }

    /** Logs out and closes the connection; returns the return code of the logout. */
    public int endSession()
    {
        if (net == null)
            return 0;
        CallResult cr = api.invoke("LOGOUT", null, null);
        lastMessage = cr.getMessage();
        close();
        return cr.getReturnCode();
    }

    private void close()
    {
        try
        {
            if (net != null)
                net.close();
        }
        catch (TdbException ignore)
        {
        }
        net = null;
        sessionId = null;
    }

    Document request(String op) throws TdbException
    {
        Document req = DOMUtils.createRequest(null, "JTK_REQ");
        req.getDocumentElement().setAttribute("OP", op);
        if (sessionId != null)
            req.getDocumentElement().setAttribute("SESSION", sessionId);
        return req;
    }

    Element call(Document req) throws TdbException
    {
        if (net == null)
            throw new TdbException(TdbException.UNUSABLE_SESSION, "No session started.");
        return net.XmlApi(req).getDocumentElement();
    }

    /**
     * JTK_RES: RC attribute, MSG child and PARAM children (TYPE="INTEGER" gives an Integer, else a String).
     * Any other root (e.g. ERROR RC="n">message) is a failure: return code RC with bit 0 cleared.
     */
    static CallResult result(Element res)
    {
        if (!"JTK_RES".equals(res.getNodeName()))
            return new CallResult(DOMUtils.getIntegerAttr(res, "RC", 0) & ~1, res.getTextContent(), new ArrayList<>());
        List<Object> params = new ArrayList<>();
        String msg = "";
        for (Node n = res.getFirstChild(); n != null; n = n.getNextSibling())
        {
            if ("MSG".equals(n.getNodeName()))
                msg = n.getTextContent();
            else if ("PARAM".equals(n.getNodeName()))
                params.add("INTEGER".equals(DOMUtils.getStringAttr(n, "TYPE"))
                    ? (Object) Integer.valueOf(n.getTextContent().trim()) : n.getTextContent());
        }
        return new CallResult(DOMUtils.getIntegerAttr(res, "RC", 0), msg, params);
    }
}
