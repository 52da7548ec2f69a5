/*
 * Runs a multi-request handshake that issues a wallet to an agent, with each GET request's
 * "reqstatus" parameter picking the stage. In "init" the servlet creates a server seed, stores it
 * in a shared synchronized map keyed by the agent's seed, and writes it back. In "auth" it looks
 * up the chosen password row in the repository, checks the agent's auth string against an MD5 of
 * that password plus the stored seed, and checks expiry. It then derives an agent key, stores it
 * for the host and port, and runs the emctl "secure genwallet" command, replying with a one-line
 * status. An "init" for the same agent seed must come first, and every auth attempt removes the
 * map entry, so each server seed serves one attempt. "query" replies with the HTTPS port or "-1",
 * any other status gets an HTML page, and POST does nothing.
 */
package oracle.sysman.eml.sec.svlt;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.sysman.emSDK.conf.ConfigManager;
import oracle.sysman.emSDK.svc.ServiceUtil;
import oracle.sysman.emSDK.svc.conn.ConnectionService;
import oracle.sysman.emdrep.ping.ProcessExecutor;
import oracle.sysman.eml.sec.rep.SecRepOperation;
import oracle.sysman.eml.sec.util.SecConstants;
import oracle.sysman.eml.sec.util.SecUtil;
import oracle.sysman.util.crypt.Verifier;

import org.apache.log4j.Category;

public class GenWallet extends HttpServlet implements SecConstants
{

    // logger
    private static final Category s_log = Category.getInstance(GenWallet.class);
    /**
     * Set in init and read later to reach the servlet context, so it is null until the container
     * calls init.
     */
    private ServletConfig m_config = null;
    /**
     * Maps an agent seed to the server seed issued for it in the init stage. It is static and
     * synchronized because concurrent requests from different agents share it.
     */
    private static Map mapSession = Collections.synchronizedMap(new HashMap());
    /**
     * Calls the parent's version, then keeps the configuration
     * for later use.
     *
     * @param config Configuration info passed to servlet.
     */
    public void init(ServletConfig config) throws ServletException
    {
        super.init(config);
        // Kept because the connection service and config manager lookups later go through this
        // object's servlet context.
        m_config = config;
    }

    public void
        doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        String reqStatus = request.getParameter("reqstatus");
        String agentSeed = request.getParameter("agentseed");
        // The non-init stages come first here; a missing or unknown reqstatus also falls into this
        // branch and ends at the HTML page.
        if(reqStatus == null || !reqStatus.equals("init"))
        {
            //-----------------------------------------------
            //--  AUTH STAGE
            //-----------------------------------------------
            if (reqStatus != null  && reqStatus.equals("auth"))
            {
                String szMsg = "AUTHERROR";
                // Filled by isValidPwdIdx in a fixed order of row id, password, usage type and
                // expiry date. authenticateAgent reads these entries by position.
                ArrayList alIpwInfo = new ArrayList();
                String agentAuth = request.getParameter("agentAuth");
                String pwdSelect = request.getParameter("pwdSelect");
                s_log.debug("doGet:pwdIndex = " + pwdSelect);
                OutputStream out = response.getOutputStream();
                // An unknown index still removes the session entry, so the issued seed cannot be
                // reused for a second try.
                if (!isValidPwdIdx(pwdSelect, alIpwInfo) )
                {
                    s_log.debug("doGet: AUTH:input IPW is not in repository");
                    s_log.debug("doGet: AUTH:szMsg = " + szMsg);
                    returnServerRes(out, szMsg);
                    removeCurrentSession(agentSeed);
                    out.close();
                    return;
                }
                // This stays -1 unless the wallet command exits with 0, and only that case turns
                // the reply into AUTHOK.
                int nWalletRetCode = -1;
                try
                {
                    //----------------------------------------------
                    // PLOW THROUGH OMS REQUEST
                    //----------------------------------------------
                    String omsAuth = null;
                    // On success the call returns the stored server seed, which becomes the second
                    // input of the key derivation.
                    if ( (omsAuth = authenticateAgent(agentSeed, agentAuth, alIpwInfo)) != null)
                    {
                        s_log.debug("doGet:AUTH: authenticateAgent sucess");
                        // The key depends on the agent seed, the server seed and the password at
                        // position 1 of alIpwInfo.
                        String szOmsAgentKey = Verifier.generateAgtKey(agentSeed, omsAuth, (String)alIpwInfo.get(1));
                        s_log.debug("doGet:AUTH:Oms Agent Key generated");
                        String host = request.getParameter("host");
                        String port = request.getParameter("port");
                        // Besides letters and digits, a host may contain only these three
                        // punctuation characters.
                        final String invalidCharactersIpw="._-";

                        // host shorter than 256 characters, port not blank
                        if (host.length() < 256 && port.length() > 0)
                        {
                            //check for invalid characters in host/port
                            if(checkInvalidCharacterHost(host,invalidCharactersIpw) ||
                              checkInvalidCharacterPort(port) )  {
                                // The exception message becomes the reply text in the catch block
                                // below.
                                throw new ServletException("Invalid character found in hostname/port");
                            }
                            //store agent key in the repository
                            String retStatus=storeAgentKeytoRep(host, port, szOmsAgentKey);
                            // Any status other than exactly "OK" is treated as an error message
                            // and sent back to the agent.
                            if(!retStatus.equals("OK")){
                                throw new ServletException(retStatus);
                            }


                            String omsHome = System.getProperty("ORACLE_HOME");
                            String pwd = (Verifier.cypher(szOmsAgentKey));
                            String emctlFile = "emctl";

                            if (System.getProperty("os.name", "").startsWith("Windows")){
                                emctlFile="emctl.bat";
                            }

                            String emctlLocation = omsHome+File.separator+"bin"+File.separator+emctlFile;
                            File f =new File(emctlLocation);
                            if (!f.exists())
                            {

                                throw new ServletException("File "+emctlLocation+" does not exist to generate wallet");
                            }
                            // generateWallet splits this string on whitespace, so each piece
                            // reaches the process as its own argument only if it has no spaces.
                            // The doubled space produces no empty argument.
                            String cmdGenWallet = emctlLocation+" secure genwallet "+" "+host+" "+pwd;
                            s_log.debug("doGet: begin genwallet "+emctlLocation+" secure genwallet "+host);
                            nWalletRetCode = generateWallet(cmdGenWallet);
                            s_log.debug("doGet: return value from genWallet = "+nWalletRetCode);
                            if (nWalletRetCode == 0)
                                szMsg = "AUTHOK";
                        }

                     }
                    }
                catch (Exception e)
                {
                      // An exception here replaces the reply with its message, for example
                      // "Invalid character found in hostname/port".
                      szMsg = e.getMessage();
                    s_log.debug("doGet: error "+e.getMessage());
                }
                finally
                {
                    s_log.debug("doGet:AUTH: entered finally");
                    s_log.debug("doGet:AUTH: szMsg = " + szMsg);
                    // Runs on every path past the index check: it writes the reply, consumes the
                    // session entry and closes the stream.
                    returnServerRes(out, szMsg);
                    removeCurrentSession(agentSeed);
                    out.close();
                } // end finally

            }
            //-----------------------------------------
            //-- QUERY STAGE
            //-----------------------------------------
            else if (reqStatus != null  &&
                reqStatus.equals("query"))
            {
                handleQueryOMSMode(response);
            }
            //-----------------------------------------
            //-- OTHER CASE
            //-----------------------------------------
            else
            {
                showServletActive(response);
            }
        }
        //------------------------------------------------------
        //-------------     INIT STAGE
        //------------------------------------------------------
        else
        {
            // An init request without an agentseed gets an empty response, and no seed is stored.
            if (agentSeed != null && agentSeed.length() > 0)
            {
                String omsSeed = Verifier.generateSeedStr();
                s_log.debug("doGet:INIT:omsSeed = " + omsSeed);

                // The seed is stored before it is sent so that the following auth request can find
                // it. A repeated init with the same agent seed replaces the earlier server seed.
                storeCurrentSession(agentSeed, omsSeed);
                OutputStream out = response.getOutputStream();

                if ((omsSeed != null) && out != null)
                {
                    // Newline-terminated like every other reply, so the agent can read it as a
                    // single line.
                    String szSeed = omsSeed+"\n";
                    s_log.debug("doGet:INIT:begin sending oms seed ....");
                    out.write(szSeed.getBytes());

                }
                out.close();

            }
        }

        return;
    }

    public void
        doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException
    {

        // POST requests are ignored and receive an empty response.
        return;
    }

    private ConnectionService getConnectionService() {
        // Can return null. isValidPwdIdx, removeIpw and handleQueryOMSMode check for that, while
        // storeAgentKeytoRep passes the value on unchanged.
        return (ConnectionService)ServiceUtil.getService(m_config.getServletContext(), ConnectionService.class.getName());
    }


    /**
     * Returns 0 only when the process reports exit code 0, and -1 for a non-zero code or any
     * exception. The command's output and errors are logged only on failure.
     */
    private int generateWallet(String pCMD) throws  IOException{

        ProcessExecutor peGen=new ProcessExecutor();
        ProcessExecutor.ProcessExecutionResult retPer = null;
        int retCode= -1;
        try {


            s_log.debug("generateWallet: exec");

            // For example, "/h/bin/emctl secure genwallet  hostA xyz" becomes five arguments:
            // /h/bin/emctl, secure, genwallet, hostA and xyz.
            StringTokenizer st = new StringTokenizer(pCMD);
            int argCount = st.countTokens();
            String[] cmdArgs = new String[argCount];
            int idx = 0;
            while (st.hasMoreTokens())
            {
                cmdArgs[idx++] = st.nextToken();
            }
            s_log.debug("Number of command tokens = "+argCount);
            // On non-Windows systems env stays null when passed to the executor.
            String env[] = null;
            // Add the exit code variable in Env for windows
            if (System.getProperty("os.name", "").startsWith("Windows"))
            {
                s_log.debug("Getting Enironment Array...");
                env = getEnvArray();
                s_log.debug("Got Environment Array size .. "+env.length);
            }
            retPer = peGen.execute(cmdArgs, env, -1L);


            if (retPer.m_retCode==0) {
                retCode=0;
            } else {
                s_log.debug("Output from cmd = "+new String(retPer.m_output));
                s_log.debug("Errors from cmd = "+new String(retPer.m_error));
            }


            s_log.debug("generateWallet: exec done");
        } catch(Exception e){

            s_log.debug("doGet:genwallet Error:"+e.toString());
        }
        return retCode;
    }

    /**
     * Copies every variable found by getEnvVars as a "name=value" string and expands %SystemRoot%
     * inside Path. The array has one extra slot for the final NEED_EXIT_CODE entry.
     */
    public String[] getEnvArray() {
        Properties properties = null;
        String WinRoot = "%SystemRoot%";
        int index = 0;
        properties = getEnvVars();
        String[] sEnvArray = new String[properties.size()+1];
        Enumeration e = properties.propertyNames();
        while (e.hasMoreElements())
        {
            String name = (String) e.nextElement();
            String value = properties.getProperty(name);
            // Only a variable named Path, in any letter case, that contains the literal
            // %SystemRoot% is rewritten.
            if (name.equalsIgnoreCase("Path") && value.indexOf(WinRoot) >
                    -1)
            {
                StringTokenizer st = new StringTokenizer(value, ";");
                String finalPath = "";
                while (st.hasMoreTokens())
                {
                    String token = st.nextToken().trim();
                    int index1 = token.indexOf(WinRoot);
                    if (index1 > -1)
                    {
                        // The 12 skipped characters are the length of "%SystemRoot%". For example,
                        // "%SystemRoot%\system32" with SystemRoot "C:\WINDOWS" gives
                        // "C:\WINDOWS\system32"; only the first occurrence in each token is
                        // replaced.
                        token = token.substring(0, index1) +
                                properties.getProperty("SystemRoot") +
                                token.substring(index1 + 12);
                    }
                    // Every token gets a trailing semicolon, so "a;b" is rebuilt as "a;b;".
                    finalPath = finalPath + token + ";";
                }
                value = finalPath;
            }
            sEnvArray[index++] = name + "=" + value;
        }
        // Added so that the engine can get the exit code for executing
        // the command line
        sEnvArray[index] = "NEED_EXIT_CODE=TRUE";


        return sEnvArray;
    }

    /**
     * getEnvVars Gets the environment variables/properties.
     *
     * @return Properties
     */
    private Properties getEnvVars() {

        Process     p     = null;
        Properties  envVars = new Properties();
        Runtime     r     = Runtime.getRuntime();

        try {
            String OS = System.getProperty("os.name").toLowerCase();
            // "windows 9" is tested first so that those systems use command.com. Other names
            // starting with "windows" or containing "nt" use cmd.exe.
            if (OS.indexOf("windows 9") > -1) {

                p = r.exec( "command.com /c set" );

            } else if ( (OS.startsWith("windows") )  ||
                (OS.indexOf("nt") > -1) ||
                (OS.indexOf("windows 2000") > -1 ) ||
                (OS.indexOf("windows xp") > -1 )) {
                p = r.exec( "cmd.exe /c set" );

            } else {

                p = r.exec( "env" );

            }

            BufferedReader br = new BufferedReader( new InputStreamReader( p.getInputStream()));

            String line;
            while( (line = br.readLine()) != null ) {
                // The split is at the first '=', so a line "A=b=c" gives key A and value "b=c".
                int idx = line.indexOf('=');
                String key = line.substring(0, idx);
                String value = line.substring(idx+1);
                envVars.setProperty(key, value);
            }
            // The whole output is read before waiting, so the process is not left blocked on a
            // full output pipe.
            br.close();
            p.waitFor();
        } catch( Exception e ) {
            s_log.debug(e.toString());
        }

        return envVars;
    }
        /**
         * Cuts the config directory at the last occurrence of pattern and appends pathEnd. For
         * example, "/u/oms/sysman/config" with "/sysman" and "/bin" gives "/u/oms/bin". It returns
         * null when there is no manager or directory, or when the pattern is missing or found only
         * at position 0.
         */
        private String getDirFromConfig(String pattern, String pathEnd)
    {
        String installDir = null;
        ConfigManager configMgr = ConfigManager.getInstance(m_config.getServletContext());
        if (configMgr != null)
        {
            String configDir = configMgr.getConfigDirectory();
            if (configDir != null)
            {
                // get last occurrence of pattern in configDir
                int iPos = configDir.lastIndexOf(pattern);
                if (iPos > 0)
                {
                    String prefixDir = configDir.substring(0, iPos);
                    installDir = prefixDir + pathEnd;
                }
            }
        }
        return installDir;
    }

    private void
        showServletActive(HttpServletResponse resp) throws IOException
    {
        resp.setContentType("text/html");
        // The agent protocol replies go through getOutputStream; only this status page uses the
        // writer.
        PrintWriter out = resp.getWriter();

        if (out != null)
        {
            // Display default Http Servlet Page
            out.println("<HTML><HEAD><TITLE>");
            out.println("Wallet Generation");
            out.println("</TITLE></HEAD><BODY bgcolor=\"#FFFFFF\">");
            out.println("<H2> GenWallet Servlet activated</h2>");
            out.println("<H2> Request Status is null or empty</h2>");
            out.println("</BODY></HTML>");
            out.close();
        }
    }


    /**
     * Writes the message plus a newline in the platform default encoding. It does nothing for a
     * null stream and leaves closing to the caller.
     */
    private void
        returnServerRes(OutputStream out, String szMsg) throws IOException
    {
        if (out != null)
        {
            String szInfo = szMsg+"\n";
            s_log.debug("returnServerRes:begin sending response ....");
            out.write(szInfo.getBytes());
        }
    }


    /**
     * Returns the stored server seed when agentAuth equals the MD5 of the password followed by
     * that seed and the password has not expired; otherwise it returns null. On success a one-time
     * password row is deleted from the repository.
     */
    private String
        authenticateAgent (String szAgentSeed, String agentAuth,
                           ArrayList alIpwInfo)
    {
        String szOmsSeed = null;
        boolean bAuthnSuccess=false;
        if (mapSession == null || alIpwInfo == null || alIpwInfo.size() <= 0)
        {
            return szOmsSeed;
        }

        // Null here means no init preceded this request or its entry was already consumed.
        szOmsSeed = (String)mapSession.get(szAgentSeed);

        if (szOmsSeed != null)
        {
            //-- generate oms auth
            String omsAuth = SecUtil.getMD5Str((String)alIpwInfo.get(1)+ szOmsSeed);
            if (omsAuth != null && omsAuth.equals(agentAuth))
            {
                s_log.debug("authenticateAgent:" + "authString match");
                // the ipw is valid if it has no expiry date or has not expired yet
                Date ipwDate = (Date)alIpwInfo.get(3);
                Date now = new Date(System.currentTimeMillis());
                // A null date means no expiry. Otherwise the date must be today or later by
                // compareTo, so a date equal to now still passes.
                if (ipwDate == null)
                {
                    s_log.debug("authenticateAgent:ipwDate null and valid");
                    bAuthnSuccess = true;
                }
                else if (ipwDate.compareTo(now) >= 0)
                {
                    s_log.debug("authenticateAgent:ipwDate valid");
                    bAuthnSuccess = true;
                }
                if (bAuthnSuccess)
                {
                    // one-time ipws are removed once used
                    if (((String)alIpwInfo.get(2)).equalsIgnoreCase("one-time") && !removeIpw((String)alIpwInfo.get(0)))
                        s_log.debug("authenticateAgent:error to remove ipw!");
                }
                else
                {
                    szOmsSeed = null;
                }
            }
            else
            {
                szOmsSeed = null;
            }
        }
        return szOmsSeed;
    }

    private void
        storeCurrentSession (String szAgentSeed, String szOmsSeed)
    {
        if (mapSession != null)
        {
          mapSession.put(szAgentSeed, szOmsSeed);
        }
    }

    private void
    removeCurrentSession (String szAgentSeed)
    {
        if (mapSession != null)
        {
          mapSession.remove(szAgentSeed);
        }
    }

    /**
     * Replies with the configured HTTPS port only when the repository reports an installed
     * password. It replies "-1" when the service is missing, the check throws, none is installed,
     * or the config manager or property is absent.
     */
    private void handleQueryOMSMode(HttpServletResponse response) throws IOException {
    String strRet = "-1";
    boolean bSecure = false;
    ConnectionService connectionService = getConnectionService();
    if (connectionService != null)
    {
      try
      {
        SecRepOperation secRepOp = new SecRepOperation();
        bSecure = secRepOp.isIpwInstalled(true, null, null, null, connectionService, null);
        s_log.debug("handleQueryOMSMode:isSecure = " + bSecure);
      }
      catch (Exception ex)
      {
        s_log.debug("handleQueryOMSMode:SecRepOperation.isIpwInstalled() failed");
        s_log.debug("handleQueryOMSMode:exception:" + ex.getMessage());
      }
    }
    if (bSecure)
    {
      ConfigManager configMgr = ConfigManager.getInstance(m_config.
          getServletContext());
      if (configMgr != null)
        strRet = configMgr.getProperty("oracle.sysman.emSDK.svlt.ConsoleServerHTTPSPort");
        else
      {
        s_log.debug("handleQueryOMSMode: null configMgr!");
      }
      s_log.debug("handleQueryOMSMode:getProperty: Secure port = " + strRet);

      // A missing property falls back to "-1", so the agent always receives a value.
      if (strRet == null)
        strRet = "-1";
    }
    s_log.debug("handleQueryOMSMode: Secure port = " + strRet);
    OutputStream out = response.getOutputStream();
    if (out != null)
    {
      returnServerRes(out, strRet);
      out.close();
    }
    return;
  }

/**
 * Stores the agent key for the given host and port in the repository.
 */
  private String storeAgentKeytoRep(String phost, String pport, String pagtKey) {

    s_log.debug("storeAgentKeytoRep: host    = "+phost);
    s_log.debug("storeAgentKeytoRep: port    = "+pport);
    s_log.debug("storeAgentKeytoRep: key = <hidden>");
    ConnectionService connectionService = getConnectionService();
    SecRepOperation secRepOp = new SecRepOperation();
    // Returns the repository's status string; doGet counts only "OK" as success.
    return secRepOp.storeAgentKey(phost, pport, pagtKey, connectionService);
  }

   /**
    * Scans every password row for one whose first column equals pwdIndex. On a match it appends
    * columns 0, 1, 3 and 4 to the caller's list and returns true. It returns false when there is
    * no service, the query throws, there are no rows or nothing matches.
    */
   private boolean isValidPwdIdx(String pwdIndex, ArrayList alIpwInfo) 
    {
    boolean bRet = false;
      ConnectionService connectionService = getConnectionService();
      if(connectionService!= null){
    ArrayList alIpw=null;

    try
    {
      SecRepOperation secRepOp = new SecRepOperation();
      alIpw = secRepOp.getIpwRows(true, null, null, null, connectionService, null);
    }
    catch (Exception ex)
    {
      s_log.debug("isValidPwdIdx: Exception in SecRepOperation.getIpwRows");
      s_log.debug("isValidPwdIdx : " + ex.getMessage());
      return false;
    }

    if (alIpw == null || alIpw.size() <= 0)
    {
      return false;
    }
    int idx = alIpw.size();
    for (int i = 0; i < idx; i++)
    {
        ArrayList ali = (ArrayList)alIpw.get(i);
        String strIndex = (String)ali.get(0);
        if (pwdIndex.equals(strIndex))
        {
            //found
            s_log.debug("isValidPwdIdx: is valid pwd index");
            // The order of these four adds defines the positions that authenticateAgent reads
            // (password at 1, usage type at 2, date at 3).
            alIpwInfo.add(strIndex);
            alIpwInfo.add(ali.get(1));
            alIpwInfo.add(ali.get(3));
            alIpwInfo.add(ali.get(4));
            s_log.debug("isValidPwdIdx: alIpwInfo done");
            return true;
        }
    }
      }
    return bRet;
    }

    private boolean removeIpw(String ipwId)
    {

        boolean bRet = false;
        ConnectionService connectionService = getConnectionService();
        if(connectionService!= null){
            SecRepOperation secRepOp = new SecRepOperation();
            // Returns the repository's result; false is returned only when no connection service
            // exists.
            return secRepOp.removeIpwRow(ipwId, true, null, null, null, connectionService, null);
        }
        return bRet;
    }

    /**
     * Returns true at the first character that is neither a letter, a digit nor in icl. For
     * example, "my-host.example" gives false and "a b" gives true at index 1. An empty host gives
     * false.
     */
    private boolean checkInvalidCharacterHost(String ein,String icl) {
        char[] ca = ein.toLowerCase().toCharArray();
        boolean bcharfound = false;
        int ictr = 0;
        for  ( int i = 0; i < ein.length();i++)
        {
            boolean blval = false;
            if (Character.isLetter(ca[i])) {
                ictr++;
                blval = true;
            } else if (Character.isDigit(ca[i])) {
                ictr++;
                blval = true;
            } else if (icl.indexOf(ca[i]) != -1) {
                blval = true;
            }
            if (blval == false) {
                bcharfound = true;
                s_log.debug("Invalid character in hostname at index :"+i );
                return bcharfound;

            }
        }
        return bcharfound;

    }//checkInvalidCharacterHost

    /**
     * Returns true at the first non-digit, so "80a" gives true at index 2. An empty port gives
     * false, which is why doGet separately requires a non-empty port.
     */
    private boolean checkInvalidCharacterPort(String ein) {
        char[] ca = ein.toLowerCase().toCharArray();
        boolean bcharfound = false;
        int ictr = 0;
        for  ( int i = 0; i < ein.length();i++)
        {
            boolean blval = false;
            if (Character.isDigit(ca[i])) {
                ictr++;
                blval = true;
            }
            if (blval == false) {
                bcharfound = true;
                s_log.debug("Invalid character in port at index :"+i );
                return bcharfound;

            }
        }
        return bcharfound;

    }//checkInvalidCharacterPort
}
