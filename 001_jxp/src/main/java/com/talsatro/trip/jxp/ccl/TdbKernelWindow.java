package com.talsatro.trip.jxp.ccl;

import com.talsatro.trip.jxp.TdbException;
import com.talsatro.trip.jxp.TdbMessageProvider;
import com.talsatro.trip.jxp.internal.utils.DOMSink;
import com.talsatro.trip.jxp.internal.utils.DOMUtils;
import com.talsatro.trip.jxp.session.TdbInterfaceType;
import com.talsatro.trip.jxp.session.TdbSession;

import java.util.Collections;
import java.util.List;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * TdbKernelWindow holds the output of a kernel window on the server (SHOW,
 * EXPAND, SYSINFO and so forth) as a collection of text lines plus the hit
 * points found in them.  A window is filled from the server's WINDOW response,
 * either when a TdbCclCommand produces output for it or when one of the
 * scroll methods is called.
 */

public class TdbKernelWindow extends TdbMessageProvider
  implements DOMSink
{

  /***************************************
   ****  PRIVATE INSTANCE VARIABLES
   ***************************************/

  private TdbKernelWindowType m_type;
  private Vector<TdbHitPoint> m_hits = new Vector<TdbHitPoint>();
  private Vector<String> m_lines = new Vector<String>();  
  private boolean m_top, m_bottom, m_scrolling, m_focus, m_created;
  private int m_id;
  private boolean m_nolfused;
  private String m_linebreak;

  /***************************************
   ****  PUBLIC CONSTRUCTORS AND METHODS
   ***************************************/

  public TdbKernelWindow(TdbSession session, TdbKernelWindowType type,
      int rows, int cols) throws TdbException {
    // For type Undefined no request is sent, and m_created stays false. For any other type a
    // kernel window of rows by cols is created on the server, and the response sets the ID and
    // type through sinkNode.
    super(session, TdbInterfaceType.PHYSICAL);

    Document req;
    Element root;

    m_type = type;
    m_created = false;
    m_nolfused = false;
    m_linebreak = "\r\n";
    if (m_type != TdbKernelWindowType.Undefined) {
      req = DOMUtils.createRequest(session, "WINDOW_REQ");
      root = req.getDocumentElement();
      root.setAttribute("OP", "CREATE");
      root.setAttribute("TYPE", type.getName());
      DOMUtils.setIntegerAttr(root, "ROWSZ", rows);
      DOMUtils.setIntegerAttr(root, "COLSZ", cols);
      xmlTransaction(req, "WINDOW_RES", this, this);
      // This is set only after the CREATE transaction succeeds, so close() deletes only windows
      // this instance created.
      m_created = true;
    }
  }

  public TdbKernelWindow(TdbSession session, TdbKernelWindowType type)
    throws TdbException {
    // The default size is 20 rows of 80 columns.
    this(session, type, 20, 80);
  }

  public TdbKernelWindow(TdbSession session) throws TdbException {
    this(session, TdbKernelWindowType.Undefined);
  }

  public String getTypeName() { return m_type.getName(); }
  public TdbKernelWindowType getType() { return m_type; }
  public int getId() { return m_id; }

  public boolean isAtTop() { return m_top; }
  public boolean isAtBottom() { return m_bottom; }
  public boolean isScrollingWindow() { return m_scrolling; }
  public boolean isFocused() { return m_focus; }
  
  public String getLineBreak() { return m_linebreak; }
  public void setLineBreak(String newLineBreak) {
    // null is stored as "", which joins the lines with no separator.
    m_linebreak = (newLineBreak != null) ? newLineBreak : "";
  }

  public List<String> lines() {
    // The returned view is read-only and changes whenever the window is cleared or refilled.
    return Collections.unmodifiableList(m_lines);
  }

  public List<TdbHitPoint> hits() {
    return Collections.unmodifiableList(m_hits);
  }

  /** Returns true unless the server marked the lines (NOLF) as not to be
  * separated by line breaks. */
  public boolean isLinePlanned() { return !(m_nolfused); }

  /**
   * Top, bottom, ID and type are kept. Only the contents and the NOLF flag are reset.
   */
  public void clear() {
    m_lines.clear();
    m_hits.clear();
    m_nolfused = false;
  }


  /** Scrolls down and refreshes the contents of this TdbKernelWindow.  At the end of
  * this call the TdbKernelWindow object has been brought in line with the associated
  * kernel window.  On return, the final state of the TdbKernelWindow is reported in
  * isAtTop() and isAtBottom().
  */

  public void scrollDown() throws TdbException {
    Document req = DOMUtils.createRequest(getSession(), "WINDOW_REQ");
    Element root = req.getDocumentElement();

    root.setAttribute("OP", "SCROLL");
    root.setAttribute("TYPE", m_type.getName());
    DOMUtils.setIntegerAttr(root, "ID", m_id);
    // The window is cleared before the request, so new lines replace the old ones. If the request
    // fails, the window is left empty.
    clear();
    xmlTransaction(req, "WINDOW_RES", this, this);
  }

  /** Scrolls up and refreshes the contents of this TdbKernelWindow.  At the end of
  * this call the TdbKernelWindow object has been brought in line with the associated
  * kernel window.  On return, the final state of the TdbKernelWindow is reported in
  * isAtTop() and isAtBottom().
  */

  public void scrollUp() throws TdbException {
    Document req = DOMUtils.createRequest(getSession(), "WINDOW_REQ");
    Element root = req.getDocumentElement();

    root.setAttribute("OP", "SCROLL");
    root.setAttribute("TYPE", m_type.getName());
    // Unlike scrollDown, which sends no COMMAND, each of the other scroll methods names its scroll
    // command explicitly.
    root.setAttribute("COMMAND", "_SCB");
    DOMUtils.setIntegerAttr(root, "ID", m_id);
    clear();
    xmlTransaction(req, "WINDOW_RES", this, this);
  }
  
  /** Scrolls Next and refreshes the contents of this TdbKernelWindow.  */
  public void scrollNext() throws TdbException {
    Document req = DOMUtils.createRequest(getSession(), "WINDOW_REQ");
    Element root = req.getDocumentElement();

    root.setAttribute("OP", "SCROLL");
    root.setAttribute("TYPE", m_type.getName());
    root.setAttribute("COMMAND", "_SCN");
    DOMUtils.setIntegerAttr(root, "ID", m_id);
    clear();
    xmlTransaction(req, "WINDOW_RES", this, this);
  }
  
  /** Scrolls Previous and refreshes the contents of this TdbKernelWindow.  */  
  public void scrollPrevious() throws TdbException {
    Document req = DOMUtils.createRequest(getSession(), "WINDOW_REQ");
    Element root = req.getDocumentElement();

    root.setAttribute("OP", "SCROLL");
    root.setAttribute("TYPE", m_type.getName());
    root.setAttribute("COMMAND", "_SCP");
    DOMUtils.setIntegerAttr(root, "ID", m_id);
    clear();
    xmlTransaction(req, "WINDOW_RES", this, this);
  }
  

  /** Closes the TdbKernelWindow.  If this instance created its kernel window
  * on the server, that window is deleted.  On return, the window is cleared
  * of its prior contents.
  */

  public void close() throws TdbException {
    // Mapped or placeholder windows are never deleted on the server, only cleared locally.
    if (m_created) {
      Document req = DOMUtils.createRequest(getSession(), "WINDOW_REQ");
      Element root = req.getDocumentElement();
  
      root.setAttribute("OP", "DELETE");
      root.setAttribute("TYPE", m_type.getName());
      DOMUtils.setIntegerAttr(root, "ID", m_id);
      xmlTransaction(req, "WINDOW_RES", this);
    }
    clear();
  }

  /** Returns a highlighted version of the TdbKernelWindow collection of lines
  * as a String instance.  The hitTokenBegin and hitTokenEnd parameters
  * identify the text to write out on either side of each hit.
  * 
  * @param hitTokenBegin the text that you want written out before every hit location
  * @param hitTokenEnd the text that you want written out after every hit location
  * @param lineBreaks the text to put between lines; if null, the window's own
  *    line break is used unless the lines are marked as not to be separated
  */

  public String toFormattedString(String hitTokenBegin, String hitTokenEnd, String lineBreaks)
    throws TdbException
  {
    if (hitTokenBegin == null || hitTokenEnd == null)
      throw new TdbException(-6);
    StringBuilder sb = new StringBuilder();
    TdbHitPoint hitpt;
    int linesz, line, curhit, hitsz, offset;
    String s;

    curhit = 0;
    hitsz = m_hits.size();
    linesz = m_lines.size();
    // Hits are used in list order, so they must be sorted by line and then by start. A hit out of
    // order stops highlighting on every line after it.
    for (line = 0; line < linesz; line++) {
      s = m_lines.elementAt(line);
      // Separators go only between lines, unlike toString, which ends every line with one.
      if (line > 0) {
      	if (null == lineBreaks) {
          if (! m_nolfused) sb.append(m_linebreak);
      	} else sb.append(lineBreaks);
      }
      if (curhit >= hitsz ||
          (hitpt = m_hits.elementAt(curhit)).getLine() != line)
        sb.append(s);
      else {
        offset = 0;
        do {
          // A hit that starts before the end of the previous one is skipped. continue goes to the
          // loop condition, so curhit still advances.
          if (hitpt.getStart() < offset) continue;
          // With line "abcdef", a hit at start 2 with length 2, and tokens "[" and "]", the output
          // is "ab[cd]ef". A hit reaching past the end of the line throws
          // StringIndexOutOfBoundsException.
          sb.append(s.substring(offset, hitpt.getStart()));
          sb.append(hitTokenBegin);
          sb.append(s.substring(hitpt.getStart(),
            hitpt.getStart() + hitpt.getLength()));
          sb.append(hitTokenEnd);
          offset = hitpt.getStart() + hitpt.getLength();
        } while (++curhit < hitsz &&
          (hitpt = m_hits.elementAt(curhit)).getLine() == line);
        if (offset < s.length())
          sb.append(s.substring(offset, s.length()));
      }
    }
    return(sb.toString());
  }

  /** Returns the window's lines as a single String, each followed by the
  * line break unless the lines are marked as not to be separated.
  * Highlighting information is absent from the value returned by this method.
  */

  public String toString() {
    StringBuilder sb = new StringBuilder();

    for (int ii = 0; ii < m_lines.size(); ii++) {
      sb.append(m_lines.elementAt(ii));
      // Unless NOLF is set, the last line is also followed by a line break.
      if (! m_nolfused) sb.append(m_linebreak);
    }
    return(sb.toString());
  }

  public void sinkNode(Node node, Object arg) throws TdbException {
    Element elem = (Element)node;
    Node child;
    String name = node.getNodeName(), id, type, tops, bots, scrl, focs, ls, ss, zs, nolfstr;

    if (name.equals("L")) {
      child = node.getFirstChild();
      if (child != null && child.getNodeType() == Node.TEXT_NODE) {
        // Line text arrives base64-encoded and is decoded with the session's coder.
        String line = getSession().getBase64Coder().decodeText(child.getNodeValue());
        m_lines.add(line);
      } else
        m_lines.add("");
    }
    else if (name.equals("WINDOW")) {
      id = elem.getAttribute("ID");
      type = elem.getAttribute("TYPE");
      tops = elem.getAttribute("TOP");
      bots = elem.getAttribute("BOTTOM");
      scrl = elem.getAttribute("SCROLLING");
      focs = elem.getAttribute("FOCUS");
      nolfstr = elem.getAttribute("NOLF");
      // A missing ID or TYPE keeps the previous value. Missing flags read as false.
      if (id.length() > 0)
        m_id = Integer.valueOf(id).intValue();
      if (type.length() > 0)
        m_type = TdbKernelWindowType.getTypeof(type);
      m_top = tops.equals("T");
      m_bottom = bots.equals("T");
      m_scrolling = scrl.equals("T");
      m_focus = focs.equals("T");
      m_nolfused = (nolfstr != null && nolfstr.equals("T")) ? true : false;
      // The L and HIT children come back through this method.
      DOMUtils.sinkChildren(node, this, null);
    } else if (name.equals("HIT")) {
      ls = elem.getAttribute("LINE");
      ss = elem.getAttribute("START");
      zs = elem.getAttribute("LENGTH");
      // A hit is dropped if any of its three attributes is missing. A non-numeric value throws
      // NumberFormatException.
      if (ls.length() > 0 && ss.length() > 0 && zs.length() > 0) {
        m_hits.add(new TdbHitPoint(Integer.valueOf(ls).intValue(),
          Integer.valueOf(ss).intValue(), Integer.valueOf(zs).intValue()));
      }
    }
  }

}
