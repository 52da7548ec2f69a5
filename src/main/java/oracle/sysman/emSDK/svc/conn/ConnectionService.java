/*
 * Hands out connections to the repository database from several FGAConnectionCache pools, each
 * built on first use, and checks that the repository matches this console's version and mode
 * before connections are used. init or initialize must run first, because each pool reads the
 * credentials, connect descriptor, sizes, timing settings and connection properties once, when it
 * is built. blockUntilValid repeats verifyRepository until it succeeds, which also sets up the
 * emkey that most later pool requests pass along. getConnection and getViewConnection keep their
 * connections as request attributes until returnConnection releases them, and destroy checks each
 * pool for leaked connections and then drops it.
 */
package oracle.sysman.emSDK.svc.conn;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Properties;

import javax.servlet.ServletContext;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import oracle.jdbc.OracleConnection;
import oracle.sysman.emSDK.conf.ConfigManager;
import oracle.sysman.emSDK.sec.auth.LoginUtil;
import oracle.sysman.emSDK.svc.Service;
import oracle.sysman.emSDK.svlt.EMServletUtil;
import oracle.sysman.emSDK.util.jdk.VersionUtil;
import oracle.sysman.util.jdbc.ConnectionFactory;
import oracle.sysman.util.jdbc.ConnectionListener;
import oracle.sysman.util.jdbc.ConnectionWrapper;
import oracle.sysman.util.jdbc.DefaultConnectionListener;
import oracle.sysman.util.jdbc.EMConnection;
import oracle.sysman.util.jdbc.JDBCUtil;
import oracle.sysman.util.jdbc.NoE2EConnectionListener;

import org.apache.log4j.Category;

/**
 * One instance owns all six pools and the connection factory; each pool field stays null until its
 * getter first runs and goes back to null after destroy.
 */
public class ConnectionService implements Service
{
	// Repository verification results
	public static final int VRFY_SUCCESS = 0;
	/**
	 * verifyRepository returns these codes, together with VRFY_SUCCESS above, and
	 * RepositoryVerificationException carries them; any nonzero code makes blockUntilValid sleep
	 * and retry.
	 */
	public static final int VRFY_UNSUPPORTED_REPOS_VER = 1;
	public static final int VRFY_INVALID_REPOS_DETAILS = 2;
	public static final int VRFY_UNSUPPORTED_REPOS_MODE = 3;
	public static final int VRFY_EM_KEY_ERROR = 4;

	// Separator between DB session id and thread name
	public static final String SESSIONID_DEL = "::";

	/**
	 * Set only by init. The EMServletUtil mode checks and the ConfigManager lookup in verifyEmKey
	 * read it, so it must be set before verification or pool creation.
	 */
	private javax.servlet.ServletContext m_servletContext = null;
	/**
	 * Set from ConfigManager.startupEmKey in verifyEmKey, and only after the commit succeeds. It
	 * is null until then. Every pool request passes it, except getPrivateConnection(false), which
	 * passes null.
	 */
	private String               m_emKey = null;
	/**
	 * Default pool, sized by m_noOfConns. It serves getConnection, the private connections from
	 * getPrivateConnection, and the verification queries.
	 */
	private FGAConnectionCache m_connCache = null;
	/**
	 * Like the default pool, each of these is built on first use by its own underscore getter and
	 * is reached only through the matching public getter.
	 */
	private FGAConnectionCache m_boundedConnCache = null;
	private FGAConnectionCache m_sysConnCache = null;
	private FGAConnectionCache m_connCacheModeWait = null;
	private FGAConnectionCache m_connCacheModeWaitn = null;
	/**
	 * Logged in as m_viewUser and built with a size of 1 by _getFGAViewConnectionCache.
	 */
	private FGAConnectionCache m_FGAViewConnCache = null;
	/**
	 * Built on first use by _getConnectionFactory and used only by createConnection, which does
	 * not go through any of the pools.
	 */
	private ConnectionFactory m_connFactory = null;
	private ConnectionListener m_connListener = null;

	private String               m_username;
	private String               m_password;
	/**
	 * Read from the repository by _getFGAViewConnectionCache just before the view pool is built,
	 * and null until then.
	 */
	private String               m_viewUser;
	private String               m_viewPwd;
	/**
	 * Holds an Oracle Net DESCRIPTION string when set by init, or host:port:sid when set by
	 * initialize. _getRepositoryService passes it to every pool and to validateCredential.
	 */
	private String               m_connectDescriptor;
	/**
	 * Set by init; it stays null if only initialize is called.
	 */
	private java.lang.Boolean    m_encryptionEnabled;
	/**
	 * Every pool shares this object. init replaces it with a new one that gains the four
	 * encryption settings only when encryption is enabled, and publishes it under
	 * EMD_REP_CONN_PROPS.
	 */
	private Properties       m_connectionProps = new Properties();
	/**
	 * These counts are defaults that init can override; each pool reads its count once, when it is
	 * created.
	 */
	private int              m_noOfConns = 25;    //number of connections to be reserved for UI Connection Pool
	private int              m_boundedNumConns = 25; //number of connections to be reserved for Bounded Conn Cache
	private int              m_jobWorkersNumConns = 25; //number of connections to be reserved for job workers
	private int              m_numNotificationConns = 25; //number of connections to be reserved for notifications
	/**
	 * Row prefetch applied on every call to getConnection, including calls that reuse the
	 * connection already stored on the request.
	 */
	private int              m_fetchSizeOfUIConns = 100;
	/**
	 * The system pool uses this as its minimum limit. Its size is this value in DB console mode
	 * and one more than this value otherwise.
	 */
	private int              m_minSystemConns = 3; //minimum number of connections required for system pool
	/**
	 * Minimum limit for the bounded pool, applied only outside DB console mode; init does not read
	 * it from configuration.
	 */
	private int              m_minBoundedConns = 2; //minimum number of connection for bounded pool
	/**
	 * Defaults and floors for the pool timing settings; init passes the MIN_ values alongside each
	 * setting it reads.
	 */
	private static final int DEFAULT_CACHE_THREAD_WAKEUP_INTERVAL    = 300;
	private static final int DEFAULT_CACHE_INACTIVITY_TIMEOUT        = 290;
	private static final int MIN_CACHE_THREAD_WAKEUP_INTERVAL        = 60;
	private static final int MIN_CACHE_INACTIVITY_TIMEOUT            = 60;

	/**
	 * init can override each pair. Pools apply them as follows: default to the default pool,
	 * bounded to the bounded pool, jobWorker to the wait pool, and notify to the waitn pool.
	 */
	private int m_sysWakeUpInterval = DEFAULT_CACHE_THREAD_WAKEUP_INTERVAL;
	private int m_sysInactivityTimeout = DEFAULT_CACHE_INACTIVITY_TIMEOUT;
	private int m_defaultWakeUpInterval = DEFAULT_CACHE_THREAD_WAKEUP_INTERVAL;
	private int m_defaultInactivityTimeout = DEFAULT_CACHE_INACTIVITY_TIMEOUT;
	private int m_boundedWakeUpInterval = DEFAULT_CACHE_THREAD_WAKEUP_INTERVAL;
	private int m_boundedInactivityTimeout = DEFAULT_CACHE_INACTIVITY_TIMEOUT;
	private int m_jobWorkerWakeUpInterval = DEFAULT_CACHE_THREAD_WAKEUP_INTERVAL;
	private int m_jobWorkerInactivityTimeout = DEFAULT_CACHE_INACTIVITY_TIMEOUT;
	private int m_notifyWakeUpInterval = DEFAULT_CACHE_THREAD_WAKEUP_INTERVAL;
	private int m_notifyInactivityTimeout = DEFAULT_CACHE_INACTIVITY_TIMEOUT;

	/**
	 * Set once blockUntilValid sees a successful verification and never cleared, so later calls
	 * return at once. It is read and written only while m_checkValidSync is held.
	 */
	private boolean           m_isValid = false;
	private Object            m_checkValidSync = new Object();
	/**
	 * init overwrites this from STATEMENT_CACHE_SIZE with a floor of zero. Every pool except the
	 * view pool gets it.
	 */
	private int               m_stmtCacheSize = 30;
	/**
	 * Names the connection factory's listener; initialize replaces it and init leaves it as it is.
	 */
	private String m_componentName = "Console";
	/**
	 * Passed to each pool's listener and used as the third e2e metric of request connections.
	 */
	private String m_omsName = null;

	/**
	 * getConnection and getViewConnection keep one connection per request under these request
	 * attribute keys, and returnConnection removes them.
	 */
	private static final String _sCONNECTION_ATTR_NAME =
		"oracle.sysman.eml.ConnectionService.connection";

	private static final String _sVIEW_CONNECTION_ATTR_NAME =
		"oracle.sysman.eml.ConnectionService.viewConnection";

	private static final String _sDEFAULT_COMPONENT = "Console";

	/**
	 * init registers each configuration property with this prefix as a session parameter, named by
	 * the rest of the key.
	 */
	private static final String _sSESSION_PARAM_PROPERTY =
		"oracle.sysman.eml.mntr.emdRepParam.";

	/**
	 * Besides logging, the debug level decides whether the DB session id is added to the thread
	 * name and later removed.
	 */
	private static final Category s_log =
	  Category.getInstance(ConnectionService.class);

  // Modes of operation for which the connection service can be used
  public static final String GRIDCONSOLE_MODE = "CENTRAL";
  /**
   * These are component modes stored in mgmt_versions. verifyRepositoryEx accepts SYSAUX only in
   * embedded DB console mode and CENTRAL only in enterprise mode.
   */
  public static final String DBCONSOLE_MODE = "SYSAUX";

	/* Servlet context attribute holding the repository connection properties.
	 */
	public static final String EMD_REP_CONN_PROPS = "oracle.sysman.eml.mntr.emdRepConnectionProperties";

	/**
	 * init puts a floor of zero on the configured value; the default matches the starting value of
	 * m_stmtCacheSize.
	 */
	private static final String STATEMENT_CACHE_SIZE = "oracle.sysman.emRep.dbConn.statementCacheSize";
	private static final int DEFAULT_STATEMENT_CACHE_SIZE = 30;

	/*
	 * Property keys for encryption, with the defaults used when they are not configured.
	 */
	private static final String ENCRYPTION_CLIENT_PROPKEY = "oracle.net.encryption_client";
	/**
	 * These keys are copied into m_connectionProps only when encryption is enabled, and each falls
	 * back to its DEFAULT_ value when not configured.
	 */
	private static final String ENCRYPTION_TYPES_CLIENT_PROPKEY = "oracle.net.encryption_types_client";
	private static final String CRYPTO_CHECKSUM_CLIENT_PROPKEY = "oracle.net.crypto_checksum_client";
	private static final String CRYPTO_CHECKSUM_TYPES_CLIENT_PROPKEY = "oracle.net.crypto_checksum_types_client";

	private static final String DEFAULT_ENCRYPTION_CLIENT = "REQUESTED";
  private static final String DEFAULT_ENCRYPTION_TYPES_CLIENT = "( AES256, AES192, AES128, 3DES168, DES40C )";
	private static final String DEFAULT_CRYPTO_CHECKSUM_CLIENT = "REQUESTED";
  private static final String DEFAULT_CRYPTO_CHECKSUM_TYPES_CLIENT = "( SHA1, MD5 )";

	/*property key for NLS_NUMERIC_CHARACTERS*/
	private static final String NLS_NUMERIC_CHARACTERS = "NLS_NUMERIC_CHARACTERS";

	/*property value for NLS_NUMERIC_CHARACTERS*/
	private static final String NLS_NUMERIC_CHARACTERS_DEFAULT = ".,";

	/**
	 * Does nothing; init or initialize must be called before any connection is requested.
	 */
	public ConnectionService()
	{
    }

  /**
   * Opens a connection through the shared factory rather than from a pool; validateCredential
   * closes the one it gets.
   */
  public java.sql.Connection createConnection(String connectDescriptor,
                              String username,
                              String password,
                              String role)
    throws java.sql.SQLException
  {
    return _getConnectionFactory().createConnection(connectDescriptor, username, password, role);
  }

  /**
   * Same as above, but passes disableFGAContext on to the factory; validateCredential calls this
   * form with false.
   */
  public java.sql.Connection createConnection(String connectDescriptor,
                              String username,
                              String password,
                              String role,
														    boolean disableFGAContext)
    throws java.sql.SQLException
  {
    return _getConnectionFactory().createConnection(connectDescriptor, username, password, role,
		                                                disableFGAContext);
  }

	/**
	 * Checks the request attribute first, so all calls within one request get the same view
	 * connection. The first call builds the view pool if needed, then asks it for a connection for
	 * the session's user under the view account, with the cached emkey.
	 */
	public java.sql.Connection getViewConnection(HttpServletRequest request)
		throws java.sql.SQLException
	{
		java.sql.Connection conn = (java.sql.Connection)request.getAttribute(_sVIEW_CONNECTION_ATTR_NAME);
		FGAConnectionCache connCache = null;

		if (conn == null)
		{

			connCache = _getFGAViewConnectionCache();
      conn = connCache.getFGAViewConnection(LoginUtil.getUserName(request.getSession()),
			                                      m_viewUser, m_viewPwd, m_emKey);
			// Stored so that later calls in this request reuse it and returnConnection can close
			// it.
			request.setAttribute(_sVIEW_CONNECTION_ATTR_NAME, conn);
		}

		return conn;

	} // getViewConnection

  /**
   * Get connection to the repository database. This version of the
   * method uses the session of the specified HttpServletRequest and
   * stores the connection in the request so that it can be retrieved
   * later in the request cycle.
   */
	public java.sql.Connection getConnection(HttpServletRequest request)
		throws java.sql.SQLException
	{
	  // Under the servlet API, request.getSession() creates a session when the request has none.
	  return getConnection(request, request.getSession());
	}

  /**
   * Get connection to the repository database. This version of the
   * method accepts as arguments the request and session directly.
   *
   * @param request the servlet request
   * @param session the servlet session
   *
   * @return database connection
   */
  public java.sql.Connection getConnection(ServletRequest request, HttpSession session)
    throws java.sql.SQLException
  {
		// A connection already stored on this request is reused; only the first call per request
		// draws from the default pool and sets tracing and the session id.
		java.sql.Connection conn = (java.sql.Connection)
		  request.getAttribute(_sCONNECTION_ATTR_NAME);
		FGAConnectionCache connCache = null;

		if (conn == null)
		{
			connCache = _getConnectionCache();
      // Draws for the logged-in user with the cached emkey; m_emKey is still null here if
      // verifyEmKey has not yet succeeded.
      conn = connCache.getFGAConnection(LoginUtil.getUserName(session), true, true, m_emKey);
			request.setAttribute(_sCONNECTION_ATTR_NAME, conn);

			// Only HTTP requests supply path info and a client id, so a plain ServletRequest gets
			// no e2e metrics. The four metrics are pool name, path info, OMS name and client id,
			// and the cast requires default pool connections to be EMConnections.
			if (request instanceof HttpServletRequest)
			{
				HttpServletRequest httpRequest = (HttpServletRequest)request;

				// Set the e2e tracing info
				String[] e2eMetrics = new String [] {
				  "OEM.DefaultPool",
				  httpRequest.getPathInfo(),
				  m_omsName,
				  LoginUtil.getClientId(httpRequest)};
				((EMConnection)conn).setE2EMetrics(e2eMetrics);
			}

			// Append session id to thread name
			if (s_log.isDebugEnabled())
			{
				// Runs an extra query per new connection, and only with debug on. Session 57 on
				// thread "worker-3" renames the thread to "57::worker-3", which _stripSessionID
				// later reverses.
				String sessionId = getSessionID(conn);
				String threadName = Thread.currentThread().getName();
				Thread.currentThread().setName(sessionId +
					ConnectionService.SESSIONID_DEL + threadName);
				s_log.debug("DB session id is " + sessionId);
			}
		}

		// Set prefetch for UI connections
		((OracleConnection)conn).setDefaultRowPrefetch(m_fetchSizeOfUIConns);

		return conn;

	} // getConnection(ServletRequest request, HttpSession session)


	// Retrieve session id for current page request
	private String getSessionID(java.sql.Connection conn)
	{
		// Returned when the query fails. An empty result also ends up here: once next() returns
		// false, getInt throws SQLException, which the catch below logs.
		String sessionID = "Unknown";
		// All rows of v$mystat belong to the current session, so the first row's sid is this
		// connection's session id.
		String sql = "select sid from v$mystat where rownum < 2";

		PreparedStatement pstmt = null;
		ResultSet resultSet = null;

		// Get session id
		try
		{
			pstmt = conn.prepareStatement(sql);
			resultSet = pstmt.executeQuery();
			resultSet.next();
			return String.valueOf(resultSet.getInt(1));
		}
		catch(SQLException e)
		{
			s_log.error("Fail to retrieve session id. Error is " + e.getMessage());
		}
		finally
		{
			// Closes the statement and result set but not the connection, which the caller still
			// holds on the request.
			JDBCUtil.close(pstmt, resultSet);
		}

		return sessionID;
	}

	// Get repository version and CORE component mode
	private String[] getRepositoryVersionAndMode() throws SQLException, RepositoryVerificationException
	{
		java.sql.Connection conn = null;

		String sql = "select version, component_mode from mgmt_versions where component_name='CORE'";

		PreparedStatement pstmt = null;
		ResultSet resultSet = null;
		// Slot 0 holds the version and slot 1 the component mode. The connection comes from
		// getPrivateConnection(false), which passes no emkey because this runs before m_emKey is
		// set. If there is no CORE row, getString throws SQLException, which verifyRepositoryEx
		// reports as VRFY_INVALID_REPOS_DETAILS.
		String[] retResult = new String[2];

		// Verify db version
		try
		{
			// Use a private connection without client context
			conn = getPrivateConnection(false);
			pstmt = conn.prepareStatement(sql);
			resultSet = pstmt.executeQuery();
			resultSet.next();
			retResult[0] = resultSet.getString(1);
			retResult[1] = resultSet.getString(2);
		}
		finally
		{
			// Closes all three on success and on failure, so the verification connection is never
			// left open.
			JDBCUtil.close(conn, pstmt, resultSet);
		}

		return retResult;
	}

	/**
	 * Read the emkey from disk, pass it to the repository through ConfigManager.startupEmKey
	 * and write the resulting key back to disk if there was none on disk. The resulting key
	 * is cached in memory.
	 * @throws RepositoryVerificationException Any error encountered while setting up the emkey,
	 * with error code VRFY_EM_KEY_ERROR.
	 */
	public void verifyEmKey() throws RepositoryVerificationException
	{
		java.sql.Connection conn = null;
		String emKey = null;

		// Create default server configuration manager
    ConfigManager confMgr = ConfigManager.getInstance(m_servletContext);
		
		// Any exception from starting, writing or committing the key lands in the outer catch,
		// which rolls back and rethrows with VRFY_EM_KEY_ERROR.
		try
		{
			// A failed disk read is treated like a missing key: emKey stays null, so the key the
			// database returns is written to disk below.
			try
			{
				// Read emKey from disk
				emKey = confMgr.readEmKey();
			}
			catch(Exception e)
			{
				// ignore
			}

			// Persist emKey into database
			conn = getPrivateConnection(false);
			// The connection carries no emkey context, because the key is being set up by this
			// very call.
			String dbEmKey = ConfigManager.startupEmKey(conn, emKey);

			// Write emKey back to disk, if there is none on disk
			if (emKey == null)
			{
				confMgr.writeEmKey(dbEmKey);
			}

			// commit transaction
			conn.commit();

			// cache it in memory.
			m_emKey = dbEmKey;
		}
		catch(Exception e)
    {
		  // Undoes any partial work of startupEmKey. conn is still null here if getting the
		  // connection itself failed.
		  JDBCUtil.forceTransactionRollback(conn);
			throw new RepositoryVerificationException(VRFY_EM_KEY_ERROR, e.getMessage());
    }
		finally
		{
			JDBCUtil.close(conn);
		}
	}

	/**
	 * Compare the repository version with the console version and check that the
	 * repository mode matches the console mode, then verify the emkey.
	 * @return VRFY_SUCCESS when the repository is valid
	 * @throws RepositoryVerificationException on version or mode mismatch, emkey error
	 * or invalid repository connection details
	 */
	public int verifyRepositoryEx() throws RepositoryVerificationException
	{
		// Stays 0 on success, so the method returns VRFY_SUCCESS; each failure path throws instead
		// of returning.
		int errCode = 0;

		// Get contained version
		String sysmanVersion = VersionUtil.getVersion("oracle.sysman.eml.app");

		String mgmtVersion, componentMode;
		String[] retResult = null;

		// Verify db version
		try
		{
			// Any SQLException from here, including a missing CORE row or a failed connection,
			// becomes VRFY_INVALID_REPOS_DETAILS below.
			retResult = getRepositoryVersionAndMode();
			mgmtVersion = retResult[0];
			componentMode = retResult[1];

			// Check Ver compatibility
			if (VersionUtil.compareVersions(mgmtVersion, sysmanVersion) != 0 )
			{
				// Any difference fails, whether the repository is older or newer: compareVersions
				// must return exactly 0.
				s_log.error("OMS version " + sysmanVersion +
					" is not compatible with repository version " + mgmtVersion);

				errCode = VRFY_UNSUPPORTED_REPOS_VER;

        // Set mgmt version information into exception object as the error message
        throw new RepositoryVerificationException(errCode, mgmtVersion);
			}

			// Repository mode must match the mode the console runs in
			if (!(EMServletUtil.isEmbeddedDBConsoleMode(m_servletContext) &&
						ConnectionService.DBCONSOLE_MODE.equals(componentMode)) &&
					!(EMServletUtil.isEnterpriseMode(m_servletContext) &&
						ConnectionService.GRIDCONSOLE_MODE.equals(componentMode)))
			{
				// Reached unless the console runs in embedded DB console mode against a SYSAUX
				// repository, or in enterprise mode against a CENTRAL repository. For example, an
				// enterprise console against a SYSAUX repository ends up here.
				s_log.error("OMS mode is not match with repository " + componentMode);
				errCode = VRFY_UNSUPPORTED_REPOS_MODE;

        // Set component mode into exception object as the error message
        throw new RepositoryVerificationException(errCode, componentMode);
			}

			// verifyEmKey runs only after the version and mode checks pass, and its failures
			// propagate with VRFY_EM_KEY_ERROR.
			if (0 == errCode)
			{
				// Verify emKey
				verifyEmKey();
			}
		}
		catch (SQLException e)
		{
			// Failures to open the private verification connection also land here, so an
			// unreachable repository is reported as VRFY_INVALID_REPOS_DETAILS.
			s_log.error("Invalid Connection Pool. ERROR = "+ e.getMessage());
			errCode = VRFY_INVALID_REPOS_DETAILS;

      // Pass the exception message on as the error message
      throw new RepositoryVerificationException(errCode, e.getMessage());
		}

		return errCode;

	} // verifyRepositoryEx

	
	/**
	 * Verify repository mode and version
	 * @return validation result
	 */
	public int verifyRepository()
	{
		int errCode = VRFY_SUCCESS;
		
		// Verify repository mode amd version
		try
		{
			// Turns the exception back into its code, so a failed check reaches the caller as a
			// VRFY_ value instead of an exception.
			errCode = verifyRepositoryEx();
		}
		catch(RepositoryVerificationException e)
		{
			errCode = e.getErrorCode();
		}
		
		return errCode;
	}
	
	// Verify connection pool. Block any request if connection pool issue exists
	public int blockUntilValid()
	{
		// Makes sure the failure is logged at error level only on the first failed round; later
		// rounds log only at debug.
		int errorLogged = 0;
		int errCode = VRFY_SUCCESS;

		// The initial wake up interval
		int interval = 1000;

		// The lock is held through every sleep, so other callers wait until verification succeeds,
		// then find m_isValid already true and return at once.
		synchronized (m_checkValidSync)
		{
			// Conn Pool checked OK, already. Just return
			// errCode
			if (m_isValid)
			{
				return errCode;
			}
		
			do
			{
				// Verify repository first
				errCode = verifyRepository();

				// Retries with no limit. The method returns only after VRFY_SUCCESS, so that is
				// the only value it ever returns.
				if (errCode != VRFY_SUCCESS)
				{
					// Repository is invalid
					if (s_log.isDebugEnabled())
					{
						s_log.debug("Connection pool is not valid. status =" +
						errCode);
					}
					if (errorLogged == 0)
					{
						s_log.error("Connection pool is not valid. status =" +
							errCode);

						if (errCode == VRFY_UNSUPPORTED_REPOS_VER)
						{
							s_log.error("  " +
								"OMS version is not compatible with repository version.");
						}
						else if (errCode == VRFY_INVALID_REPOS_DETAILS)
						{
							s_log.error("  " +
								"Repository connection details are invalid.");
						}

						errorLogged = 1;
					}

					// Sleep for interval, which doubles each round, capped at 256000 ms
					try
					{
						// Successive sleeps are 1, 2, 4, and so on up to 128 seconds, then 256
						// seconds every round after, because the doubling below stops once
						// interval reaches 256000. An interrupt is swallowed and the loop goes on.
						Thread.sleep(interval);
					}
					catch(Exception e)
					{
						// Ignore
					}

					// Prevent overflow
					if (interval < 256000)
					{
						interval *= 2;
					}
				}
			}
			while (errCode != VRFY_SUCCESS);

			// Mark as checked OK
			m_isValid = true;
		}

		return errCode;
	}

	/**
	 * Returns connection to pool
	 * @param request the http request
	 */
	static public void returnConnection(HttpServletRequest request)
	{
		// The cast requires the attribute, when set, to be an FGAConnection, which is what the
		// default pool hands out.
		FGAConnection conn =
			(FGAConnection)request.getAttribute(_sCONNECTION_ATTR_NAME);

		// The metrics are cleared before fgaClose, replacing the four values getConnection set
		// with NOCHANGE markers and empty strings.
		if (conn != null)
		{
			// Reset the e2e tracing metrics
			((EMConnection)conn).setE2EMetrics(new String[] {EMConnection.E2E_METRIC_NOCHANGE, "",
				                       EMConnection.E2E_METRIC_NOCHANGE, ""});

			// Close FGA Connection
			try
			{
				// A failure to close is ignored, so the attribute is still removed and the view
				// connection is still handled.
				conn.fgaClose();
			}
			catch (java.sql.SQLException e)
			{
			}
		}

		// Clear attribute
		request.removeAttribute(_sCONNECTION_ATTR_NAME);

		// Debug
		if (s_log.isDebugEnabled())
		{
			// The thread name is stripped only under debug, matching getConnection, which adds the
			// session id only under debug.
			s_log.debug("Return database connection to pool");

			// Strip session ID from thread name
			_stripSessionID();
		}

		// Close view connection
		conn = (FGAConnection)request.getAttribute(_sVIEW_CONNECTION_ATTR_NAME);
		try
		{
			// Unlike the default connection, the view connection is closed only if it is not
			// closed already.
			if ((conn != null) && !conn.isClosed())
			{
				// Close FGA Connection
				conn.fgaClose();
			}
		}
		catch (java.sql.SQLException e)
		{
		}

		// Clear attribute
		request.removeAttribute(_sVIEW_CONNECTION_ATTR_NAME);

		// Debug
		if (s_log.isDebugEnabled())
		{
			s_log.debug("Return database view connection to pool");
		}

	} // returnConnection

	// Strip session ID from thread name
	private static void _stripSessionID()
	{
		// "57::worker-3" becomes "worker-3". Only text up to the first "::" is removed, and a name
		// without the delimiter is left unchanged.
		String threadName = Thread.currentThread().getName();
		int delIdx = threadName.indexOf(ConnectionService.SESSIONID_DEL);
		if (delIdx != -1)
		{
			threadName = threadName.substring(delIdx + ConnectionService.SESSIONID_DEL.length());
			Thread.currentThread().setName(threadName);
		}
	}

	private java.sql.Connection getPrivateConnection(boolean needClientCtx) throws SQLException
	{
		FGAConnection conn = null;
		FGAConnectionCache connCache = _getConnectionCache();

		// true passes the cached emkey, and false passes null for use during verification. Either
		// way the connection comes from the default pool as the configured repository user.
		if (needClientCtx)
		{
			conn = connCache.getFGAConnection(m_username, false, true, m_emKey);
		}
		else
		{
			conn = connCache.getFGAConnection(m_username, false, false, null);
		}

		return conn;
	}

	/**
	 * Get connection which has emkey context
	 * @return private repository connection
	 * @throws java.sql.SQLException
	 */
	public java.sql.Connection getPrivateConnection() throws java.sql.SQLException
	{
		// Not stored on any request, so returnConnection does not release it.
		return getPrivateConnection(true);
	}

	/**
	 * Draws from the wait pool, sized by m_jobWorkersNumConns, as the configured repository user
	 * with the cached emkey.
	 */
	public java.sql.Connection getPrivateConnectionWait() throws java.sql.SQLException
	{
		FGAConnection conn = null;
		FGAConnectionCache connCache = null;

		connCache = _getConnectionCacheModeWait();
		conn = connCache.getFGAConnection(m_username, false, true, m_emKey);

		return conn;
	}
		
		/**
		 * Get a connection for the specified user from the wait-mode pool.
		 */
	public java.sql.Connection getPrivateConnectionWait(String userName) throws java.sql.SQLException
     {
      java.sql.Connection conn = null;
      // Same pool as above, but the connection is for the given user name instead of the
      // repository user.
      conn = _getConnectionCacheModeWait().getFGAConnection(userName, false, true, m_emKey);
      return conn;
     }

	/**
	 * Draws from the waitn pool, sized by m_numNotificationConns.
	 */
	public java.sql.Connection getPrivateConnectionWaitn() throws java.sql.SQLException
	{
		FGAConnection conn = null;
		FGAConnectionCache connCache = null;

		connCache = _getConnectionCacheModeWaitn();
		conn = connCache.getFGAConnection(m_username, false, true, m_emKey);

		return conn;
	}

	/**
	 * Draws from the bounded pool, sized by m_boundedNumConns.
	 */
	public java.sql.Connection getPrivateConnectionNoWait() throws java.sql.SQLException
	{
		java.sql.Connection conn = null;
		conn = _getBoundedConnectionCache().getFGAConnection(m_username, false, true, m_emKey);

		return conn;
	}

	/**
	 * Draws from the system pool; with debug on, the time taken in milliseconds is logged.
	 */
	public java.sql.Connection getSystemConnection() throws java.sql.SQLException
	{
		FGAConnection conn = null;
    FGAConnectionCache connCache = _getSystemConnectionCache();
		long start = 0L;

		// Obtain connection from system pool
    if (s_log.isDebugEnabled()) {
      start = System.currentTimeMillis();
      s_log.debug("Before get connection from system pool");
    }

    conn = connCache.getFGAConnection(m_username, false, true, m_emKey);

		if (s_log.isDebugEnabled())
		{
			s_log.debug("Time to get connection from system pool: " +
				(System.currentTimeMillis() - start));
		}

		return conn;

	} // getSystemConnection

	// Obtain private connection for the user of the request
	public java.sql.Connection getPrivateConnection(HttpServletRequest request)
		throws java.sql.SQLException
	{
		// Works like getConnection for the request's user, but does not store the connection on
		// the request or set e2e metrics or prefetch, so returnConnection never sees it.
		java.sql.Connection conn = null;
		FGAConnectionCache connCache = null;

		connCache = _getConnectionCache();
      conn = connCache.getFGAConnection(LoginUtil.getUserName(request),
			                                false, true, m_emKey);

		return conn;
	}

  /**
   * Method to validate credentials of the specified user against the target
   *
   * @param username
   * @param password
   * @param role
   * @throws SQLException
   */
  public void validateCredential(String username, String password, String role)
    throws SQLException
  {
    // Any SQLException from opening the connection propagates to the caller. Otherwise the test
    // connection, opened outside the pools, is closed right away.
    Connection conn = null;
    try
    {
      // "normal" means no role
      if (role != null && role.equalsIgnoreCase("normal"))
      {
        // A role of "normal" in any letter case, such as "NORMAL", is sent as no role.
        role = null;
      }
      conn = createConnection(_getRepositoryService(), username, password, role, false);
    }
    finally
    {
      JDBCUtil.close(conn);
    }
  }

  // Method without role
  public void validateCredential(String username, String password)
    throws SQLException
   {
 	  // Call validateCredential()
     validateCredential(username, password, null);
  }
	// Init
	public void init(ServletContext servletContext)
		throws Exception
	{
		// Save servlet context for late use
		m_servletContext = servletContext;

		// Obtain repository information
    ConfigManager confMgr = ConfigManager.getInstance(servletContext);
		// A non-empty configured descriptor takes precedence; otherwise one is built from host,
		// port and SID.
		m_connectDescriptor = confMgr.getProperty(
			"oracle.sysman.eml.mntr.emdRepConnectDescriptor");
		// connect descriptor is not directly available. Construct it from
		// host name, listener port, and sid
		if ((m_connectDescriptor == null) || (m_connectDescriptor.length() < 1))
		{
			// Construct connect descriptor
			String host = confMgr.getProperty(
				"oracle.sysman.eml.mntr.emdRepServer");
			String port = confMgr.getProperty(
				"oracle.sysman.eml.mntr.emdRepPort");
			String sid = confMgr.getProperty(
				"oracle.sysman.eml.mntr.emdRepSID");

			// For example, host dbhost, port "1521" and SID orcl give
			// (DESCRIPTION=(ADDRESS_LIST=(ADDRESS=(PROTOCOL=TCP)(HOST=dbhost)(PORT=1521)))(CONNECT_DATA=(SID=orcl))).
			// The port is a String, so MessageFormat inserts it unchanged with no number grouping,
			// and a missing value appears as the text "null".
			String pattern = "(DESCRIPTION=(ADDRESS_LIST=(ADDRESS=(PROTOCOL=TCP)(HOST={0})(PORT={1})))(CONNECT_DATA=(SID={2})))";
			m_connectDescriptor = MessageFormat.format(pattern, host, port, sid);
		}

		m_username = confMgr.getProperty(
			"oracle.sysman.eml.mntr.emdRepUser");
		m_password = confMgr.getProperty(
			"oracle.sysman.eml.mntr.emdRepPwd");

		m_omsName = confMgr.getProperty(
			"oracle.sysman.emSDK.svlt.ConsoleServerName");

		// Each pool count below is read with its current field value and this 1 as arguments; the
		// fetch size is read with 10 instead.
		int minValidConnections = 1;

		m_noOfConns = confMgr.getIntProperty(
			"oracle.sysman.emRep.dbConn.numConnForUILoad",
			m_noOfConns, new Integer(minValidConnections), null);
		m_fetchSizeOfUIConns = confMgr.getIntProperty(
			"oracle.sysman.emRep.dbConn.fetchSizeForUIConns",
			m_fetchSizeOfUIConns, new Integer(10), null);
		m_boundedNumConns = confMgr.getIntProperty(
			"oracle.sysman.emRep.dbConn.maxConnForDataLoad",
			m_boundedNumConns, new Integer(minValidConnections), null);
		m_jobWorkersNumConns = confMgr.getIntProperty(
			"oracle.sysman.emRep.dbConn.maxConnForJobWorkers",
			m_jobWorkersNumConns, new Integer(minValidConnections), null);
		m_numNotificationConns = confMgr.getIntProperty(
			"oracle.sysman.emRep.dbConn.maxConnForNotifications",
			m_numNotificationConns, new Integer(minValidConnections), null);

		Integer minCacheInactivityTimeout = new Integer(MIN_CACHE_INACTIVITY_TIMEOUT);
		Integer minCacheThreadWakeupInterval = new Integer(MIN_CACHE_THREAD_WAKEUP_INTERVAL);

		m_sysInactivityTimeout = confMgr.getIntProperty(
			"oracle.sysman.emRep.dbConn.sysInactiveTimeout",
			m_sysInactivityTimeout, minCacheInactivityTimeout, null);
		m_sysWakeUpInterval = confMgr.getIntProperty(
			"oracle.sysman.emRep.dbConn.sysWakeupInterval",
			m_sysWakeUpInterval, minCacheThreadWakeupInterval, null);

		m_defaultInactivityTimeout = confMgr.getIntProperty(
			"oracle.sysman.emRep.dbConn.defaultInactiveTimeout",
			m_defaultInactivityTimeout, minCacheInactivityTimeout, null);
		m_defaultWakeUpInterval = confMgr.getIntProperty(
			"oracle.sysman.emRep.dbConn.defaultWakeupInterval",
			m_defaultWakeUpInterval, minCacheThreadWakeupInterval, null);

		m_boundedInactivityTimeout = confMgr.getIntProperty(
			"oracle.sysman.emRep.dbConn.boundedInactiveTimeout",
			m_boundedInactivityTimeout, minCacheInactivityTimeout, null);
		m_boundedWakeUpInterval = confMgr.getIntProperty(
			"oracle.sysman.emRep.dbConn.boundedWakeupInterval",
			m_boundedWakeUpInterval, minCacheThreadWakeupInterval, null);

		m_jobWorkerInactivityTimeout = confMgr.getIntProperty(
			"oracle.sysman.emRep.dbConn.jobWorkerInactiveTimeout",
			m_jobWorkerInactivityTimeout, minCacheInactivityTimeout, null);
		m_jobWorkerWakeUpInterval = confMgr.getIntProperty(
			"oracle.sysman.emRep.dbConn.jobWorkerWakeupInterval",
			m_jobWorkerWakeUpInterval, minCacheThreadWakeupInterval, null);

		m_notifyInactivityTimeout = confMgr.getIntProperty(
			"oracle.sysman.emRep.dbConn.notifyWorkerInactiveTimeout",
			m_notifyInactivityTimeout, minCacheInactivityTimeout, null);
		m_notifyWakeUpInterval = confMgr.getIntProperty(
			"oracle.sysman.emRep.dbConn.notifyWorkerWakeupInterval",
			m_notifyWakeUpInterval, minCacheThreadWakeupInterval, null);

		// The system pool uses this value both for its size and for its minimum limit.
		m_minSystemConns = confMgr.getIntProperty(
				"oracle.sysman.emRep.dbConn.sysMinConnection",
				m_minSystemConns, new Integer(minValidConnections), null);

    //statement cache size
		m_stmtCacheSize =
			Math.max(0, confMgr.getIntProperty(STATEMENT_CACHE_SIZE, DEFAULT_STATEMENT_CACHE_SIZE));
   
		// Read properties for encryption, if enabled
		m_connectionProps = new Properties();
		// Encryption is off unless configured true, and while it is off m_connectionProps stays
		// empty.
		m_encryptionEnabled = confMgr.getBooleanProperty(
			"oracle.sysman.emRep.dbConn.enableEncryption",
			Boolean.FALSE);
		if (m_encryptionEnabled.booleanValue())
		{
			// Each value is read from configuration under the same key name and falls back to its
			// DEFAULT_ constant.
			m_connectionProps.put(ENCRYPTION_CLIENT_PROPKEY,
				confMgr.getProperty(ENCRYPTION_CLIENT_PROPKEY, DEFAULT_ENCRYPTION_CLIENT));

			m_connectionProps.put(ENCRYPTION_TYPES_CLIENT_PROPKEY,
				confMgr.getProperty(ENCRYPTION_TYPES_CLIENT_PROPKEY, DEFAULT_ENCRYPTION_TYPES_CLIENT));

			m_connectionProps.put(CRYPTO_CHECKSUM_CLIENT_PROPKEY,
				confMgr.getProperty(CRYPTO_CHECKSUM_CLIENT_PROPKEY, DEFAULT_CRYPTO_CHECKSUM_CLIENT));

			m_connectionProps.put(CRYPTO_CHECKSUM_TYPES_CLIENT_PROPKEY,
				confMgr.getProperty(CRYPTO_CHECKSUM_TYPES_CLIENT_PROPKEY, DEFAULT_CRYPTO_CHECKSUM_TYPES_CLIENT));
		}

		//Log important pool info
		if (s_log.isInfoEnabled())
		{
			s_log.info("Properties being used:");
			s_log.info("Repository Connect Descriptor = " + m_connectDescriptor);
			s_log.info("Connections for UI Load = " + m_noOfConns);
			s_log.info("Connections for Data Load = " + m_boundedNumConns);
			s_log.info("Connections for Job workers = " + m_jobWorkersNumConns);
			s_log.info("Connections for Notifications = " + m_numNotificationConns);
			s_log.info("Statement Cache Size = " + m_stmtCacheSize);
			s_log.info("Encryption enabled = " + m_encryptionEnabled.booleanValue());
			s_log.info("Connection properties being used:");
			Enumeration pnames = m_connectionProps.propertyNames();
			while (pnames.hasMoreElements())
			{
				String pname = (String)pnames.nextElement();
				s_log.info("  prop Name = " + pname +
					 "  value = " + m_connectionProps.getProperty(pname));
			}
		}

		// Publishes the connection settings, including the password, as servlet context
		// attributes. EMD_REP_CONN_PROPS holds the same Properties object that the pools are built
		// with.
		m_servletContext.setAttribute(
			"oracle.sysman.eml.mntr.emdRepConnectDescriptor",
			m_connectDescriptor);
		m_servletContext.setAttribute(
			"oracle.sysman.eml.mntr.emdRepUser",
			m_username);
		m_servletContext.setAttribute(
			"oracle.sysman.emRep.dbConn.numConnForUILoad",
			Integer.toString(m_noOfConns));
		m_servletContext.setAttribute(
			"oracle.sysman.emRep.dbConn.maxConnForDataLoad",
			Integer.toString(m_boundedNumConns));
		m_servletContext.setAttribute(
			"oracle.sysman.emRep.dbConn.maxConnForJobWorkers",
			Integer.toString(m_jobWorkersNumConns));
		m_servletContext.setAttribute(
			"oracle.sysman.eml.mntr.emdRepPwd",
			m_password);
		m_servletContext.setAttribute(EMD_REP_CONN_PROPS, m_connectionProps);

		// Read session parameters
		Enumeration paramNames = confMgr.getPropertyNames();
		// For example, the key "oracle.sysman.eml.mntr.emdRepParam.OPTIMIZER_MODE" registers a
		// parameter named "OPTIMIZER_MODE" with its configured value.
		while (paramNames.hasMoreElements())
		{
			String name = (String)paramNames.nextElement();

			// Check name prefix
      if (name.startsWith(_sSESSION_PARAM_PROPERTY))
			{
        String paramName = name.substring(
          _sSESSION_PARAM_PROPERTY.length(), name.length());
        String paramValue = confMgr.getProperty(name);
        ConnectionWrapper.addSessionParameter(paramName, paramValue);
        s_log.info("Setting session parameter name -" + paramName +
          "- value -" + paramValue + "-");
      }
		}

		// Set NLS_NUMERIC_CHARACTERS globally
    ConnectionWrapper.addSessionParameter(NLS_NUMERIC_CHARACTERS, NLS_NUMERIC_CHARACTERS_DEFAULT);
    // Registered every time, after any configured parameters. It sets '.' as the decimal character
    // and ',' as the group separator.
    s_log.info("Setting session parameter name -" + NLS_NUMERIC_CHARACTERS +
		 "- value -" + NLS_NUMERIC_CHARACTERS_DEFAULT + "-");

	}

	// Destroy
  public void destroy()
  {

    // Each pool is checked for leaked connections and then dropped; a later getter call would
    // build a new pool from the current field values.
    if (m_connCache != null)
    {
      m_connCache.checkLeakedConnections();
      m_connCache = null;
    }

    if (m_boundedConnCache != null)
    {
      m_boundedConnCache.checkLeakedConnections();
      m_boundedConnCache = null;
    }

		if (m_sysConnCache != null)
		{
			m_sysConnCache.checkLeakedConnections();
			m_sysConnCache = null;
		}

		if (m_connCacheModeWait != null)
		{
			m_connCacheModeWait.checkLeakedConnections();
			m_connCacheModeWait = null;
		}
		if (m_connCacheModeWaitn != null)
		{
			m_connCacheModeWaitn.checkLeakedConnections();
			m_connCacheModeWaitn = null;
		}
		if (m_FGAViewConnCache!= null)
		{
			m_FGAViewConnCache.checkLeakedConnections();
			m_FGAViewConnCache = null;
		}
	}

	/**
	 * Initialize the service using the specified connection properties.
	 * The connection descriptor is specified in the format
	 *    host:port:sid
	 */
	public void initialize(String username, String password, String host,
		int port, String sid, int noOfConns, String componentName) throws Exception
	{
		// Passes a null OMS name, so the listeners and e2e metrics get null for it.
		initialize(username, password, host, port, sid, noOfConns,
			componentName, null);

	} // initialize


	/**
	 * Initialize the service using the specified connection properties.
	 * The connection descriptor is specified in the format
	 *    host:port:sid
	 */
	public void initialize(String username, String password, String host,
		int port, String sid, int noOfConns, String componentName,
		String omsName)
		throws Exception
	{

		// Sets only these fields. All other counts, timing settings, the statement cache size,
		// encryption settings and the servlet context keep their current values.
		m_username = username;
		m_password = password;
		m_noOfConns = noOfConns;
		// For example, "dbhost", 1521 and "orcl" give "dbhost:1521:orcl", the short form rather
		// than a DESCRIPTION string.
		m_connectDescriptor = new StringBuffer().append(host).append(":").append(
			Integer.toString(port)).append(":").append(sid).toString();
		m_componentName = componentName;
		m_omsName = omsName;

	} // initialize

	// Get FGA View connection cache
	private FGAConnectionCache _getFGAViewConnectionCache()
		throws SQLException
	{
		// Before the view pool exists, the view account's name and password are fetched through
		// mgmt_view_priv.get_view_user_creds on a private connection that carries m_emKey.
		if (m_FGAViewConnCache == null)
		{
			java.sql.Connection conn = null;
			CallableStatement cstmt = null;

			try
			{
				String sql = "begin mgmt_view_priv.get_view_user_creds(?, ?); end;";

				conn = getPrivateConnection();

				cstmt = conn.prepareCall(sql);
				// Both out parameters are VARCHAR: slot 1 receives the user and slot 2 the
				// password.
				cstmt.registerOutParameter(1, java.sql.Types.VARCHAR);
				cstmt.registerOutParameter(2, java.sql.Types.VARCHAR);

				// Execute and fetch fga user
				cstmt.execute();

				m_viewUser = cstmt.getString(1);
				m_viewPwd = cstmt.getString(2);
			}
			finally
			{
				// Closed on success and on failure. If the call fails, the exception propagates
				// before the pool is built, so the field stays null and the next call tries again.
				JDBCUtil.close(conn, cstmt);
			}

			// Size 1 with a listener named FGAViewPool; no cache scheme, statement cache or timing
			// settings are applied to this pool.
			m_FGAViewConnCache = new FGAConnectionCache(_getRepositoryService(),
				m_viewUser, m_viewPwd, m_connectionProps, 1,
        new DefaultConnectionListener(
			    "FGAViewPool", m_omsName));
			m_FGAViewConnCache.setName("FGAViewPool");

		}

		return m_FGAViewConnCache;

	} // _getFGAViewConnectionCache

	// Get bounded connection cache
	private FGAConnectionCache _getBoundedConnectionCache()
		throws SQLException
	{
		if (m_boundedConnCache == null)
		{
			// Sized by m_boundedNumConns with cache scheme 3, the statement cache size, and the
			// bounded timing settings.
			m_boundedConnCache = new FGAConnectionCache(_getRepositoryService(), m_username, m_password, m_connectionProps,
				m_boundedNumConns, new DefaultConnectionListener(
			    "BoundedPool", m_omsName));
			m_boundedConnCache.setName("BoundedPool");

			m_boundedConnCache.setCacheScheme(3);

			// The minimum limit of m_minBoundedConns applies only outside embedded DB console
			// mode.
			if (!EMServletUtil.isEmbeddedDBConsoleMode(m_servletContext))
				m_boundedConnCache.setMinLimit(m_minBoundedConns);

			m_boundedConnCache.setStmtCache(m_stmtCacheSize);

			m_boundedConnCache.setThreadWakeUpInterval(m_boundedWakeUpInterval);
			m_boundedConnCache.setCacheInactivityTimeout(m_boundedInactivityTimeout);

			if (s_log.isDebugEnabled()) {
				s_log.debug("Bounded cache has inactivity timeout " + m_boundedInactivityTimeout + " and the cache thread wakeup intercal is " + m_boundedWakeUpInterval);
			}
		}

		return m_boundedConnCache;

	} //_getBoundedConnectionCache


	private FGAConnectionCache _getSystemConnectionCache()
		throws SQLException
	{
		if (m_sysConnCache == null)
		{
			// With the default m_minSystemConns of 3, the DB console pool gets size 3 and scheme
			// 2, while the other pool gets size 4 and scheme 1; both get a minimum limit of 3
			// below.
			if (EMServletUtil.isEmbeddedDBConsoleMode(m_servletContext))
			{
				if (s_log.isDebugEnabled())
					s_log.debug("Create system pool for dbconsole");

				m_sysConnCache = new FGAConnectionCache(_getRepositoryService(), m_username, m_password, m_connectionProps,
																		 m_minSystemConns,
            															 new DefaultConnectionListener(
            							                     "SystemPool", m_omsName));
				m_sysConnCache.setCacheScheme(2);
			}
			else
			{
				if (s_log.isDebugEnabled())
					s_log.debug("Create system pool for grid control");

				m_sysConnCache = new FGAConnectionCache(_getRepositoryService(), m_username, m_password, m_connectionProps,
																		 m_minSystemConns + 1,
            															 new DefaultConnectionListener(
            							                     "SystemPool", m_omsName));
				m_sysConnCache.setCacheScheme(1);
			}

      m_sysConnCache.setName("SystemPool");
			m_sysConnCache.setMinLimit(m_minSystemConns);
			m_sysConnCache.setStmtCache(m_stmtCacheSize);
		}

		return m_sysConnCache;

	} //_getSystemConnectionCache

	private FGAConnectionCache _getConnectionCacheModeWait()
		throws SQLException
	{
		if (m_connCacheModeWait == null)
		{
			// Sized by m_jobWorkersNumConns with cache scheme 2, the statement cache size, and the
			// job worker timing settings.
			m_connCacheModeWait = new FGAConnectionCache(_getRepositoryService(), m_username, m_password, m_connectionProps, m_jobWorkersNumConns, new DefaultConnectionListener("CacheModeWaitPool", m_omsName));
			m_connCacheModeWait.setName("CacheModeWaitPool");
			m_connCacheModeWait.setCacheScheme(2);
			m_connCacheModeWait.setStmtCache(m_stmtCacheSize);

			m_connCacheModeWait.setThreadWakeUpInterval(m_jobWorkerWakeUpInterval);
			m_connCacheModeWait.setCacheInactivityTimeout(m_jobWorkerInactivityTimeout);

			if (s_log.isDebugEnabled()) {
				s_log.debug("CacheModeWaitPool has inactivity timeout " + m_jobWorkerInactivityTimeout + " and the cache thread wakeup intercal is " + m_jobWorkerWakeUpInterval);
			}
		}

		return m_connCacheModeWait;

	} //_getConnectionCacheModeWait

	private FGAConnectionCache _getConnectionCacheModeWaitn()
		throws SQLException
	{
		if (m_connCacheModeWaitn == null)
		{
			// Set up like the wait pool, but sized and timed by the notification settings.
			m_connCacheModeWaitn = new FGAConnectionCache(_getRepositoryService(), m_username, m_password, m_connectionProps,
																		 m_numNotificationConns,
            															 new DefaultConnectionListener(
            							                     "CacheModeWaitnPool", m_omsName));
			m_connCacheModeWaitn.setName("CacheModeWaitnPool");
			m_connCacheModeWaitn.setCacheScheme(2);
			m_connCacheModeWaitn.setStmtCache(m_stmtCacheSize);

			m_connCacheModeWaitn.setThreadWakeUpInterval(m_notifyWakeUpInterval);
			m_connCacheModeWaitn.setCacheInactivityTimeout(m_notifyInactivityTimeout);

			if (s_log.isDebugEnabled()) {
				s_log.debug("CacheModeWaitnPool has inactivity timeout " + m_notifyInactivityTimeout + " and the cache thread wakeup intercal is " + m_notifyWakeUpInterval);
			}
		}

		return m_connCacheModeWaitn;

	} //_getConnectionCacheModeWaitn


	// Get connection cache
	private FGAConnectionCache _getConnectionCache()
		throws SQLException
	{
		if (m_connCache == null)
		{
			// The only pool built with a NoE2EConnectionListener; getConnection sets e2e metrics
			// on each request's connection itself. It uses cache scheme 1 and the default timing
			// settings.
			m_connCache = new FGAConnectionCache(_getRepositoryService(),
				m_username, m_password, m_connectionProps, m_noOfConns, new NoE2EConnectionListener());
			m_connCache.setName("DefaultPool");
			m_connCache.setCacheScheme(1);
			m_connCache.setStmtCache(m_stmtCacheSize);
			m_connCache.setThreadWakeUpInterval(m_defaultWakeUpInterval);
			m_connCache.setCacheInactivityTimeout(m_defaultInactivityTimeout);

			if (s_log.isDebugEnabled()) {
				s_log.debug("Default cache has inactivity timeout " + m_defaultInactivityTimeout + " and the cache thread wakeup intercal is " + m_defaultWakeUpInterval);
			}
		}

		return m_connCache;

	} // _getConnectionCache

	private ConnectionFactory _getConnectionFactory() throws SQLException
	{
		if (m_connFactory == null)
		{
			// The listener is built once from m_componentName and m_omsName, so later changes to
			// those fields do not reach the factory.
			m_connFactory = new ConnectionFactory(_getDefaultConnectionListener());
		}

		return m_connFactory;
	} // _getConnectionFactory

	private ConnectionListener _getDefaultConnectionListener() throws SQLException
	{
		if (m_connListener == null)
		{
			m_connListener = new DefaultConnectionListener(m_componentName
				, m_omsName);
		}
		return m_connListener;
	} // _getDefaultConnectionListener



	// Returns the repository connect descriptor.
	private String _getRepositoryService()
  {
		// Returns null until init or initialize has run; there is no fallback.
		return m_connectDescriptor;

	} // _getRepositoryService

} // ConnectionService
