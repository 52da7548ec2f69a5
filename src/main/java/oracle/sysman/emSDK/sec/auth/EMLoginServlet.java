package oracle.sysman.emSDK.sec.auth;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import oracle.sysman.emSDK.eml.SDKUIMsg;
import oracle.sysman.emSDK.svc.ServiceUtil;
import oracle.sysman.emSDK.svc.conn.ConnectionService;
import oracle.sysman.emSDK.svlt.EMServletUtil;
import oracle.sysman.emSDK.util.http.UserAgentUtil;
import oracle.sysman.emSDK.util.jdk.NLSUtil;
import oracle.sysman.util.jdbc.JDBCUtil;
import oracle.sysman.util.jdk.HostNameResolution;
import oracle.sysman.util.jdk.URLUtil;

/**
 * This class handles login requests.
 * <p/>
 * The EM_requestType attribute is used to determine if the original request was sent via a GET or
 * POST request. If the latter, upon completion of a login, the user is redirected to the home
 * page, since the full URL of a POST request may not be known.
 */
public class EMLoginServlet extends EMBaseLoginAdapterImpl
{
    private final static String REDIRECT_URL_PROPERTY = "redirectURL";

    // Intro/error attributes

    /** The user name attribute */
    final static String    USERNAME_STR_ATTRIBUTE = "EM_userNameStr";

    /** The cookie check request attribute */
    private final static String    COOKIE_CHECK_ATTRIBUTE = "EM_cookieCheck";

    /** The introduction string attribute */
    final static String    INTRO_STR_ATTRIBUTE    = "EM_introStr";

    /** The introduction string type attribute */
    final static String    INTRO_STR_TYPE         = "EM_introStrType";

    /** {@link #INTRO_STR_TYPE_ERROR} - Error introduction string type */
    final static String    INTRO_STR_TYPE_ERROR   = "error";
    /** {@link #INTRO_STR_TYPE_WARN} - Warning introduction string type */
    final static String    INTRO_STR_TYPE_WARN    = "warn";
    /** POST request method value */
    private final static String    POST_REQUEST_METHOD    = "POST";

    /** The login assistants used for authentication */
    private static volatile LoginAssistant[] s_loginAssistants = null;

    /**
     * Stores the original request details in the session and redirects the user
     * to the login page.
     * 
     * @param request The servlet request
     * @param response The servlet response
     * 
     * @exception IOException if there is a communication error
     * @exception ServletException if there is a servlet error
     * 
     */
    protected void doLogon( HttpServletRequest request, HttpServletResponse response )
        throws IOException, ServletException
    {
        s_log.info("EMLoginServlet.doLogon(): IN");

        try {
            HttpSession sess = request.getSession();

            String introStr = (String)request.getAttribute( INTRO_STR_ATTRIBUTE );
            if( introStr != null ) {
                sess.setAttribute( INTRO_STR_ATTRIBUTE, introStr );
            }
            sess.setAttribute( "EM_redirectURL", getURLString(request) );
            sess.setAttribute( "EM_requestType", request.getMethod() );

            Boolean browserCompatible = (Boolean)request.getAttribute("browser_compatible");
            if (browserCompatible != null) {
                sess.setAttribute("browser_compatible", browserCompatible);
            }
		  
            // Go to log in page
            String loginUrl = getLoginUrl( request );

            s_log.info("Redirecting the user to " + loginUrl);

            response.sendRedirect( response.encodeRedirectURL( loginUrl ) );
            s_log.info("EMLoginServlet.doLogon(): OUT");
        }
        catch( Exception e ) {
            s_log.error("Error logging on:", e );

            try {
                response.getWriter().println( "Error " + e.toString() );
            }
            catch( Exception e2 ) {
                throw new ServletException( e2.toString() );
            }
        }
    }

    /* This method authenticates the user.
     */

    /**
     * Authenticate the user
     * <p/>
     * The user is authenticated using the {@link #authenticate(String,String,String,String[])}
     * 
     * @param request The servlet request
     * @param response The servlet response
     * 
     * @exception IOException if there is a communication error
     */
    private void authenticateUser( HttpServletRequest request, HttpServletResponse response )
        throws IOException
    {
        s_log.info("IN EMLoginServlet.authenticateUser");

        HttpSession sess = request.getSession();

        EMBaseLoginAdapterImpl emlData = instance();
        String userName = request.getParameter("userName");
        String password = request.getParameter("userPassword");
        String role = request.getParameter("userRole");

        // Try to decide where to forward to
        String redirectUrl = request.getParameter(REDIRECT_URL_PROPERTY);
        if (redirectUrl == null) redirectUrl = (String) sess.getAttribute("EM_redirectURL");
        if (redirectUrl == null) redirectUrl = emlData.getHomeUrl(request);

        {
            String requestType = (String)sess.getAttribute("EM_requestType");

            if(s_log.isInfoEnabled())
            {
                s_log.info("Request type is " + requestType);
            }

            if( requestType != null && requestType.equals(POST_REQUEST_METHOD) )
            {
                // Forward to home page, we do not know the full URL
                redirectUrl = emlData.getHomeUrl(request);
            }
        }

        String redirectURIString = null;
        String redirectTarget = null;

        if (redirectUrl.startsWith("http:") || redirectUrl.startsWith("https:"))
        {
            redirectURIString = URLUtil.getURL(redirectUrl).getFile();
        }
        else
        {
            redirectURIString = redirectUrl;
        }

        redirectTarget = getUrlPrefix(request) + redirectURIString;

        Enumeration e = request.getParameterNames();

        while (e.hasMoreElements())
        {
            String p = (String)e.nextElement();

            if ( !p.equals("userName")
                    &&
                 !p.equals("userPassword")
                    &&
                 !p.equals(REDIRECT_URL_PROPERTY)
                    &&
                 // never replace an attribute of the session nor take a name the console keeps
                 sess.getAttribute(p) == null && !p.startsWith("EM_") && !p.startsWith("oracle.sysman.") )
            {
                sess.setAttribute(p, request.getParameter(p));
            }
        }

        try
        {
            if (role != null)
            {
                LoginUtil.setLogonRole(sess, role);
            }

            getServletConfig();

            s_log.info("EMLoginServlet: Authenticating user " + userName);

            String []failReason = new String[1];

            if ( authenticate( userName, password, role, failReason ) )
            {
                s_log.info("authentication succeeded ...");

                try
                {
                    setUserInfo(request, userName);
                }
                catch (InvalidEMUserException inve)
                {
                    String introStr = NLSUtil.getBundle(SDKUIMsg.class.getName(), request).getString("INVALID_EM_USER");
                    sess.setAttribute(USERNAME_STR_ATTRIBUTE, userName);
                    sess.setAttribute(INTRO_STR_ATTRIBUTE, introStr);
                    response.sendRedirect(response.encodeRedirectURL(getLoginUrl(request)));
                    return;
                }
                catch(RuntimeException exp)
                {
                    if(EMServletUtil.isEmbeddedDBConsoleMode(emlData.getAppServletContext()))
                    {
                        String introStr = NLSUtil.getBundle(SDKUIMsg.class.getName(), request).getString("UN_PRIVILEGED_USER");
                        sess.setAttribute(USERNAME_STR_ATTRIBUTE, userName);
                        sess.setAttribute(INTRO_STR_ATTRIBUTE, introStr);
                        response.sendRedirect( response.encodeRedirectURL(getLoginUrl(request)) );
                    }
                    else
                        throw exp;

                    return;
                }

                sess.removeAttribute( INTRO_STR_ATTRIBUTE );
                sess.removeAttribute( USERNAME_STR_ATTRIBUTE );

                if (OSSOLogin.isReuseLogonPassword(getAppServletContext()))
                {
                    // save the password for reuse in other apps
                    OSSOLogin.setLogonPassword(sess, password);
                }

                if (redirectTarget != null && redirectTarget.length() > 0)
                    response.sendRedirect(response.encodeRedirectURL(redirectTarget));
            }
            else
            {
                s_log.info("authentication failed: " + failReason[0]);

                String introStr = NLSUtil.getBundle(SDKUIMsg.class.getName(), request).getString("INVALID_USERNAME_PASSWD");

                if (failReason[0] != null && !failReason[0].equals("") && failReason[0].indexOf("1017") == -1)
                    introStr = failReason[0];

                sess.setAttribute( USERNAME_STR_ATTRIBUTE, userName );

                sess.setAttribute(INTRO_STR_ATTRIBUTE, introStr);

                String userAgent = UserAgentUtil.getBrowserName(request);
                if (!userAgent.equalsIgnoreCase("MOZILLA") &&
                    !userAgent.equalsIgnoreCase("NETSCAPE6"))

                response.sendRedirect( response.encodeRedirectURL(getLoginUrl(request)) );
                else
                    doGet(request, response);
            }
        }
        catch (Exception ex)
        {
            s_log.error("Error during authentication:", ex);

            throw new IOException(ex.getMessage());
        }
    }

    /**
     * Processes GET requests.
     * @param req The servlet request
     * @param resp The servlet response
     * 
     * @exception IOException if there is a communication error
     * @exception ServletException if there is a servlet error
     * 
     */
    public void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException, ServletException
    {
        // Need to check if the request is for the "canonical" host and redirect to
        // the general login url if needed
        if ( redirectToCanonicalUrl() )
        {
            String serverName = req.getServerName();
            String canonicalHost = HostNameResolution.GetCanonicalHostName();

            if(!serverName.equalsIgnoreCase(canonicalHost))
            {
                StringBuffer redirectUrlSB = new StringBuffer();

                redirectUrlSB.append(getUrlPrefix(req)).append(getURIString(req));

                resp.sendRedirect(resp.encodeRedirectURL(redirectUrlSB.toString()));

                return;
            }
        }

        req.getSession();

        super.doGet(req, resp);
    } // end of method doGet()


    /**
     * Processes POST requests.
     * @param request The servlet request
     * @param response The servlet response
     * 
     * @exception IOException if there is a communication error
     * @exception ServletException if there is a servlet error
     * 
     */
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException
    {
        s_log.info("IN EMLoginServlet.doPost()");

        try
        {
            request.setCharacterEncoding( "UTF-8" );
        }
        catch ( UnsupportedEncodingException e )
        {
            s_log.error("UnsupportedEncodingException message: " + e.getMessage(), e);
        }

        // check svgVersion
        String svgVersion = request.getParameter("svgVersion");

        if (svgVersion != null)
            {
                HttpSession httpSession = request.getSession();
                httpSession.setAttribute("svgVersion", svgVersion);
                if (s_log.isDebugEnabled())
                    {
                        s_log.debug("Login: svgVersion = " + svgVersion);
                    }
            }

        // track browser's timezone offset
        UserAgentUtil.setBrowserTimezoneOffset(request.getSession(), request.getParameter("browserTimezoneOffset"));
        if (s_log.isDebugEnabled())
            {
                s_log.debug("Login: browserTimezoneOffset = " + request.getParameter("browserTimezoneOffset"));
            }

        if (isOssoEnabled())
            OSSOLogin.setBackdoorLogin(request);

        try
        {
            authenticateUser(request, response);
        }
        catch (Exception e)
        {
            try
            {
                s_log.error("Error during authentication: ", e);

                response.getWriter().println("Authentication failed!" + e.getMessage());
            }
            catch (Exception e2)
            {
                throw new ServletException(e2.toString());
            }
        }
        finally
        {
            ConnectionService connSrv = (ConnectionService) ServiceUtil.getService( getServletContext(), ConnectionService.class.getName() );

            s_log.info("EMLoginServlet.doPost(): connSrv==null: " + ((connSrv==null)?"true":"false"));

            if( connSrv != null )
            {
                s_log.info("Returning the connection back to the pool");

                ConnectionService.returnConnection( request );
            }
        }

        s_log.info("IN EMLoginServlet.doPost(): OUT");
    } // end of method doPost()

   /* 
    * Perform login for externally authenticated application -- tag handler
    */
   public final String extAppLogin(HttpServletRequest request)
   {
      final String methodName = "EMLoginServlet.extAppLogin";
      String userName = null;
      int[] returnCode = new int[1];
      returnCode[0] = 0;
      HttpSession httpSession = request.getSession();
      
      s_log.debug(methodName + "(): IN");
      
      try
      {
         userName = (String)httpSession.getAttribute("oracle.sysman.signon.username");
         if (userName == null)
         {
            s_log.error(methodName + ": failed (no username)");
            return null;
         }
         s_log.debug(methodName + " userName: " + userName + "  (from session attribute)");

         //-----------------------------------------
         // now SET USER INFO (similar to DoPost)
         //-----------------------------------------
         setUserInfo(request, userName); // may throw InvalidEMUserException

         s_log.debug(methodName + "(): OUT");

         return userName;
      }
      catch (Exception e)
      {
         s_log.error(methodName + ": failed");
         return null;
      }

   }
	
    /**
     * If this is the first call then load the login assistants. If
     * there is a problem loading, then a warning is printed.
     * 
     * Once a login assistant is loaded, it is cached.
     */
    private static synchronized void loadLoginAssistants()
    {
        Connection conn    = null;
        PreparedStatement stmt = null;
        ResultSet  rs      = null;
        String     queryStr = "SELECT login_asst_name, login_asst_classname "
                                                    + "FROM  MGMT_LOGIN_ASSISTANTS "
                                                    + "WHERE login_index > 0 ORDER BY login_index ";

        if (s_loginAssistants != null)
            return;

        try
        {
            ConnectionService connSrv =
              (ConnectionService) ServiceUtil.getService(instance().getAppServletContext(), ConnectionService.class.getName());

            conn = connSrv.getPrivateConnection();

            stmt = conn.prepareStatement( queryStr );

            rs = stmt.executeQuery();

            Vector assistants = new Vector();

            while (rs.next())
            {
                String name = rs.getString(1);
                String className = rs.getString(2);

                try
                {
                    LoginAssistant asst = (LoginAssistant) Class.forName(className).newInstance();

                    if (asst.init())
                        assistants.addElement(asst);
                    else
                        s_log.warn("Could not initialize login assistant " + name);
                }
                catch (Exception e)
                {
                    s_log.warn("Could not load login assistant " + name + ":", e );
                }
            }

            LoginAssistant[] loaded = new LoginAssistant[assistants.size()];
            assistants.copyInto(loaded);
            s_loginAssistants = loaded;
        }
        catch (SQLException e)
        {
            s_log.warn("Could not load login assistant information", e);
        }
        finally
        {
            JDBCUtil.close(conn, stmt, rs);
        }
    }

    /**
     * This method authenticates a user/passwd
     * combination for the DEFAULT roles
     *
     * @param userName The username
     * @param password The password
     * @param failReason If authentication fails, the 0th element of the array will contain the failure reason
     * @return true if the username, password combination is valid, false if the username/password does not authenticate
     */
    private static boolean authenticate(String userName, String password, String[] failReason)
    {
        return authenticate(userName, password, null, failReason);
    }

    /**
     * This method authenticates a user/passwd combination for the Role specified,
     * asking each loaded login assistant in turn.
     *
     * @param userName The username
     * @param password The password
     * @param RoleName The rolename, may be null
     * @param failReason If authentication fails, the 0th element of the array may contain the failure reason
     * @return true if the username/password combination is valid, false otherwise
     */
    private static boolean authenticate(String userName, String password, String RoleName, String[] failReason)
    {
        if (s_loginAssistants == null)
        {
            loadLoginAssistants();
        }

        for (int i =0; s_loginAssistants != null && i< s_loginAssistants.length; i++)
        {
            if (s_loginAssistants[i].authenticate(userName, password, RoleName, failReason))
                return true;
        }

        return false;
    }
}
