package com.talsatro.trip.jxp.ccl;

import com.talsatro.trip.jxp.TdbException;
import com.talsatro.trip.jxp.TdbMessageProvider;
import com.talsatro.trip.jxp.TdbTripFeature;
import com.talsatro.trip.jxp.internal.utils.DOMSink;
import com.talsatro.trip.jxp.internal.utils.DOMUtils;
import com.talsatro.trip.jxp.internal.utils.XMLEncoder;
import com.talsatro.trip.jxp.session.TdbInterfaceType;
import com.talsatro.trip.jxp.session.TdbSession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Executes CCL and XPath commands against the TRIP kernel and collects what
 * the server returns: history updates, term lists, thesaurus term trees,
 * kernel window output, "did you mean" suggestions and the current base and
 * thesaurus.  After each command, getCommandType() tells what kind of
 * result the kernel produced.
 */

public class TdbCclCommand extends TdbMessageProvider implements DOMSink {

  /***************************************
   ****  PRIVATE INSTANCE VARIABLES
   ***************************************/

  private Map<TdbKernelWindowType,TdbKernelWindow> m_windows
    = new HashMap<TdbKernelWindowType,TdbKernelWindow>();
  private ArrayList<TdbHistoryDetail> m_history;
  private TdbCclCommandType m_type;
  private TdbKernelWindow m_affected = null;
  private TdbTermList m_terms;
  private TdbTermTree m_tree;
  private XMLEncoder m_enc;
  private String m_base, m_parsed, m_dym, m_currentThesaurusName, m_currentThesaurusDef;
  private boolean m_onDemandTermLists;
  private int m_termListTimeout;
  private boolean m_historyDeltas;

  /***************************************
   ****  PUBLIC CONSTRUCTORS AND METHODS
   ***************************************/

  public TdbCclCommand(TdbSession session) throws TdbException {
    // The interface type is passed on to TdbMessageProvider and selects how requests from this
    // object go to the server.
    super(session, TdbInterfaceType.PHYSICAL);
    m_history    = new ArrayList<TdbHistoryDetail>();
    m_enc        = XMLEncoder.getEncoder(null);
    m_type       = TdbCclCommandType.Misc;
    m_base       = "";
    m_dym        = "";
    m_currentThesaurusName = "";
    m_currentThesaurusDef = "";
    m_onDemandTermLists = false;
    m_termListTimeout = 120;
    m_historyDeltas = false;
    m_terms      = new TdbTermList();
    m_tree       = new TdbTermTree();

    // These placeholder windows are of type Undefined, so no kernel window is created on the
    // server. sinkNode accepts any window ID for a window of that type. The first WINDOW response
    // for a type then sets its type and ID, and after that only responses with the same ID are
    // accepted.
    m_windows.put(TdbKernelWindowType.Show,       new TdbKernelWindow(session));
    m_windows.put(TdbKernelWindowType.Expand,     new TdbKernelWindow(session));
    m_windows.put(TdbKernelWindowType.SysInfo,    new TdbKernelWindow(session));
    m_windows.put(TdbKernelWindowType.PrintLocal, new TdbKernelWindow(session));
  }

  public TdbCclCommandType getCommandType() { return m_type; }
  public String getDidYouMean() { return m_dym; }
  public String getCurrentThesaurusName() { return m_currentThesaurusName; }
  public String getCurrentThesaurusDef() { return m_currentThesaurusDef; }
  public boolean getUseOnDemandTermLists() { return m_onDemandTermLists; }

  /**
   * Only enabling is checked against the server's features. Disabling is always allowed.
   */
  public void setUseOnDemandTermLists(boolean flag) throws TdbException {
    if (flag == true &&
        !getSession().supportsFeature(TdbTripFeature.OnDemandTermLists))
    {
      throw new TdbException(-999,
                               "On-demand term lists require " +
                               "TRIPsystem 7.0 or later - you are using TRIPsystem " +
                               getSession().getVersion());
    }
    m_onDemandTermLists = flag;
  }

  public void setTermListTimeout(int timeout) {
    // Negative values are stored as 0, so -5 becomes 0.
    m_termListTimeout = (timeout > 0 ? timeout : 0);
  }
  
  public int getTermListTimeout() {
  	return m_termListTimeout;
  }

  public List<TdbHistoryDetail> historyUpdates() { return(m_history); }
  public TdbKernelWindow getAffectedWindow() { return m_affected; }

  public String getCurrentBase() { return(m_base); }
  public String getParsedCcl() { return(m_parsed); }
  public TdbTermList getTermList() { return(m_terms); }

  /**
   * The list passed in is emptied, so any terms it held are lost. A null argument replaces the
   * field and then throws NullPointerException from clear().
   */
  public void setTermList(TdbTermList newList) {
    m_terms = newList;
    m_terms.clear();
  }

  public TdbTermTree getTermTree() { return(m_tree); }

  /**
   * The tree passed in is emptied. As with setTermList, a null argument replaces the field and
   * then throws.
   */
  public void setTermTree(TdbTermTree newTree) {
    m_tree = newTree;
    m_tree.clear();
  }

  /** Turns history delta mode on or off.
  * <p>In history delta mode, the TRIP server is asked to return
  * only changes to the history list when you execute a CCL command, as opposed
  * to returning the entire history list every time.
  * 
  * <p>History delta mode is off by default.
  * 
  * @param delta specifies whether or not to use delta mode (true) or not (false)
  */
  
  public void setHistoryDelta(boolean delta) {
    m_historyDeltas = delta;
  }

  /** Returns a flag specifying whether or not the history delta mode is
  * currently in use.  See setHistoryDelta() for a discussion of history
  * delta mode usage.
  */
  
  public boolean getHistoryDelta() { return m_historyDeltas; }

  /** Sends a CHECKPOINT request, marking a point to which the session
  * may later be rolled back. */

  public void checkPoint() throws TdbException {
    Document req = DOMUtils.createRequest(getSession(), "QUERY_REQ");
    req.getDocumentElement().setAttribute("OP", "CHECKPOINT");
    xmlTransaction(req, "QUERY_RES", this);
  }

  /** Sends a ROLLBACK request, which reverses changes to the session
  * back to the last checkpoint. */

  public void rollbackToCheckPoint() throws TdbException {
    Document req = DOMUtils.createRequest(getSession(), "QUERY_REQ");
    req.getDocumentElement().setAttribute("OP", "ROLLBACK");
    xmlTransaction(req, "QUERY_RES", this);
  }

  /**********************************************************************
   * Maps an existing TdbKernelWindow instance to its kernel window on the
   * server, so that output for that window type is delivered to this
   * instance by subsequent commands.
   * 
   * @param window the TdbKernelWindow instance that already refers to a server kernel
   *    window
   */

  public void mapKernelWindow(TdbKernelWindow window) throws TdbException {
    Document req = DOMUtils.createRequest(getSession(), "WINDOW_REQ");
    Element root = req.getDocumentElement();

    root.setAttribute("OP", "MAP");
    root.setAttribute("TYPE", window.getTypeName());
    DOMUtils.setIntegerAttr(root, "ID", window.getId());
    xmlTransaction(req, "WINDOW_RES", this);

    // The mapping is stored only after the MAP request succeeds, so a failed request leaves the
    // earlier window for this type in place. Later WINDOW output of this type goes to the instance
    // passed in.
    m_windows.put(window.getType(), window);
  }

  public void execDirect(String command) throws TdbException {
    Document req = DOMUtils.createRequest(getSession(), "QUERY_REQ");
    Element root = req.getDocumentElement();
    root.setAttribute("OP", "QUERY");

    Element child = req.createElement("QUERY");
    child.setAttribute("DIALECT", "CCL");
    // Without this attribute the server returns the whole history list with each command.
    if (m_historyDeltas)  child.setAttribute("HISTORY_DELTA", "T");
    if (m_onDemandTermLists)  child.setAttribute("PAGED_DISPLAY", "T");
    child.appendChild(req.createTextNode(command));
    root.appendChild(child);

    // These are reset before the request so that they describe only this command. If the
    // transaction throws, they stay reset.
    m_dym = "";
    m_history.clear();
    m_type = TdbCclCommandType.Misc;
    xmlTransaction(req, "QUERY_RES", this, this);
  }

  public void execXPath(String xpathStatement) throws TdbException {
    Document req = DOMUtils.createRequest(getSession(), "QUERY_REQ");
    Element root = req.getDocumentElement();
    root.setAttribute("OP", "QUERY");

    Element child = req.createElement("QUERY");
    // XPath queries never carry HISTORY_DELTA or PAGED_DISPLAY, whatever the settings.
    child.setAttribute("DIALECT", "XPATH");
    child.appendChild(req.createTextNode(xpathStatement));
    root.appendChild(child);

    m_dym = "";
    m_history.clear();
    m_type = TdbCclCommandType.Misc;
    xmlTransaction(req, "QUERY_RES", this, this);
  }

  public void sinkNode(Node node, Object arg) throws TdbException {
    Node nc = null;
    String type, name = node.getNodeName();
    int id;

    if (name.equals("COMMAND")) {
      nc = node.getFirstChild();
      if (nc != null) {
        m_parsed = nc.getNodeValue();
        // The command is copied to the term list only if TERMS came before COMMAND in the same
        // response. Otherwise the type is still Misc here.
        if (m_type == TdbCclCommandType.TermList && m_terms != null)
          m_terms.setCommand(m_parsed);
      }
    }
    else if (name.equals("HISTORY")) {
      type = ((Element)node).getAttribute("TYPE");
      // Any TYPE other than UPDATE, including a missing one, means the whole history list is
      // replaced.
      if (type.length() != 0 && type.equals("UPDATE"))
        m_type = TdbCclCommandType.HistoryUpdate;
      else
        m_type = TdbCclCommandType.HistoryReplace;
      // DETAIL children come back through this method and are appended to m_history.
      DOMUtils.sinkChildren(node, this, null);
    }
    else if (name.equals("BASE"))
      m_base = ((Element)node).getAttribute("NAME");
    else if (name.equals("DETAIL")) {
      TdbHistoryDetail detail = new TdbHistoryDetail();

      detail.deserialize(node);
      m_history.add(detail);
    }
    else if (name.equals("TERMS")) {
      m_type = TdbCclCommandType.TermList;
      if (m_terms != null) {
      	int	totalTerms = DOMUtils.getIntegerAttr(node, "NR", 0);
      	boolean	onDemand = DOMUtils.getBooleanAttr(node, "PAGED_DISPLAY", false);
      	// The list is reset with the server's total (NR, 0 if absent) and its paging flag before
      	// the TERM children are fed to it.
      	m_terms.initNewList(getSession(), -1, totalTerms, onDemand,
      		100, m_termListTimeout);
        DOMUtils.sinkChildren(node, m_terms, null);
      }
    }
    else if (name.equals("THES_TERMS")) {
      m_type = TdbCclCommandType.TermTree;
      if (m_tree != null) {
        m_tree.clear();
        DOMUtils.sinkChildren(node, m_tree, null);
        // fixup runs only after every child has been added.
        m_tree.fixup();
      }
    }
    else if (name.equals("WINDOW")) {
      m_type = TdbCclCommandType.Output;
      // A missing or non-numeric ID throws NumberFormatException.
      id = Integer.parseInt(((Element)node).getAttribute("ID"));
      Element elem = (Element)node;
      TdbKernelWindowType windowtype = TdbKernelWindowType.getTypeof(elem.getAttribute("TYPE"));
      TdbKernelWindow window = m_windows.get(windowtype);
      // Output for a type with no registered window, or for a defined window with a different ID,
      // is rejected.
      if (window == null ||
          (window.getType() != TdbKernelWindowType.Undefined && window.getId() != id))
        throw new TdbException(-6);
      m_affected = window;
      // The window is cleared first, so it holds only this response's lines and hits.
      m_affected.clear();
      m_affected.sinkNode(node, arg);
    }
    else if (name.equals("DYM")) {
      nc = node.getFirstChild();
      if (nc != null)
        m_dym = nc.getNodeValue();
    }
    else if (name.equals("THESAURUS")) {
      m_currentThesaurusName = ((Element)node).getAttribute("NAME");
      if (m_currentThesaurusName == null)
        m_currentThesaurusName = "";
      nc = node.getFirstChild();
      if (nc != null)
        m_currentThesaurusDef = nc.getNodeValue();
      else m_currentThesaurusDef = m_currentThesaurusName;
    }
    else if (name.equals("ABORT"))
      m_type = TdbCclCommandType.Abort;
  }

}
