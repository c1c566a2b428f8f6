package com.talsatro.trip.jxp.session;

import com.talsatro.trip.jxp.TdbCharacterSet;
import com.talsatro.trip.jxp.TdbControlObject;
import com.talsatro.trip.jxp.TdbException;
import com.talsatro.trip.jxp.TdbLanguage;
import com.talsatro.trip.jxp.TdbMessageProvider;
import com.talsatro.trip.jxp.TdbProduct;
import com.talsatro.trip.jxp.TdbTripFeature;
import com.talsatro.trip.jxp.control.TdbControlObjectList;
import com.talsatro.trip.jxp.internal.tripnet.TRIPnet;
import com.talsatro.trip.jxp.internal.utils.Base64;
import com.talsatro.trip.jxp.internal.utils.DOMSink;
import com.talsatro.trip.jxp.internal.utils.DOMUtils;
import com.talsatro.trip.jxp.internal.utils.NameTypeMap;
import com.talsatro.trip.jxp.internal.utils.StringCodec;
import com.talsatro.trip.jxp.logging.TdbActivityLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

/**
 * Represents a client session connected to a TRIP server.
 */
public class TdbSession extends TdbMessageProvider implements DOMSink
{

	/**
	 * @param iface
	 *            The host connection to use (e.g. TRIPnet).
	 * @throws TdbException
	 */
	protected TdbSession(TdbHostInterface iface) throws TdbException
	{
		// Starts with no parent and interface type ANY. useMySession below narrows it to the
		// host's type.
		super(null, TdbInterfaceType.ANY);
		m_hif = iface;
		// initialize accessible members:
		m_ftypes = new NameTypeMap();
		// These maps must exist before any transaction, because sinkNode adds to them while
		// parsing responses.
		m_stypes = new NameTypeMap();
		m_dforms = new NameTypeMap();
		m_prods = new ArrayList<TdbProduct>();
		//
		if (m_hif.getInterfaceType() == TdbInterfaceType.NET) {
			// create an instance of the notification link sink:
			m_uploadSink = new TdbGetDataNotificationSink(this);
			//
			if (m_hif != null && m_hif instanceof TRIPnet) {
				((TRIPnet) m_hif).setNotificationSink(m_uploadSink);
			}
		}
		// Runs after the upload sink is attached, passing the host's interface type.
		useMySession(iface != null ? iface.getInterfaceType() :
		TdbInterfaceType.ANY);
		// initialize internal members:
		m_lastUsed = new java.util.Date().getTime();
		//
		m_versionNumbers = iface.getKernelVersion();
		//
		if (	m_versionNumbers[0] > 8 ||
				(m_versionNumbers[0] == 8 && m_versionNumbers[1] > 0) ||
				(m_versionNumbers[0] == 8 && m_versionNumbers[1] == 0 && m_versionNumbers[2] >= 6)) {
			//
			m_codec = StringCodec.getEncoder("806");
			// Kernel versions from 8.0-6 upwards (for example 8.0-6 or 8.1-0) use the "806" codec,
			// and everything older uses "805". The codec object and m_codecVersion must stay
			// paired, since ENCRYPT_VER in login and authenticate tells the server which codec
			// encrypted the password.
			m_codecVersion = "806";
		}
		else {
			// Covers every kernel below 8.0-6, for example 8.0-5 or 7.2-99. The numbers here come
			// from the host interface at construction, not from the server's VERSION string.
			m_codec = StringCodec.getEncoder("805");
			m_codecVersion = "805";
		}
		//
		m_ctlcache = new TdbControlCacheManager(this);
		//
		retrieveServerCapabilities();
	}

	/**
	 * The activity log all messages will be written to. (Default: null)
	 */
	private TdbActivityLogger m_log = null;
	
	/**
	 * Returns the activity log all messages will be written to.
	 * @return the activity log all messages will be written to.
	 */
	public TdbActivityLogger getActivityLog() {
		return m_log;
	}
	
	/**
	 * Sets the activity log all messages will be written to.
	 * @param logger the activity log all messages will be written to.
	 */
	public void setActivityLog(TdbActivityLogger logger) {
		m_log = logger;
	}

	/**
	 * The host interface to use.
	 */
	private TdbHostInterface m_hif = null;

	/**
	 * The selected character set encoding. (Default: ISOLatin1)
	 */
	private TdbCharacterSet m_charset = TdbCharacterSet.ISOLatin1;
	
	/**
	 * The session's minimal-weight String encryption codec
	 */
	private StringCodec m_codec;

	/**
	 * An associative array (name,type) of all the field types known to the server we're connected to. (Once you have an
	 * instance the user may query it from his code via the class' accessible members).
	 */
	private NameTypeMap m_ftypes;

	/**
	 * An associative array (name,type) of all the subsystems known to the server we're connected to. (Once you have
	 * an instance the user may query it from his code via the class' accessible members).
	 */
	private NameTypeMap m_stypes;

	/**
	 * An associative array (name,type) of all the date formats known to the server we're connected to. (Once you have
	 * an instance the user may query it from his code via the class' accessible members).
	 */
	private NameTypeMap m_dforms;

	/**
	 * A list of the products the server is licensed for (empty if not connected) (Once you have an instance the user
	 * can find out if some product is included by using the isLicensedFor(prod) member function.).
	 */
	private ArrayList<TdbProduct> m_prods;

	/**
	 * The logged-in user's name. (Once you have an instance the user may query it from his code via the class'
	 * accessible members).
	 */
	private String m_user = "";

	/**
	 * Session id. (Once you have an instance the user may query it from his code via the class' accessible members).
	 */
	private String m_id = null;

	/**
	 * Process id of the JXP backend. (Once you have an instance the user may query it from his code via the class'
	 * accessible members).
	 */
	private String m_pid;

	/**
	 * Default queues name. (Once you have an instance the user may query it from his code via the class' accessible
	 * members).
	 */
	private String m_quename = "";

	/**
	 * Server version. (Once you have an instance the user may query it from his code via the class' accessible members).
	 */
	private String m_version = "";

	/**
	 * Server revision number. (Once you have an instance the user may query it from his code via the class' accessible
	 * members).
	 */
	private String m_revisionNumber;

	/**
	 * Server build number. (Once you have an instance the user may query it from his code via the class' accessible
	 * members).
	 */
	private String m_buildNumber;

	/**
	 * Server character set used at default for opening new databases. (Once you have an instance the user may query it
	 * from his code via the class' accessible members).
	 */
	private String m_chars = "";

	/**
	 * Specifies whether the currently connected server supports login tickets for use with single-sign-on.
	 */
	private boolean m_ticketsEnabled = false;

	/**
	 * Specifies whether the currently connected server supports REST-API access tokens for single-sign-on.
	 */
	private boolean m_tokensEnabled = false;
	
	/**
	 * Specified whether this server expects API-keys to be specified when token-related API functions are used.
	 */
	private TdbApiKeyMode m_apikeyMode = TdbApiKeyMode.No;

	/**
	 * The user may administer other users. (Once you have an instance the user may query it from his code via the
	 * class' accessible members).
	 */
	private boolean m_um = false;

	/**
	 * The user may manage other users files. (Once you have an instance the user may query it from his code via the
	 * class' accessible members).
	 */
	private boolean m_fm = false;

	/**
	 * The user may administer other users and have other maintenance access. (Once you have an instance the user may
	 * query it from his code via the class' accessible members).
	 */
	private boolean m_sm = false;

	/**
	 * Specifies whether an API call is currently executing in this session. (Once you have an instance the user may
	 * query it from his code via the class' accessible members).
	 */
	private boolean m_working = false;

	/**
	 * Specifies whether a user is logged in to this session. (Once you have an instance the user may query it from his
	 * code via the class' accessible members).
	 */
	private boolean m_loggedin = false;

	/**
	 * The base64 coding version in used.
	 */
	private int m_base64Version = 2;
	
	/**
	 * The encryption version to use
	 */
	private String m_codecVersion = "806";

	/**
	 * The numeric ID of the currently active date form.
	 */
	private int m_currentDateForm = 1;

	/**
	 * Contents of the DFORM_SEP response parameter (separators to use)
	 */
	private String m_currentDateFormSeps = "--";

	/**
	 * A list of the months names the server we're connected to uses (Format of these can be almost anything).
	 */
	private String[] m_monthNames = {
			"JAN", "FEB", "MAR", "APR", "MAY", "JUN",
			"JUL", "AUG", "SEP", "OCT", "NOV", "DEC"
	};

	/**
	 * Information about how to parse/format user-entered dates.
	 */
	private TdbDateformInfo m_dateFormInfo = new TdbDateformInfo();

	/**
	 * An array of version numbers like (7,0,2,40). Used to check whether this connection supports certain features or
	 * not.
	 */
	private int[] m_versionNumbers = null;

	/**
	 * Set when API logging has been enabled on the server via enableLogging().
	 */
	private boolean m_apiLogEnabled = false;

	/**
	 * Set when XPI logging has been enabled on the server via enableLogging().
	 */
	private boolean m_xpiLogEnabled = false;

	/**
	 * Set to true after setLogCheckpoint() has been called successfully (which is only supported for server versions
	 * >= 8.2-4).
	 */
	private boolean m_logCheckpoint = false;

	/**
	 * The most recent server API log that can be used to interpret potential protocol errors.
	 */
	private String m_lastApiLog = "";

	/**
	 * The most recent server XPI log that can be used to diagnose panics.
	 */
	private String m_lastXpiLog = "";

	/**
	 * The list of currently defined views, populated via getDefinedViews().
	 */
	private Map<String, List<String>> m_definedViews = null;

	/**
	 * Our current consumer of data notification.
	 */
	private TdbGetDataNotificationSink m_uploadSink;

	/**
	 * Optional sink to retrieve the results from JXP/GID jobs.
	 */
	private TdbJobResultSink m_jobResultSink = null;

	/**
	 * Completed job ID's collected during parsing xmlTransaction() responses while a task or job result sink is set.
	 * The poll jobs API function sets this to a non-NULL array and removes it again after it returns.
	 */
	private List<Integer> m_completedJobIds = null;

	/**
	 * Optional sink to retrieve the results from JXP/GID jobs or the number of completed tasks.
	 */
	private TdbBackgroundTaskSink m_taskSink = null;

	/**
	 * Optional sink to retrieve notifications.
	 */
	private TdbNotificationSink m_userNotificationSink = null;

	public String getServerName()
	{
		return "";
	}

	/**
	 * The time the session was last used. Used by the session pool to determine session to be used.
	 */
	private long m_lastUsed = 0;

	/**
	 * The lock to prevent multiple threads concurrently using the same TdbSession, which is not permitted by the JXP
	 * API.
	 */
	protected final java.util.concurrent.locks.ReentrantLock m_lock = new java.util.concurrent.locks.ReentrantLock(true);

	/**
	 * The lock for sessions whose current thread may be switched behind the scenes.
	 */
	private final java.util.concurrent.locks.Lock m_cancelableTransactionLock = new java.util.concurrent.locks.ReentrantLock(true);

	/**
	 * The conditional lock for sessions whose current thread is in a cancelable transaction.
	 */
	private final java.util.concurrent.locks.Condition m_cancelableTransactionWaitCondition = m_cancelableTransactionLock.newCondition();

	/**
	 * Flag for sessions on which the current thread might be switched behind the scenes.
	 */
	private boolean m_cancelableTransactionIsRunning = false;

	/**
	 * Get epoch time that the session was last used.
	 *
	 * @return epoch time that the session was last used.
	 */
	public long getLastUsed()
	{
		return m_lastUsed;
	}

	/**
	 * Set the epoch time that the session was last used to current time.
	 */
	protected void setLastUsed()
	{
		m_lastUsed = new java.util.Date().getTime();
	}

	/**
	 * Get the host interface. This is protected as API users should call TdbSession directly.
	 *
	 * @return The host interface.
	 */
	protected TdbHostInterface getHostInterface()
	{
		return m_hif;
	}

	/**
	 * Returns the type of this session.
	 *
	 * @return the type of this session.
	 */
	public TdbInterfaceType getSessionType()
	{
		return m_hif.getInterfaceType();
	}

	/**
	 * Returns true if the thread is currently working with the session.
	 *
	 * @return True if currently working with the session otherwise false.
	 */
	public boolean isWorking()
	{
		return m_working;
	}

	/**
	 * Check if the session is still connected to the server.
	 *
	 * @return True if the sesion is still connected to the server otherwise false.
	 */
	public boolean isConnected()
	{
		if (m_hif == null)
		{
			return false;
		}

		return m_hif.isConnected();
	}

	/**
	 * Collects a token pair from a TOKEN element. A missing part or EXPIRES_IN leaves "" or 0, so
	 * callers may receive empty tokens without an exception.
	 */
	private class token_sink implements DOMSink
	{
		public void sinkNode(org.w3c.dom.Node node, Object arg) throws TdbException
		{
			if (node.getNodeName().equals("TOKEN"))
			{
				DOMUtils.sinkChildren(node, this, null);
			}
			else if (node.getNodeName().equals("TOKEN_ACCESS"))
			{
				accessExpiresIn = DOMUtils.getLongAttr(node, "EXPIRES_IN", 0);
				org.w3c.dom.Node child = node.getFirstChild();
				if (child != null && (child.getNodeType() == org.w3c.dom.Node.TEXT_NODE || child.getNodeType() == org.w3c.dom.Node.CDATA_SECTION_NODE))
					accessToken = child.getNodeValue();
			}
			else if (node.getNodeName().equals("TOKEN_REFRESH"))
			{
				refreshExpiresIn = DOMUtils.getLongAttr(node, "EXPIRES_IN", 0);
				org.w3c.dom.Node child = node.getFirstChild();
				if (child != null && (child.getNodeType() == org.w3c.dom.Node.TEXT_NODE || child.getNodeType() == org.w3c.dom.Node.CDATA_SECTION_NODE))
					refreshToken = child.getNodeValue();
			}
		}

		long accessExpiresIn = 0;
		String accessToken = "";
		long refreshExpiresIn = 0;
		String refreshToken = "";
	}

	private class token_list_sink implements DOMSink
	{

		public void sinkNode(org.w3c.dom.Node node, Object arg) throws TdbException
		{
			if (node.getNodeName().equals("TOKENS"))
			{
				DOMUtils.sinkChildren(node, this, null);
				// The count is read after the children are processed, and a missing COUNT gives 0.
				count = DOMUtils.getIntegerAttr(node, "COUNT", 0);
			}
		}

		int count = 0; // the number of tokens removed by a revocation
	}

	/**
	 * Allows access to the version of the server we are connected to.
	 *
	 * @return major.minor-revision:build
	 */
	public String getVersion()
	{
		return m_version;
	}

	/**
	 * Allows access to the revision number of the server we are connected to.
	 *
	 * @return revision numer.
	 */
	public String getRevisionNumber()
	{
		return m_revisionNumber;
	}

	/**
	 * Allows access to the build number of the server we are connected to.
	 *
	 * @return build number.
	 */
	public String getBuildNumber()
	{
		return m_buildNumber;
	}

	/**
	 * Allows access to the backend process id of the server we are connected to.
	 *
	 * @return backend process id
	 */
	public String getPid()
	{
		return m_pid;
	}

	/**
	 * Allows access to the character set used at default for opening new databases.
	 *
	 * @return the server's character set code, e.g. LA1 or UTF.
	 */
	public String getCharacterSetName()
	{
		return m_chars;
	}

	/**
	 * Allows access to the character set encoding used at default for opening new databases.
	 *
	 * @return CharacterSet enumeration value
	 */
	public TdbCharacterSet getCharacterSet()
	{
		return m_charset;
	}

	/**
	 * Allows access to the list of licensed products.
	 *
	 * @return the names of the licensed products
	 */
	public List<String> licensedProducts()
	{
		// Returns a read-only snapshot, skipping null entries. Later license changes do not affect
		// it.
		List<String> arr = new ArrayList<String>();
		if (m_prods != null)
		{ // to avoid NULL-pointer exception
			for (TdbProduct prod : m_prods)
			{
				if (prod != null)
				{
					arr.add(prod.getProductName());
				}
			}
		}
		return Collections.unmodifiableList(arr);
	}

	/**
	 * Used to query if TRIP is licensed for a specific product.
	 *
	 * @param prod
	 *            the product to check for
	 *
	 * @return true if licensed otherwise false.
	 */
	public boolean isLicensedFor(TdbProduct prod)
	{
		for (TdbProduct pr : this.m_prods)
		{
			// Products are compared by reference, so prod must be the very instance stored from
			// TdbProduct.getProduct.
			if (pr == prod)
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Finds out which base64 variant is being used.
	 *
	 * @return 1 or 2 (default).
	 */
	public int getBase64Version()
	{
		return m_base64Version;
	}

	/**
	 * Gets the Base64 coder for the proper session state.
	 */
	public Base64 getBase64Coder()
	{
		// Follows m_base64Version, which login may switch to variant 1. Passwords and log texts
		// are then coded with that variant.
		return Base64.getInstance(m_base64Version);
	}

	/**
	 * Starts or stops server notifications of the given type.
	 *
	 * @param type
	 *            The notification type.
	 * @param enable
	 *            true to start, false to stop the notifications.
	 * @throws TdbException
	 *             when the request fails.
	 */
	public void enableNotification(TdbNotificationType type, boolean enable) throws TdbException
	{
		Document req = DOMUtils.createRequest(this, "COMFORTER_REQ");
		// ALL sets all three flags, COMFORTER sets SEARCH and SORT, and GRAPH_ANALYSIS sets only
		// GRAPH. The flags are also sent with STOP.
		boolean useComforter = type == TdbNotificationType.COMFORTER || type == TdbNotificationType.ALL;
		boolean useGraph = type == TdbNotificationType.ALL || type == TdbNotificationType.GRAPH_ANALYSIS;

		DOMUtils.setBooleanAttr(req.getDocumentElement(), "SEARCH", useComforter);
		DOMUtils.setBooleanAttr(req.getDocumentElement(), "SORT", useComforter);
		DOMUtils.setBooleanAttr(req.getDocumentElement(), "GRAPH", useGraph);

		if (enable)
		{
			req.getDocumentElement().setAttribute("OP", "START");
		}
		else
		{
			req.getDocumentElement().setAttribute("OP", "STOP");
		}

		xmlTransaction(req, "COMFORTER_RES", this, null, null, false);
	}

	/**
	 * Starts comforter notifications with the given interval. Does nothing for types without comforter support.
	 *
	 * @param type
	 *            The notification type.
	 * @param notificationInterval
	 *            The notification interval; only sent when greater than zero.
	 * @throws TdbException
	 *             when the request fails.
	 */
	public void enableNotification(TdbNotificationType type, int notificationInterval) throws TdbException
	{
		// A null type, or one without comforter support, sends nothing. This overload only starts
		// notifications and never sends SEARCH, SORT or GRAPH flags.
		if (type != null && type.supports(TdbNotificationType.COMFORTER))
		{
			Document req = DOMUtils.createRequest(this, "COMFORTER_REQ");
			req.getDocumentElement().setAttribute("OP", "START");

			// An interval of zero or less is left out of the request.
			if (notificationInterval > 0)
			{
				req.getDocumentElement().setAttribute("INTERVAL", Integer.toString(notificationInterval));
			}

			xmlTransaction(req, "COMFORTER_RES", this, null, null, false);
		}
	}

	/**
	 * Writes the given text to the activity log, if one is set.
	 *
	 * @param value
	 *            The text to log.
	 * @throws TdbException
	 *             when logging fails.
	 */
	public void writeActivityLog(String value) throws TdbException
	{
		if (m_log != null)
		{
			m_log.log(value, null);
		}
	}

	private class ticket_sink implements DOMSink
	{
		public void sinkNode(org.w3c.dom.Node node, Object arg) throws TdbException
		{
			if (node.getNodeName().equals("TICKET"))
			{
				ticket = node.getFirstChild().getNodeValue();
			}
		}

		public String ticket = "";
	}

	/**
	 * Asks the server we are connected to for a session ticket that can be used in web applications to login without
	 * header fields such as the password.
	 * 
	 * @throws TdbException in case of errors, or when no ticket could be obtained
	 * @return the new login ticket as a string
	 */
	public String requestLoginTicket() throws TdbException
	{
		Document req = DOMUtils.createRequest(this, "SESSION_REQ");
		Element root = req.getDocumentElement();
		
		root.setAttribute("OP", "GET_TICKET");

		ticket_sink tsink = new ticket_sink();
		xmlTransaction(req, "SESSION_RES", this, tsink, null, false);

		// Unlike the token requests, an empty or missing ticket is turned into an exception here.
		if (null == tsink.ticket || 0 == tsink.ticket.length()) {
			throw new TdbException(-999, "Ticket could not be obtained");
		}

		return tsink.ticket;
	}

	/**
	 * Requests to get rid of the given ticket.
	 * 
	 * @param ticket The encoded ticket to discard or an empty string to discard all tickets of the current user
	 * 
	 * @throws TdbException in case of errors
	 */
	public void revokeLoginTicket(String ticket) throws TdbException
	{
		Document req = DOMUtils.createRequest(this, "SESSION_REQ");
		Element root = req.getDocumentElement();

		root.setAttribute("OP", "DELETE_TICKET");

		// With a null or empty ticket, no text node is added. That is how all of the user's
		// tickets are discarded.
		if (null != ticket && ticket.length() > 0)
		{
			root.appendChild(req.createTextNode(ticket));
		}

		xmlTransaction(req, "SESSION_RES", this, null, null, false);
	}

	/**
	 * Asks the server we are connected to for an authorization token pair that can be used in REST-API calls.
	 * 
	 * @param apikey The api key expected by the server, if any
	 * @param tag A tag for the token, for example a REST API resource path.
	 * 
	 * @throws TdbException in case of errors
	 *
	 * @return TokenPair The access and refresh token.
	 */
	public TdbTokenPair requestAccessToken(String apikey, String tag) throws TdbException
	{
		Document req = DOMUtils.createRequest(this, "SESSION_REQ");
		Element root = req.getDocumentElement();

		root.setAttribute("OP", "CREATE_TOKEN");

		if (null != apikey && apikey.length() > 0) {
			root.setAttribute("APIKEY", apikey);
		}
		if (null != tag && tag.length() > 0) {
			root.setAttribute("TAG", tag);
		}

		token_sink sink = new token_sink();
		xmlTransaction(req, "SESSION_RES", this, sink, null, false);

		return new TdbTokenPair(sink.accessToken, sink.accessExpiresIn, sink.refreshToken, sink.refreshExpiresIn);
	}

	/**
	 * Asks the server we are connected to for a new authorization token pair that can be used in REST-API calls.
	 * 
	 * @param apikey The api key expected by the server, if any
	 * @param refreshToken The refresh token pair header value to extend usage
	 * 
	 * @throws TdbException in case of errors
	 *
	 * @return TokenPair The new access and refresh token.
	 */
	public TdbTokenPair refreshAccessToken(String apikey, String refreshToken) throws TdbException
	{
		Document req = DOMUtils.createRequest(this, "SESSION_REQ");
		Element root = req.getDocumentElement();

		root.setAttribute("OP", "REFRESH_TOKEN");

		if (null != apikey && apikey.length() > 0) {
			root.setAttribute("APIKEY", apikey);
		}
		
		root.setAttribute("TOKEN", refreshToken);;

		token_sink sink = new token_sink();
		xmlTransaction(req, "SESSION_RES", this, sink, null, false);

		return new TdbTokenPair(sink.accessToken, sink.accessExpiresIn, sink.refreshToken, sink.refreshExpiresIn);
	}

	/**
	 * Revokes the given access token.
	 * 
	 * @param apikey The api key expected by the server, if any
	 * @param token The access token pair header value to remove
	 * 
	 * @throws TdbException in case of errors
	 * 
	 * @return number of removed tokens
	 */
	public int revokeToken(String apikey, String token) throws TdbException
	{
		Document req = DOMUtils.createRequest(this, "SESSION_REQ");
		Element root = req.getDocumentElement();

		root.setAttribute("OP", "REVOKE_TOKENS");
		root.setAttribute("TOKEN", token);;

		if (null != apikey && apikey.length() > 0) {
			root.setAttribute("APIKEY", apikey);
		}
		
		token_list_sink sink = new token_list_sink();
		xmlTransaction(req, "SESSION_RES", this, sink, null, false);

		return sink.count;
	}

	/**
	 * Revokes all tokens identified by the given tag.
	 * 
	 * @param apikey The api key expected by the server, if any
	 * @param username The optional REST API user, defaults to the user logged in to this session
	 * @param tag The access token tag to identify tokens for removal
	 * 
	 * @throws TdbException in case of errors
	 * 
	 * @return number of removed tokens (with the same user and tag)
	 */
	public int revokeTokens(String apikey, String username, String tag) throws TdbException {
		Document req = DOMUtils.createRequest(this, "SESSION_REQ");
		Element root = req.getDocumentElement();

		root.setAttribute("OP", "REVOKE_TOKENS");
		root.setAttribute("TAG", tag);;

		if (null != username && username.length() > 0) {
			root.setAttribute("USER", username);
		}
		else if (null != m_user && m_user.length() > 0) {
			// Without an explicit user name, the logged-in user is sent. If neither is set, USER
			// is left out.
			root.setAttribute("USER", m_user);
		}

		if (null != apikey && apikey.length() > 0) {
			root.setAttribute("APIKEY", apikey);
		}
		
		token_list_sink sink = new token_list_sink();
		xmlTransaction(req, "SESSION_RES", this, sink, null, false);

		return sink.count;
	}

	/**
	 * Queries whether the connected server supports the given feature.
	 * 
	 * @param feature The feature you want to check for.
	 * 
	 * @return returns true if the feature is available, and false if not
	 */
	public boolean supportsFeature(TdbTripFeature feature)
	{
		if (null == this.m_versionNumbers)
		{
			// The version numbers are parsed lazily from m_version only when they are null. That
			// happens after a VERSION node clears them, since the constructor fills them from the
			// kernel. Digits accumulate into the current slot, and '.', '-' and ':' advance to the
			// next slot. Any other character ends parsing. For example, "8.3-1:20" gives {8, 3, 1,
			// 20}, and an empty string gives {0, 0, 0, 0}, for which every feature check below is
			// false.
			int idx = 0;
			this.m_versionNumbers = new int[4];
			for (char c : this.m_version.toCharArray())
			{
				if (Character.isDigit(c))
				{
					m_versionNumbers[idx] *= 10;
					m_versionNumbers[idx] += Character.getNumericValue(c);
				}
				else if (idx < 3 && (idx == 0 && c == '.') || (idx == 1 && c == '-') || (idx == 2 && c == ':'))
				{
					++idx;
				}
				else
				{
					// end of version number reached
					break;
				}
			}
		}
		int[] v = this.m_versionNumbers;
		// Each branch returns true only at or above its threshold; every other case falls through
		// to false. Streaming upload needs a NET host plus 6.2-9:20 or later in the 6 line, or
		// 7.0-0:4 or later. So 7.0-0:3 is false while 6.3-0:0 is true.
		if (feature == TdbTripFeature.StreamingUpload)
		{
			// Streaming upload
			if (!m_hif.getInterfaceType().supports(TdbInterfaceType.NET))
				return false;
			else if ((v[0] == 6 && (v[1] > 2))
					|| ((v[0] == 6) && (v[1] == 2) && (v[2] > 9))
					|| ((v[0] == 6) && (v[1] == 2) && (v[2] == 9) && (v[3] >= 20))
					|| (v[0] > 7)
					|| (v[0] == 7 && v[1] > 0)
					|| (v[0] == 7 && v[1] == 0 && v[2] > 0)
					|| (v[0] == 7 && v[1] == 0 && v[2] == 0 && v[3] >= 4))
				return true;
		}
		else if (feature == TdbTripFeature.StreamingDownload)
		{
			// Streaming download
			if (!m_hif.getInterfaceType().supports(TdbInterfaceType.NET))
				return false;
			if ((v[0] > 6)
					|| (v[0] == 6 && v[1] > 2)
					|| ((v[0] == 6) && (v[1] == 2) && (v[2] > 9))
					|| ((v[0] == 6) && (v[1] == 2) && (v[2] == 9) && (v[3] > 6)))
				return true;
		}
		else if (feature == TdbTripFeature.FilenameForHtmlConversion)
		{
			// Filename argument for HTML conversion
			if ((v[0] > 6)
					|| (v[0] == 6 && v[1] > 2)
					|| ((v[0] == 6) && (v[1] == 2) && (v[2] >= 9)))
				return true;
		}
		else if (feature == TdbTripFeature.SearchComforters)
		{
			// data change notification while searching
			if (!m_hif.getInterfaceType().supports(TdbInterfaceType.NET))
				return false;
			//
			if ((v[0] > 6)
					|| (v[0] == 6 && v[1] > 2)
					|| ((v[0] == 6) && (v[1] == 2) && (v[2] >= 8)))
				return true;
		}
		else if (feature == TdbTripFeature.CommitAse)
		{
			// ASE field caching
			if ((v[0] > 6)
					|| (v[0] == 6 && v[1] > 2)
					|| ((v[0] == 6) && (v[1] == 2) && (v[2] >= 4)))
				return true;
		}
		else if (feature == TdbTripFeature.DidYouMean)
		{
			// did you mean feature introduced in version 6.2
			if ((v[0] > 6)
					|| ((v[0] == 6) && (v[1] >= 2)))
				return true;
		}
		else if (feature == TdbTripFeature.ExtractFromStored)
		{
			// ExtractFromStored API added to 6.2.9.20
			if ((v[0] == 6 && (v[1] > 2))
					|| ((v[0] == 6) && (v[1] == 2) && (v[2] > 9))
					|| ((v[0] == 6) && (v[1] == 2) && (v[2] == 9) && (v[3] >= 20))
					|| (v[0] > 7)
					|| (v[0] == 7 && v[1] > 0)
					|| (v[0] == 7 && v[1] == 0 && v[2] > 0)
					|| (v[0] == 7 && v[1] == 0 && v[2] == 0 && v[3] >= 4))
				return true;
		}
		else if (feature == TdbTripFeature.OnDemandTermLists)
		{
			// term lists on demand feature added
			if ((v[0] >= 7)
					|| (v[0] == 6 && v[1] == 2 && v[2] == 99))
				return true;
		}
		else if (feature == TdbTripFeature.ServerSideRecordCopying)
		{
			// sever-side copying of records between databases
			if ((v[0] > 7)
					|| (v[0] == 7 && v[1] > 0)
					|| (v[0] == 7 && v[1] == 0 && v[2] >= 4))
				return true;
		}
		else if (feature == TdbTripFeature.GraphDatabases)
		{
			// kernelized graph database access
			if ((v[0] > 7)
					|| (v[0] == 7 && v[1] == 0 && v[2] == 99)
					|| (v[0] == 7 && v[1] >= 1))
				return true;
		}
		else if (feature == TdbTripFeature.FQNameTemplateRetrieval)
		{
			// retrieval of fields using their fully-qualified names
			if ((v[0] > 7)
					|| (v[0] == 7 && v[1] == 1 && v[2] == 3)
					|| (v[0] == 7 && v[1] == 1 && v[2] == 99)
					|| (v[0] == 7 && v[1] >= 2))
				return true;
		}
		else if (feature == TdbTripFeature.FetchMergeParts)
		{
			// retrieval of parts from one or multiple records
			if ((v[0] > 7)
					|| (v[0] == 7 && v[1] == 1 && v[2] == 3)
					|| (v[0] == 7 && v[1] == 1 && v[2] == 99)
					|| (v[0] == 7 && v[1] >= 2))
				return true;
		}
		else if (feature == TdbTripFeature.FacetBaseline)
		{
			// search facets with field baselines
			if ((v[0] > 7)
					|| (v[0] == 7 && v[1] > 2)
					|| (v[0] == 7 && v[1] == 2 && v[2] >= 1))
				return true;
		}
		else if (feature == TdbTripFeature.DatabaseInSearchHistory)
		{
			// retrieve the database for search history items
			if ((v[0] > 7)
					|| (v[0] == 7 && v[1] > 2)
					|| (v[0] == 7 && v[1] == 2 && v[2] >= 1))
				return true;
		}
		else if (feature == TdbTripFeature.JsonStorage)
		{
			// JSON support for RDF/RDFx fields
			if ((v[0] > 7)
					|| (v[0] == 7 && v[1] == 2 && v[2] == 99)
					|| (v[0] == 8 && v[1] >= 0))
				return true;
		}
		else if (feature == TdbTripFeature.FormattedValueFields)
		{
			// display in external numeric format 
			if ((v[0] > 7)
					|| (v[0] == 7 && v[1] == 2 && v[2] == 99)
					|| (v[0] == 8 && v[1] >= 0))
				return true;
		}
		else if (feature == TdbTripFeature.KernelFacetBaselines)
		{
			// provide baseline facet comparison within the kernel
			if ((v[0] > 8)
					|| (v[0] == 8 && v[1] >= 0))
				return true;
		}
		else if (feature == TdbTripFeature.ConnectorDatabases)
		{
			// support for JDBC and NoSQL databases
			if ((v[0] >= 8))
				return true;
		}
		else if (feature == TdbTripFeature.LoginTickets)
		{
			// support for TRIPnet login tickets for Web application integration
			if ((v[0] > 8)
					|| (v[0] == 8 && v[1] == 0 && v[2] >= 4)
					|| (v[0] == 8 && v[1] > 0))
				return true;
		}
		else if (feature == TdbTripFeature.BulkDatabaseDesignFetch)
		{
			// fetch all database designs including group information in a single API call
			if ((v[0] > 8)
					|| (v[0] == 8 && v[1] == 2 && v[2] >= 4)
					|| (v[0] == 8 && v[1] > 2))
				return true;
		}
		else if (feature == TdbTripFeature.ServerSessionLogging)
		{
			// server-side logging per session
			if ((v[0] > 8)
					|| (v[0] == 8 && v[1] == 2 && v[2] >= 4)
					|| (v[0] == 8 && v[1] > 2))
				return true;
		}
		else if (feature == TdbTripFeature.ListViews)
		{
			// listing currently defined views
			if ((v[0] > 8)
					|| (v[0] == 8 && v[1] == 3 && v[2] >= 1)
					|| (v[0] == 8 && v[1] > 3))
				return true;
		}
		else if (feature == TdbTripFeature.CapabilityProbe)
		{
			// serialized capability listing in the session logon response
			if ((v[0] > 8)
					|| (v[0] == 8 && v[1] == 3 && v[2] >= 1)
					|| (v[0] == 8 && v[1] > 3))
				return true;
		}
		return false;
	}

	/**
	 * Throws a meaningful exception if the connected host only supports a lower interface type.
	 *
	 * @param type
	 * @throws com.talsatro.trip.jxp.TdbException
	 */
	public void validate(TdbInterfaceType type) throws TdbException
	{
		if (!m_hif.getInterfaceType().supports(type))
			throw new TdbException(-5);
	}

	/**
	 * Try to authenticate the given user, rendering the following API calls possible.
	 *
	 * @param username
	 *            The user to connect as or to preauthenticate.
	 * @param password
	 *            The user's password.
	 * @throws TdbException
	 *             when authentication fails.
	 */
	public void authenticate(String username, String password) throws TdbException
	{
		// Proxy authentication needs a GRID host. The password is encrypted with the same codec
		// and base64 variant as in login.
		validate(TdbInterfaceType.GRID);
		//
		Document req = DOMUtils.createRequest(this, "PROXY_AUTH_REQ");
		Element root = req.getDocumentElement();

		root.setAttribute("USER", username);
		// This must name the codec chosen in the constructor, which also encrypts the password
		// below.
		root.setAttribute("ENCRYPT_VER", m_codecVersion);
		DOMUtils.setBooleanAttr(root, "ENCRYPTED", true);

		//
		Element pwd = req.createElement("PASSWORD");
		pwd.appendChild(req.createTextNode(m_codec.encrypt(getBase64Coder(), password)));
		root.appendChild(pwd);

		//
		xmlTransaction(req, "PROXY_AUTH_RES", this, this, null, true);
		//
		m_loggedin = true;
	}

	/**
	 * Try to login into the selected server.
	 * 
	 * @param username
	 *            The user to connect as.
	 * @param password
	 *            The user's password.
	 * @throws TdbException
	 *             when login fails.
	 */
	public void login(String username, String password) throws TdbException
	{
		login(username, password, TdbLanguage.English, false);
	}

	/**
	 * Private internal class to retrieve a list of subsystems and add to our available list.
	 * 
	 * @throws TdbException
	 */
	private class subsys_list extends TdbControlObjectList {

		/**
		 * The request is sent from the constructor, so the list is filled once the object exists.
		 * It needs a PHYSICAL host.
		 */
		protected subsys_list(TdbSession session) throws TdbException {
			super(session, TdbInterfaceType.PHYSICAL);
			//
			request(DOMUtils.createRequest(session, "SUBSYSTEM_LIST_REQ"), "SUBSYSTEM_LIST_RES");
		}
	}

	/**
	 * Try to login into the selected server.
	 * 
	 * @param username
	 * @param password
	 * @param language
	 * @param restart
	 * @throws TdbException
	 */
	public void login(String username, String password, TdbLanguage language, boolean restart) throws TdbException
	{
		int vmaj = 0;
		int vmin = 0;
		int vsrp = 0;
		//
		validate(TdbInterfaceType.PHYSICAL);
		//
		// Report the version of this client library (major.minor-service:build)
		// to the server; defaults to 3.2-0 when the package has no version.
		//
		Package jtk = Package.getPackage("com.talsatro.trip.jxp");
		// The version comes from the package manifest. Surrounding double quotes are stripped
		// first, so "\"3.4-2:17\"" gives major 3, minor 4, service 2.
		String jxpVersion = jtk.getImplementationVersion();
		if (null != jxpVersion) {
			if (jxpVersion.startsWith("\"")) {
				jxpVersion = jxpVersion.substring(1);
			}
			if (jxpVersion.endsWith("\"")) {
				jxpVersion = jxpVersion.substring(0, jxpVersion.length() - 1);
			}
			// Without a '.', all three numbers stay 0 rather than taking the 3.2-0 default.
			// Without a ':', the rest after '-' is the service number, for example "3.4-2".
			// Non-numeric parts throw NumberFormatException.
			int vix = jxpVersion.indexOf(".");
			if (vix > 0)
			{
				vmaj = Integer.parseInt(jxpVersion.substring(0, vix));
				int vix2 = vix + 1;
				vix = jxpVersion.indexOf("-", vix2);
				if (vix > 0)
				{
					vmin = Integer.parseInt(jxpVersion.substring(vix2, vix));
					vix2 = vix + 1;
					vix = jxpVersion.indexOf(":", vix2);
					if (vix > 0)
					{
						vsrp = Integer.parseInt(jxpVersion.substring(vix2, vix));
					}
					else
					{
						vsrp = Integer.parseInt(jxpVersion.substring(vix2));
					}
				}
			}
		}
		else {
			// Used only when the manifest gives no implementation version.
			vmaj = 3;
			vmin = 2;
			vsrp = 0;
		}
		//
		boolean bTryAgain;
		// The login is tried at most twice. Only error 10306 on a NET host, while base64 variant 2
		// is still active, leads to a reconnect and a second try with variant 1. A second failure
		// then has variant 1 set, so it fails the retry test and is rethrown.
		do {
			bTryAgain = false;

			Document req = DOMUtils.createRequest(this, "SESSION_REQ");
			Element root = req.getDocumentElement();

			root.setAttribute("OP", "LOGIN");
			root.setAttribute("USER", username);
			DOMUtils.setBooleanAttr(root, "ENCRYPTION", true);
			DOMUtils.setIntegerAttr(root, "LANG", language.getLanguageId());
			DOMUtils.setBooleanAttr(root, "RESTART", restart);
			DOMUtils.setIntegerAttr(root, "VERSION_MAJOR", vmaj);
			DOMUtils.setIntegerAttr(root, "VERSION_MINOR", vmin);
			DOMUtils.setIntegerAttr(root, "VERSION_SERVICE", vsrp);

			root.setAttribute("ENCRYPT_VER", m_codecVersion);
			// The password must be encrypted inside the loop, because getBase64Coder() follows
			// m_base64Version. A retry therefore re-encodes it with variant 1 instead of reusing
			// the variant 2 text.
			root.appendChild(req.createTextNode(m_codec.encrypt(getBase64Coder(), password)));

			try {
				xmlTransaction(req, "SESSION_RES", this, this, null, false);
			}
			catch (TdbException tdbx) {
				// Every failure that is not retried puts the base64 variant back to 2. The next
				// login then starts from the default again, even after a variant 1 attempt.
				if (	(tdbx.getCode() != 10306) ||
						(m_base64Version != 2) ||
						(m_hif.getInterfaceType() != TdbInterfaceType.NET)) {
					//
					m_base64Version = 2; // reset to default option, login failed
					//
					throw tdbx;
				}
				else {
					//
					// reconnect and try again with base64 variant 1
					//
					m_base64Version = 1;
					req = null;
					root = null;

					// The server is reached again over a fresh connection before the second
					// attempt. Request objects are rebuilt at the top of the loop, so nothing from
					// the failed attempt is reused.
					m_hif.reconnect();
					bTryAgain = true;
				}
			}
		} while (bTryAgain);

		//
		m_loggedin = true;
		//
		Document req = DOMUtils.createRequest(this, "SYSTEM_REQ");
		Element root = req.getDocumentElement();
		// m_loggedin was set just above because xmlTransaction refuses SYSTEM_RES requests while
		// no user is logged in.
		root.setAttribute("OP", "LICENSES");
		// LICENSE nodes in this response are appended to m_prods by sinkNode. That list is what
		// isLicensedFor checks next.
		xmlTransaction(req, "SYSTEM_RES", this, this, null, false);
		//
		// The server must be licensed for TRIPjtk, or for TRIPgrid when the
		// TRIPgrid classes are available; otherwise log out again.
		//
		Class clsTG = null;
		// A TRIPjtk license always suffices. A TRIPgrid license counts only when the grid
		// DataSource class can be loaded in this process.
		boolean bHasLicense = isLicensedFor(TdbProduct.TRIPjtk);
		if (!bHasLicense) {
			try {
				clsTG = Class.forName("com.talsatro.trip.grid.metadata.jxp.DataSource");
			}
			catch (Exception clserr) {
				//
				clsTG = null;
				bHasLicense = false;
			}
			//
			if (null != clsTG) {
				if (isLicensedFor(TdbProduct.TRIPgrid)) bHasLicense = true;
			}
		}
		if (!bHasLicense) {
			try {
				// logout also closes the host connection, so the session cannot be used after a
				// license failure. Its own errors are dropped so that the license error is the one
				// reported.
				logout();
			}
			catch (Exception err) {
				// the license error below is reported regardless of logout failures
			}
			//
			if (null != clsTG)
				throw new TdbException(-9, "The connected server is not licensed for TRIPgrid.");
			//
			throw new TdbException(-9, "The connected server is not licensed for TRIPjxp.");
		}
		//
		req = DOMUtils.createRequest(this, "SYSTEM_REQ");
		root = req.getDocumentElement();
		root.setAttribute("OP", "DFORMS");
		xmlTransaction(req, "SYSTEM_RES", this, this, null, false);
		//
		req = DOMUtils.createRequest(this, "SYSTEM_REQ");
		root = req.getDocumentElement();
		root.setAttribute("OP", "DFORMINFO");
		// DFORMINFO must be answered before the reformat call below, which reads the date form
		// number, separators and month names stored by sinkNode.
		xmlTransaction(req, "SYSTEM_RES", this, this, null, false);
		//
		// Initialize the date format information based on that from DFORMINFO:
		//
		m_dateFormInfo.reformat(m_currentDateForm, m_currentDateFormSeps, m_monthNames);
		//
		req = DOMUtils.createRequest(this, "SYSTEM_REQ");
		root = req.getDocumentElement();
		root.setAttribute("OP", "FTYPES");
		xmlTransaction(req, "SYSTEM_RES", this, this, null, false);
		//
		subsys_list sl = new subsys_list(this);
		// The subsystem list is fetched by the list object's constructor, and each entry is added
		// to m_stypes by name and subsystem ID.
		for (Iterator it = sl.iterator(); it.hasNext();) {
			TdbControlObject ob = (TdbControlObject) it.next();
			m_stypes.add(ob.getName(), ob.getSubsystemId());
		}
	}

	/**
	 * Logout of the server we're connected to.
	 * 
	 * @throws TdbException
	 *             when logout fails.
	 */
	public void logout() throws TdbException
	{
		logout(false);
	}

	/**
	 * Logout of the server we're connected to.
	 * 
	 * @param save
	 *            sent as the RESTART flag of the logout request.
	 * @throws TdbException
	 *             when logout fails.
	 */
	public void logout(boolean save) throws TdbException
	{
		// A LOGOUT request is sent only when a user is logged in. User, session ID and connection
		// are reset in either case. If the LOGOUT request throws, the connection stays open and
		// m_loggedin stays true.
		validate(TdbInterfaceType.PHYSICAL);
		//
		if (m_loggedin)
		{
			Document req = DOMUtils.createRequest(this, "SESSION_REQ");
			Element root = req.getDocumentElement();
			root.setAttribute("OP", "LOGOUT");
			DOMUtils.setBooleanAttr(root, "RESTART", save);
			xmlTransaction(req, "SESSION_RES", this, null, null, false);
		}
		//
		m_user = "";
		m_id = null;
		//
		m_hif.close();
		//
		m_loggedin = false;
	}

	/**
	 * Sends a request to the server and passes the response to the given sink. Throws a TdbException if the server
	 * returns an error or an unexpected response.
	 *
	 * @param request
	 *            The request.
	 * @param expected
	 *            The expected response.
	 * @param msg
	 *            The session instance.
	 * @param sink
	 *            An implementation of the DOMSink interface.
	 * @param arg
	 *            Optional arguments to be passed to the callback of the parsed XML data's root element.
	 * @param wantroot
	 *            If true, call the sink with the root node of the message.
	 * @throws TdbException
	 *             When operation fails.
	 */
	@Override
	public void xmlTransaction(Document request, String expected, TdbMessageProvider msg, DOMSink sink, Object arg, boolean wantroot) throws TdbException
	{
		// Until a user is logged in, only requests expecting NULL_RES, SESSION_RES or
		// PROXY_AUTH_RES may go out. Anything else, including a null expected name, fails with -12
		// before the server is contacted. The capability probe and the login itself rely on this.
		if (!m_loggedin)
		{
			String[] validResp = {"NULL_RES", "SESSION_RES", "PROXY_AUTH_RES"};
			boolean isok = false;
			for (String vr : validResp)
			{
				if (vr.equals(expected))
				{
					isok = true;
					break;
				}
			}
			if (!isok)
			{
				throw new TdbException(-12, "No user is logged in to this session");
			}
		}

		// The request is logged before the lock is taken, and the response is logged after it is
		// released.
		if (m_log != null)
		{
			// Add a man-readable separator into the log file
			m_log.log("\r\n-----------------------------------------------------------------\r\n\r\n", null);
			m_log.log(null, request);
		}
		//
		Document response;
		// This is a fair lock, so waiting threads are served in arrival order. It guards only the
		// exchange with the host. Response parsing below runs after unlock, so sinks may start
		// further transactions on this session.
		m_lock.lock();
		try {
			//
			// Only one thread at a time may send a request through this session.
			//
			setLastUsed(); // need to remember when last used
			//
			try {
				//
				// The session is marked as busy while the request is executed.
				//
				m_working = true;
				// The request goes through the host interface while the lock is held and the
				// session is marked as working.
				response = m_hif.XmlApi(request);
			}
			finally {
				// The busy flag is cleared even when XmlApi throws, so isWorking() never stays
				// true after a failed request.
				m_working = false;
			}
		} finally {
			m_lock.unlock();
		}
		//
		Element root = response.getDocumentElement();
		// getLocalName() is null for elements built without namespace support, so the qualified
		// node name is used instead.
		String name = root.getLocalName();
		//
		if (name == null) {
			name = root.getNodeName();
		}
		//
		// Okay, since we have the server response we should log it:
		//
		if (m_log != null) {
			//
			m_log.log("\r\n", response);
		}
		//
		if (name.equals("ERROR")) {
			// The RC attribute must hold a number. Otherwise Integer.valueOf throws
			// NumberFormatException instead of a TdbException.
			int rc = Integer.valueOf(root.getAttribute("RC"));
			String logexcerpt = "";

			//
			// Check whether the server returned a chunk of API log data:
			//
			NodeList loglist = root.getElementsByTagName("API_LOG");
			if (loglist.getLength() > 0) {
				//
				String encodedtext = "";
				// The optional log excerpt is decoded with the session's current base64 variant.
				// An empty, missing or undecodable excerpt leaves the excerpt empty, and the
				// server error is still thrown.
				org.w3c.dom.Node lognode = loglist.item(0).getFirstChild();
				//
				if (null != lognode) encodedtext = lognode.getNodeValue();
				if (null == encodedtext) encodedtext = "";
				//
				if (encodedtext.length() > 0) {
					try {
						//
						logexcerpt = getBase64Coder().decodeText(encodedtext);
					}
					catch (Exception extraerr) {
						//
						// An undecodable log must not hide the server error itself.
						//
						logexcerpt = "";
					}
				}
			}
			// The exception text is the value of the ERROR element's first child, so an ERROR
			// response is expected to carry text content.
			throw new TdbException(rc, null, root.getFirstChild().getNodeValue(), logexcerpt);
		}
		else if ((expected != null) && (!name.equals(expected))) {
			// A null expected name skips this check and accepts any non-error response.
			throw new TdbException(-3);
		}
		else if (wantroot) {
			//
			if (sink != null) sink.sinkNode(root, arg);
		}
		else {
			//
			// Okay, check all child nodes:
			//
			boolean tasks = false;
			// MSG children go to the message provider and QMSG children to the task and job sinks.
			// All remaining children go to the given sink. taskCompleted() is called at most once
			// per response, after all children, and only if at least one QMSG was handled.
			for (org.w3c.dom.Node node = root.getFirstChild(); node != null; node = node.getNextSibling()) {
				//
				if (node.getNodeName().equals("MSG")) {
					//
					msg.deseralizeMsg(node);
				}
				else if (node.getNodeName().equals("QMSG")) {
					//
					if ((m_taskSink != null || m_jobResultSink != null) && node.hasChildNodes()) {
						//
						String desc = "";
						String file = "";
						boolean success = true;
						// A missing JOB_ID counts as 0 and a missing STATUS as 1. SUCCESS is false
						// only for the exact value "F"; an absent attribute counts as success.
						int jobId = DOMUtils.getIntegerAttr(node, "JOB_ID", 0);
						int status = DOMUtils.getIntegerAttr(node, "STATUS", 1);
						String optarg = ((Element) node).getAttribute("SUCCESS");
						//
						if (optarg.equals("F")) success = false;
						//
						//
						for (org.w3c.dom.Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
							//
							if (child.getNodeName().equals("MSG") && child.hasChildNodes()) {
								//
								desc = child.getFirstChild().getNodeValue();
							}
							else if (child.getNodeName().equals("FILE") && child.hasChildNodes()) {
								//
								file = child.getFirstChild().getNodeValue();
							}
						}
						//
						// Jobs with an ID go to the job result sink, others to the task sink;
						// if only one sink is set, it receives all jobs.
						//
						if ((m_taskSink != null) && ((jobId == 0) || (m_jobResultSink == null))) {
							//
							m_taskSink.addCompletion(desc, file);
						}
						//
						if ((m_jobResultSink != null) && ((jobId != 0) || (m_taskSink == null))) {
							//
							TdbJobResult result = new TdbJobResult(jobId, status, success, desc, file);
							// With both sinks set, job 0 goes only to the task sink and job 7 only
							// to this sink. With only this sink set, job 0 arrives here too.
							m_jobResultSink.onCompletedJob(result);
						}
						//
						// collect the completed job IDs while pollJobResults() is running
						//
						if (null != m_completedJobIds) {
							//
							m_completedJobIds.add(jobId);
						}
						//
						// if at least one job was seen, we need to ASK the user to fetch results...
						//
						tasks = true;
					}
				}
				else if (sink != null) {
					//
					sink.sinkNode(node, arg);
				}
			}
			//
			if (tasks && m_taskSink != null) {
				//
				m_taskSink.taskCompleted();
			}
		}
	}

	/**
	 * Plug in an optional sink to retrieve notifications.
	 *
	 * @param sink the optional sink to retrieve notifications.
	 * @throws TdbException when unable to set the notification sink.
	 */
	public void setNotificationSink(TdbNotificationSink sink) throws TdbException {
		// Needs a NET host, since the upload sink is only created for NET sessions in the
		// constructor.
		validate(TdbInterfaceType.NET);
		//
		m_userNotificationSink = sink;
		m_uploadSink.setInnerSink(sink);
		//
		if (m_hif instanceof TRIPnet) {
			((TRIPnet) m_hif).setNotificationSink(m_uploadSink);
		}
	}

	/**
	 * Plug in the sink that receives session object notifications.
	 *
	 * @param sink the session object notification sink.
	 * @throws TdbException when unable to set the sink.
	 */
	void setSessionObjectNotificationSink(TdbSessionObjectNotificationSink sink) throws TdbException {
		// Needs a NET host for the same reason, since m_uploadSink exists only for NET sessions.
		validate(TdbInterfaceType.NET);
		//
		m_uploadSink.setSessionObjectSink(sink);
	}

	/**
	 * The upload sink for incoming data notification.
	 * 
	 * @return the upload sink for incoming data notification.
	 */
	public TdbGetDataNotificationSink uploadSink() {
		return m_uploadSink;
	}

	/**
	 * Allows access to the currently set notification sink.
	 */
	public TdbNotificationSink getNotificationSink(){
		return m_userNotificationSink;
	}

	/**
	 * Plug in an optional sink to retrieve the results from JXP/GID job or the number of completed tasks.
	 *
	 * @param sink Optional sink to retrieve the results from JXP/GID job or the number of completed tasks.
	 */
	public void setBackgroundTaskSink(TdbBackgroundTaskSink sink) {
		m_taskSink = sink;
	}

	/**
	 * The optional sink to retrieve the results from JXP/GID job or the number of completed tasks.
	 *
	 * @return the optional sink to retrieve the results from JXP/GID job or the number of completed tasks.
	 */
	public TdbBackgroundTaskSink getBackgroundTaskSink() {
		return m_taskSink;
	}


	/**
	 * Plug in an optional sink to retrieve the results from JXP/GID jobs.
	 *
	 * @param sink the optional sink to retrieve the results from JXP/GID jobs.
	 */
	public void setJobResultSink(TdbJobResultSink sink) {
		m_jobResultSink = sink;
	}

	/**
	 * The optional sink to retrieve the results from JXP/GID jobs.
	 *
	 * @return the optional sink to retrieve the results from JXP/GID jobs.
	 */
	public TdbJobResultSink getJobResultSink() {
		return m_jobResultSink;
	}

	/**
	 * Sends an empty request to the server and returns the IDs of the jobs reported as completed in its response.
	 *
	 * @return the IDs of the completed jobs.
	 * @throws TdbException when the request fails.
	 */
	public List<Integer> pollJobResults() throws TdbException {
		// IDs are only collected for QMSG entries that pass the sink check above. With neither a
		// task sink nor a job result sink set, this returns an empty list.
		m_completedJobIds = new ArrayList<Integer>();
		xmlTransaction(DOMUtils.createRequest(this, "NULL_REQ"), "NULL_RES", this);
		List<Integer> result = m_completedJobIds;
		m_completedJobIds = null;
		return result;
	}

	/**
	 * Retrieve the list of all field types known to the session's server.
	 *
	 * @return A list of strings.
	 */
	public List<String> fieldTypes()
	{
		// Returns a read-only copy, so later server data does not change a list already handed
		// out.
		return Collections.unmodifiableList(new ArrayList<String>(m_ftypes.getNames()));
	}

	/**
	 * Retrieve the name of a field by its kernel type.
	 *
	 * @param ft
	 *            The field's kernel type identifier.
	 * @return The field name as a string. The string is empty when the field name could not be retrieved.
	 */
	public String getFieldType(int ft)
	{
		return m_ftypes.getNameOf(ft);
	}

	/**
	 * Retrieve the type of a field by its name.
	 *
	 * @param nm
	 *            The field's name (case-sensitive)
	 * @return The field type as an integer. The value will be less then 0 if there is no such field type.
	 */
	public int getFieldType(String nm)
	{
		return m_ftypes.getTypeOf(nm);
	}

	/**
	 * Retrieve the list of all subsystems known to the session's server.
	 *
	 * @return A list of strings.
	 */
	public List<String> subsystemNames()
	{
		return Collections.unmodifiableList(new ArrayList<String>(m_stypes.getNames()));
	}

	/**
	 * Retrieve the name of a subsytem by its kernel type.
	 *
	 * @param st
	 *            The subsystem's kernel type identifier.
	 * @return The subsystem name as a string. The string is empty when the field name could not be retrieved.
	 */
	public String getSubsystemName(int st)
	{
		return m_stypes.getNameOf(st);
	}

	/**
	 * Retrieve a subsystem's numeric identifier from its name.
	 *
	 * @param nm
	 *            The name of the requested subsystem (as known by the server). The names are case-sensitive!
	 * @return The subsystem ID as a value greater than or equal to zero. The method will return a negative value if
	 *         there is no such subsystem on the server.
	 */
	public int getSubsystemID(String nm)
	{
		return m_stypes.getTypeOf(nm);
	}

	/**
	 * Access the name of the server's default system queue (depends on kernel configuration).
	 *
	 * @return The default queue name as a string.
	 */
	public String getDefaultQueueName()
	{
		return m_quename;
	}

	/**
	 * Access the logged in user's name.
	 *
	 * @return The user's name as a string
	 */
	public String getUsername()
	{
		return m_user;
	}

	/**
	 * Access the user's session identifier.
	 * 
	 * @return The session ID as a string
	 */
	public String getSessionId()
	{
		return m_id;
	}

	/**
	 * Returns true if the user is a system manager.
	 *
	 * @return true if the user is a system manager, otherwise false.
	 */
	public boolean isSystemManager()
	{
		return m_sm;
	}

	/**
	 * Returns true if login tickets are enabled on this server.
	 * 
	 * @return true if the server has login ticket support activated, otherwise false.
	 */
	public boolean isTicketsEnabled()
	{
		return m_ticketsEnabled;
	}

	/**
	 * Returns true if REST-API access tokens are enabled on this server.
	 * 
	 * @return true if the server has REST-API access tokens support activated, otherwise false.
	 */
	public boolean isTokensEnabled()
	{
		return m_tokensEnabled;
	}

	/**
	 * Returns whether this server expects API keys with token-related requests.
	 * 
	 * @return the API key mode of the server.
	 */
	public TdbApiKeyMode getApiKeyMode()
	{
		return m_apikeyMode;
	}

	/**
	 * Returns true if the user may manage other users files.
	 *
	 * @return true if the user may manage other users files, otherwise false.
	 */
	public boolean isFileManager()
	{
		return m_fm;
	}

	/**
	 * Returns true if the user can administer other users.
	 *
	 * @return true if the user can administer other users, otherwise false.
	 */
	public boolean isUserManager()
	{
		return m_um;
	}

	/**
	 * Retrieve the list of all date formats known to the session's server.
	 *
	 * @return A list of strings.
	 */
	public List<String> dateforms()
	{
		return Collections.unmodifiableList(new ArrayList<String>(m_dforms.getNames()));
	}

	/**
	 * Retrieve a date format by its numeric type identifier.
	 *
	 * @param ix
	 *            The numeric type identifier of the date format you expect.
	 * @return The date format specification as a string. The string will be empty if the given numeric type identifier
	 *         is unknown.
	 */
	public String getDateform(int ix)
	{
		return m_dforms.getNameOf(ix);
	}

	/**
	 * Returns formatting information about the current/default date form of the server.
	 *
	 * @return The instance for the default/current formatting options of the server.
	 * @throws TdbException
	 */
	public TdbDateform getCurrentDateform() throws TdbException
	{
		return m_dateFormInfo.getFormatter();
	}

	/**
	 * Tells whether or not API logging is logging on the server. (Once you have an instance the user may query it from
	 * his code via the class' accessible members).
	 *
	 * @return Whether or not API logging is logging on the server.
	 */
	public boolean isApiLogEnabled()
	{
		return m_apiLogEnabled;
	}

	/**
	 * Tells whether or not XPI logging is logging on the server. (Once you have an instance the user may query it from
	 * his code via the class' accessible members).
	 *
	 * @return Whether or not XPI logging is logging on the server.
	 */
	public boolean isXpiLogEnabled()
	{
		return m_xpiLogEnabled;
	}

	/**
	 * If this is set, the user will only get the log contents from the last checkpoint from API requests. (Once you
	 * have an instance the user may query it from his code via the class' accessible members).
	 */
	public boolean hasLogCheckpoint()
	{
		return m_logCheckpoint;
	}

	/**
	 * Sets logging on the server instance of the application.
	 *
	 * @param apilog
	 *            Whether API logging should log on the server.
	 * @param xpilog
	 *            Whether XPI logging should log on the server.
	 */
	public void enableLogging (boolean apilog, boolean xpilog) throws TdbException
	{
		// bail out if we are connected to an older kernel version:
		if (!supportsFeature(TdbTripFeature.ServerSessionLogging))
		{
			throw new TdbException(-10, "Session-specific logging requires TRIPsystem 8.3-0 or later");
		}
		//
		Document req = DOMUtils.createRequest(this, "SESSION_REQ");
		Element root = req.getDocumentElement();

		// set the logging flags as requested:
		root.setAttribute("OP", "SET_LOGGING");
		DOMUtils.setBooleanAttr(root, "API_LOG", apilog);
		DOMUtils.setBooleanAttr(root, "XPI_LOG", xpilog);

		xmlTransaction(req, "SESSION_RES", this, this, null, false);

		// set the new values for the session members:
		this.m_apiLogEnabled = apilog;
		// The flags change only after the server accepted the request. A disabled log also drops
		// its cached text.
		this.m_xpiLogEnabled = xpilog;

		if (!apilog)
		{
			this.m_lastApiLog = "";
		}
		if (!xpilog)
		{
			this.m_lastXpiLog = "";
		}
	}

	/**
	 * Sets a checkpoint on the JXP server instance of the application where you can start reading the logs from again
	 * later.
	 */
	public void setLogCheckpoint() throws TdbException
	{
		// bail out if we are connected to an older kernel version:
		if (!supportsFeature(TdbTripFeature.ServerSessionLogging))
		{
			throw new TdbException(-10, "Session-specific logging requires TRIPsystem 8.3-0 or later");
		}

		Document req = DOMUtils.createRequest(this, "SESSION_REQ");
		Element root = req.getDocumentElement();

		root.setAttribute("OP", "SET_LOG_CHECKPOINT");

		xmlTransaction(req, "SESSION_RES", this, this, null, false);

		// set the members of the session object
		// to the new values:
		this.m_logCheckpoint = true;
		// Cached logs are dropped because they were read before the new checkpoint.
		this.m_lastApiLog = "";
		this.m_lastXpiLog = "";
	}

	/**
	 * Retrieves the API logs for the application instance from the server.
	 *
	 * @param fromCheckpoint
	 *            If set, only the logs from the checkpoint set by setLogCheckpoint() are returned by the server.
	 * @return The API logs from the server as a string.
	 */
	public String getServerApiLog(boolean fromCheckpoint) throws TdbException
	{
		// bail out if we are connected to an older kernel version:
		if (!supportsFeature(TdbTripFeature.ServerSessionLogging))
		{
			throw new TdbException(-10, "Session-specific logging requires TRIPsystem 8.3-0 or later");
		}
		//
		Document req = DOMUtils.createRequest(this, "SESSION_REQ");
		Element root = req.getDocumentElement();

		root.setAttribute("OP", "GET_LOG");
		root.setAttribute("TYPE", "API_LOG");
		if (fromCheckpoint && this.m_logCheckpoint)
		{
			// NR is only sent when this session has set a checkpoint. Otherwise the whole log is
			// requested even if fromCheckpoint is true.
			root.setAttribute("NR", "1");
		}

		xmlTransaction(req, "SESSION_RES", this, this, null, false);

		// The value is updated only when the response contains an API_LOG node. Otherwise the
		// previously cached log is returned.
		return this.m_lastApiLog;
	}

	/**
	 * Retrieves the XPI logs for an application instance from the server.
	 *
	 * @param fromCheckpoint
	 *            If set, only the logs from the checkpoint set by setLogCheckpoint() are returned by the server.
	 * @return The XPI logs from the server as a string.
	 */
	public String getServerXpiLog(boolean fromCheckpoint) throws TdbException
	{
		// bail out if we are connected to an older kernel version:
		if (!supportsFeature(TdbTripFeature.ServerSessionLogging))
		{
			throw new TdbException(-10, "Session-specific logging requires TRIPsystem 8.3-0 or later");
		}
		//
		Document req = DOMUtils.createRequest(this, "SESSION_REQ");
		Element root = req.getDocumentElement();

		root.setAttribute("OP", "GET_LOG");
		root.setAttribute("TYPE", "XPI_LOG");
		if (fromCheckpoint && this.m_logCheckpoint)
		{
			root.setAttribute("NR", "1");
		}
		//
		xmlTransaction(req, "SESSION_RES", this, this, null, false);
		//
		return this.m_lastXpiLog;
	}

	/**
	 * Retrieves all views defined on the server connected to.
	 * 
	 * @return the map of registered views (key: view name; value: list of field names in that view)
	 *
	 * @throws TdbException raised by the underlying API call, or when the server does not support this command
	 */
	public Map<String, List<String>> getDefinedViews() throws TdbException
	{
		// bail out if we are connected to an older kernel version:
		if (!supportsFeature(TdbTripFeature.ListViews))
		{
			throw new TdbException(-10, "Listing defined views requires TRIPsystem 8.4-0 or later");
		}
		//
		Document req = DOMUtils.createRequest(this, "SESSION_REQ");
		Element root = req.getDocumentElement();

		root.setAttribute("OP", "LIST_VIEWS");
		//
		this.m_definedViews = new HashMap<String, List<String>>();

		// execute and call back:
		xmlTransaction(req, "SESSION_RES", this, this, null, false);
		//
		// always return a correct value
		//
		return Collections.unmodifiableMap(this.m_definedViews);
	}

	/**
	 * Receives the nodes of session and system responses and stores their contents in the session.
	 *
	 * @param node
	 *            The node to sink.
	 * @param arg
	 *            Optional arguments to be passed to the callback.
	 * @throws TdbException
	 *             when something bad happens...
	 */
	public void sinkNode(org.w3c.dom.Node node, Object arg) throws TdbException {
		// Every node passed here must be an Element, because of this cast.
		String name = node.getNodeName();
		NamedNodeMap attrs = ((Element) node).getAttributes();
		//
		if (name.equals("SESSION_RES")) {
			//
			m_user = DOMUtils.getStringAttr(attrs, "USER");
			m_id = DOMUtils.getStringAttr(attrs, "SESSION");
		}
		else if (name.equals("SESSION")) {
			//
			m_id = node.getFirstChild().getNodeValue();
		}
		else if (name.equals("RIGHTS")) {
			//
			m_um = DOMUtils.getBooleanAttr(attrs, "UM");
			m_fm = DOMUtils.getBooleanAttr(attrs, "FM");
			m_sm = DOMUtils.getBooleanAttr(attrs, "SM");
		}
		else if (name.equals("USER")) {
			//
			m_user = node.getFirstChild().getNodeValue();
		}
		else if (name.equals("CAPS")) {
			//
			DOMUtils.sinkChildren(node, this, null);
		}
		else if (name.equals("TICKETS")) {
			//
			m_ticketsEnabled  = DOMUtils.getBooleanAttr(attrs, "VALUE");
		}
		else if (name.equals("TOKENS")) {
			//
			m_tokensEnabled  = DOMUtils.getBooleanAttr(attrs, "VALUE");
		}
		else if (name.equals("REQUIRES_APIKEY")) {
			//
			String keymode = DOMUtils.getStringAttr(attrs, "VALUE");
			// An unknown or missing key mode counts as No.
			if (TdbApiKeyMode.isKnown(keymode)) {
				//
				m_apikeyMode  = TdbApiKeyMode.getMode(keymode);
			}
			else {
				//
				m_apikeyMode  = TdbApiKeyMode.No;
			}
		}
		else if (name.equals("QUEUE")) {
			//
			m_quename = node.getFirstChild().getNodeValue();
		}
		else if (name.equals("DFORM")) {
			//
			int dt = DOMUtils.getIntegerAttr(attrs, "ID");
			String nm = DOMUtils.getStringAttr(attrs, "DISPLAY");
			//
			m_dforms.add(nm, dt);
		}
		else if (name.equals("DFORM_SEP")) {
			if (node.getFirstChild() != null) {
				m_currentDateFormSeps = node.getFirstChild().getNodeValue();
			} else {
				m_currentDateFormSeps = "";
			}
		}
		else if (name.equals("DFORM_NUM")) {
			// A non-numeric date form number falls back to date form 1.
			String dummy = node.getFirstChild().getNodeValue();
			try {
				m_currentDateForm = Integer.parseInt(dummy);
			}
			catch (NumberFormatException nfe) {
				m_currentDateForm = 1; // fall back to the default date form
			}
		}
		else if (name.equals("MONTHS")){
			// Month names are split on commas into exactly 12 slots. Missing ones become "XXX" and
			// extra ones are ignored. For example, "JAN,FEB" gives JAN, FEB and then ten "XXX"
			// entries.
			String[] months = node.getFirstChild().getNodeValue().split(",");
			this.m_monthNames = new String[12];
			for (int nMonthIdx = 0; nMonthIdx < 12; nMonthIdx++) {
				//
				if (nMonthIdx < months.length) {
					//
					m_monthNames[nMonthIdx] = months[nMonthIdx];
				}
				else {
					//
					m_monthNames[nMonthIdx] = "XXX";
				}
			}
		}
		else if (name.equals("FTYPE")){
			//
			Integer ft = DOMUtils.getIntegerAttr(attrs, "ID");
			String nm = DOMUtils.getStringAttr(attrs, "DISPLAY");
			//
			m_ftypes.add(nm, ft);
		}
		else if (name.equals("LICENSE")) {
			//
			String nm = DOMUtils.getStringAttr(attrs, "PRODUCT");
			m_prods.add(TdbProduct.getProduct(nm));
		}
		else if (name.equals("VERSION")) {
			//
			m_version = node.getFirstChild().getNodeValue();
			// Clearing the numbers makes the next supportsFeature call parse them again from the
			// new version string.
			m_versionNumbers = null;
			m_revisionNumber = DOMUtils.getStringAttr(attrs, "REVNO");
			m_buildNumber = DOMUtils.getStringAttr(attrs, "BUILDNO");
		}
		else if (name.equals("PID")) {
			//
			m_pid = node.getFirstChild().getNodeValue();
		}
		else if (name.equals("CHARSET")) {
			//
			// Convert the string-returning responses into character set enums:
			//
			m_chars = node.getFirstChild().getNodeValue();
			//
			if (m_chars.equals("LA1") || m_chars.equals("MUL")) {
				// LA1 and MUL both map to ISO Latin 1, and so does any unlisted code. m_chars
				// keeps the raw code either way.
				m_charset = TdbCharacterSet.ISOLatin1;
			}
			else if (m_chars.equals("LA2")) {
				m_charset = TdbCharacterSet.ISOLatin2;
			}
			else if (m_chars.equals("LA3")) {
				m_charset = TdbCharacterSet.ISOLatin3;
			}
			else if (m_chars.equals("CHI") || m_chars.equals("GBK")) {
				m_charset = TdbCharacterSet.GBK;
			}
			else if (m_chars.equals("EUC")) {
				m_charset = TdbCharacterSet.EUC;
			}
			else if (m_chars.equals("SJI")) {
				m_charset = TdbCharacterSet.ShiftJIS;
			}
			else if (m_chars.equals("UTF")) {
				m_charset = TdbCharacterSet.UTF8;
			}
			else {
				m_charset = TdbCharacterSet.ISOLatin1;
			}
		}
		else if (name.equals("DATETIME")) {
			//
			Date r = (Date) arg;
			// DATETIME needs a caller-supplied Date in arg. Its time is overwritten in place
			// rather than a new object being returned.
			if (r == null) {
				throw new TdbException(-6, "internal: param missing");
			}
			//
			// Store the server's date and time in the given Date object.
			//
			r.setTime(DOMUtils.getISODateTime(node.getFirstChild()).getTime());
		}
		else if (name.equals("API_LOG")) {
			// Handle a logon or session logging API response with server logs.
			this.m_lastApiLog = "";
			// The cached log was reset just above, so an empty or missing log text leaves it empty
			// instead of keeping the previous one.
			org.w3c.dom.Node lognode = node.getFirstChild();
			if (null != lognode) {
				//
				String encoded = lognode.getNodeValue();
				if (encoded != null && encoded.length() > 0) {
					//
					m_lastApiLog = getBase64Coder().decodeText(encoded);
				}
			}
		}
		else if (name.equals("XPI_LOG")) {
			// Handle a logon or session logging API response with server logs.
			this.m_lastXpiLog = "";
			org.w3c.dom.Node lognode = node.getFirstChild();
			if (null != lognode) {
				//
				String encoded = lognode.getNodeValue();
				if (encoded != null && encoded.length() > 0) {
					//
					m_lastXpiLog = getBase64Coder().decodeText(encoded);
				}
			}
		}
		else if (name.equals("VIEW")) {
			// Collect the field names of a defined view.
			String viewName = ((Element) node).getAttribute("NAME");
			// Fields are taken from all descendant FIELD elements, and empty names are skipped. A
			// view with no named fields is not stored. The map is created only by getDefinedViews,
			// so VIEW nodes are expected only in its response.
			ArrayList<String> viewFields = new ArrayList<String>();
			//
			NodeList defnodes = ((Element) node).getElementsByTagName("FIELD");
			for (int nodeix = 0; ((defnodes != null) && (nodeix < defnodes.getLength())); nodeix++) {
				//
				Element defelem = (Element) defnodes.item(nodeix);
				String fieldName = defelem.getAttribute("NAME");
				if (fieldName != null && fieldName.length() > 0) {
					//
					viewFields.add(fieldName);
				}
			}
			//
			if (null != viewName && viewFields.size() > 0) {
				//
				this.m_definedViews.put(viewName, Collections.unmodifiableList(viewFields));
			}
		}
	}

	/**
	 * True if there is a user logged in with this session.
	 */
	public boolean isLoggedIn(){
		return m_loggedin;
	}

	/**
	 * Returns the string codec used by this session.
	 */
	public StringCodec getSessionCodec() {
		return m_codec;
	}

	/**
	 * For internal use only.
	 */
	Lock getCancelableTransactionLock() {
		return m_cancelableTransactionLock;
	}

	/**
	 * For internal use only.
	 */
	Condition getCancelableTransactionWaitCondition() {
		return m_cancelableTransactionWaitCondition;
	}

	/**
	 * For internal use only.
	 */
	boolean isCancelableTransactionIsRunning() {
		return m_cancelableTransactionIsRunning;
	}

	/**
	 * For internal use only.
	 */
	void setCancelableTransactionIsRunning(boolean cancelableTransactionIsRunning) {
		this.m_cancelableTransactionIsRunning = cancelableTransactionIsRunning;
	}

	/* *****************************************************************
	 * Obtain the features enabled on the server
	 *
	 * *****************************************************************/
	private void retrieveServerCapabilities() throws TdbException
	{
		//
		// bail out if we are connecting to an older kernel version:
		//
		if (supportsFeature(TdbTripFeature.CapabilityProbe))
		{
			//
			// ask for serialized session capabilities:
			//
			Document req = DOMUtils.createRequest(this, "SESSION_REQ");
			// Called from the constructor, before any login, which works because SESSION_RES is
			// accepted while logged out. It depends on m_hif and the version numbers already being
			// set. The CAPS reply fills the ticket, token and API-key settings through sinkNode.
			Element root = req.getDocumentElement();

	 		root.setAttribute("OP", "CAPABILITIES");

	 		// execute and call back:
			xmlTransaction(req, "SESSION_RES", this, this, null, false);
		}
	}

	/**
	 * The content of the session-specific cache for control objects in use
	 */
	private TdbControlCacheManager m_ctlcache = null;
	
	/**
	 * Returns the session-internal cache manager (as slightly restricted-access API)
	 * @return session cache management API implementation
	 */
	public TdbControlCacheManager getControlCache() {
		return m_ctlcache;
	}
}
