// Stand-in for com.talsatro.trip.jtk.TRIPapi of the TRIP Java toolkit (TRIPjtk), with only the calls the
// JDBC driver (007_trip) makes. Each call is sent to the stand-in TRIP server through the owning Session.
package com.talsatro.trip.jtk;

import com.talsatro.trip.jxp.TdbException;
import com.talsatro.trip.jxp.internal.utils.DOMUtils;

import java.util.Base64;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class TRIPapi
{
    private final Session session;

    TRIPapi(Session session)
    {
        this.session = session;
    }

    /** Runs the server-side filter fd.filter_name; fills buffer, errorcode, errortext and filter_arguments. */
    public CallResult TdbExport(FilterData fd)
    {
        try
        {
            Document req = session.request("EXPORT");
            Element root = req.getDocumentElement();
            root.setAttribute("OPTIONS", String.valueOf(fd.filter_options));
            root.setAttribute("BLOCKNO", String.valueOf(fd.blockno));
            root.setAttribute("TDB_OPTIONS", String.valueOf(fd.tdb_options));
            DOMUtils.appendField(root, "NAME", fd.filter_name);
            if (fd.filter_arguments != null)
            {
                String args = fd.filter_arguments;
                if (fd.arg_length >= 0 && fd.arg_length < args.length())
                    args = args.substring(0, fd.arg_length);
                DOMUtils.appendField(root, "ARGUMENTS", args.replace("\0", ""));
            }
            Element res = session.call(req);
            CallResult cr = Session.result(res);
            Element f = DOMUtils.getElementByName(res, "FILTER");
            if (f == null)
            {
                fd.errortext = cr.getMessage();
                return cr;
            }
            fd.errorcode = DOMUtils.getIntegerAttr(f, "ERRORCODE", 0);
            Element e = DOMUtils.getElementByName(f, "ERRORTEXT");
            fd.errortext = e == null ? "" : e.getTextContent();
            if ((e = DOMUtils.getElementByName(f, "ARGUMENTS")) != null)
                fd.filter_arguments = e.getTextContent();
            if ((e = DOMUtils.getElementByName(f, "BUFFER")) != null)
            {
                fd.buffer = Base64.getMimeDecoder().decode(e.getTextContent());
                fd.buffer_length = fd.buffer.length;
            }
            return cr;
        }
        catch (TdbException | IllegalArgumentException ex)
        {
            fd.errortext = String.valueOf(ex.getMessage());
            return new CallResult(0, fd.errortext, List.of());
        }
    }

    /** Session information of the given type; type 2: parameter 0 the date delimiter pair, 1 the date form (Integer). */
    public CallResult TdbSessionInfo(int type)
    {
        return invoke("SESSIONINFO", "TYPE", String.valueOf(type));
    }

    /** The value of a shell symbol as parameter 0. */
    public CallResult TdbShellSymbol(String name)
    {
        return invoke("SHELLSYMBOL", "NAME", name);
    }

    /** The server version as parameter 0, e.g. "8.0-0". */
    public CallResult TdbVersion()
    {
        return invoke("VERSION", null, null);
    }

    CallResult invoke(String op, String field, String value)
    {
        try
        {
            Document req = session.request(op);
            if (field != null)
                DOMUtils.appendField(req.getDocumentElement(), field, value == null ? "" : value);
            return Session.result(session.call(req));
        }
        catch (TdbException | IllegalArgumentException ex)
        {
            return new CallResult(0, String.valueOf(ex.getMessage()), List.of());
        }
    }
}
