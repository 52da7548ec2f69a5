/*
 * Command-line tool with three modes: -noauth stores the digest of a new IPW, -auth checks a
 * repository user password, and -set_pwd checks that password and then stores a new IPW. The
 * constructor loads repository connection settings like InsertIpwRow and, if the propertiesFile
 * system property is set, reads emdWalletDest to locate an inspwd file. storeIPWDigest either
 * writes a new persistent row through execSQL or, when a row already exists, only authenticates
 * against the stored rows. Process exit codes follow the methods' results: 0 success, 1 failure or
 * error, 2 failed authentication.
 */
package oracle.sysman.eml.sec.rep;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.NoSuchAlgorithmException;
import java.sql.Date;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Properties;

import oracle.sysman.emSDK.conf.ConfigManager;
import oracle.sysman.eml.sec.util.SecConstants;
import oracle.sysman.eml.sec.util.SecUtil;
import oracle.sysman.util.crypt.Verifier;

import org.apache.log4j.Category;

/**
 * supports setting IPW, auth, set password
 *
 */
public class InstallPassword implements SecConstants
{
    /**
     * Fixed at false, so saveInstallPassword and the debug logging guarded by it are not reached.
     */
    private boolean DEBUG = false;

    private Properties m_repProp = null;

    private String m_password_file = null;

    private String m_connectDescriptor = null;

    private String m_username = null;
    private String m_password = null;
    private String m_emKey = null;
    private String walletDestination = null;

    public static final Category m_log      = Category.getInstance("sec.InstallPassword");            

    public InstallPassword()
    {
	try {
	    // Optional; it is the only source of the wallet destination and thus of m_password_file.
	    String propertiesFile = (String)System.getProperties().get("propertiesFile");

	    String repositoryPropertiesFile = (String)System.getProperties().get("repositoryPropertiesFile");
	    
	    if (repositoryPropertiesFile==null || repositoryPropertiesFile.length()<=0)
		throw new Exception("no property repositoryPropertiesFile");

	    m_repProp = ConfigManager.processProperties(repositoryPropertiesFile);

	    m_connectDescriptor = m_repProp.getProperty("oracle.sysman.eml.mntr.emdRepConnectDescriptor");
	    if (m_connectDescriptor == null || m_connectDescriptor.length() < 1) {
	    String HOST = m_repProp.getProperty("oracle.sysman.eml.mntr.emdRepServer");
	    String PORT = m_repProp.getProperty("oracle.sysman.eml.mntr.emdRepPort");
	    String SID = m_repProp.getProperty("oracle.sysman.eml.mntr.emdRepSID");

	    m_connectDescriptor = MessageFormat.format("(DESCRIPTION=(ADDRESS_LIST=(ADDRESS=(PROTOCOL=TCP)(HOST={0})(PORT={1})))(CONNECT_DATA=(SID={2})))",
						       new Object[]{HOST,
								    PORT,
								    SID});
	    }

	    m_username = m_repProp.getProperty("oracle.sysman.eml.mntr.emdRepUser");
	    // m_password is still null here, so it always comes from the properties; main may replace
	    // it afterwards with a decyphered root password.
	    if (m_password == null)
		m_password = m_repProp.getProperty("oracle.sysman.eml.mntr.emdRepPwd");

	    try {
		m_emKey = ConfigManager.readEmKeyFromFile(m_repProp.getProperty("oracle.sysman.emkeyfile"));
	    } catch (Exception e) {
		m_log.debug("emkey not found in file system , key should be present in repository "+e.toString());
		m_emKey = null;
	    }

	    if (propertiesFile==null || propertiesFile.length()<=0)
		;
	    else {
		File f = new File(propertiesFile);
		FileInputStream fis = new FileInputStream(f);
		Properties props = new Properties();

		props.load(fis);
		fis.close();

		walletDestination = (String)props.get("emdWalletDest");
		// For example emdWalletDest "/w" gives the file "/w/inspwd".
		if (walletDestination != null)
		    m_password_file = walletDestination + "/inspwd";
	    }
	} catch (Exception e) {
	    m_log.error(e.toString());
	    System.exit(1);
	}
    }

    /**
     * digest is the MD5 of root_passwd; when autoAuth is false and a row is already installed,
     * nothing is written and the result is authenticateSecUser's code (0, 1 or 2). Otherwise
     * execSQL writes the row and 0 is returned only if the write succeeds.
     */
    public int storeIPWDigest(String root_passwd, boolean autoAuth) throws Exception 
    {
	int rc_val = 1;
	boolean toExecSQL = true;

	String digest = getDigest(root_passwd);

	if (DEBUG)
	    saveInstallPassword(digest);

	String url = "jdbc:oracle:thin:@" + m_connectDescriptor;

	// an already installed IPW must be matched before it is replaced
	if (!autoAuth) {
	    if (new SecRepOperation().isIpwInstalled(false, url, m_username,
						     m_password, null,
						     m_emKey)) {
		// No write follows even when the digest matches an existing row.
		toExecSQL = false;
		rc_val = authenticateSecUser(digest, url);
	    }
	}

	if (toExecSQL && execSQL(url, digest))
	    rc_val = 0;
	return rc_val;
    }

    public int storeIPWDigest(String root_passwd) throws Exception 
    {
	return storeIPWDigest(root_passwd, false);
    }

    /**
     * Returns 2 when the auth password is rejected, 0 when the new digest is stored, 1 otherwise;
     * autoAuth true skips the installed-row check because the password was already verified.
     */
    public int storeIPWDigest(String authPwd, String newPwd) throws Exception
    {
	int rc_val = 1;
	int ret = authenticateSysmanPassword(authPwd);
	if (ret == 0) {
	    if (storeIPWDigest(newPwd, true) == 0)
		rc_val = 0;
	} else
	    rc_val = 2;
	return rc_val;
    }

    public int authenticateSysmanPassword(String authPwd) throws Exception
    {
	String url = "jdbc:oracle:thin:@" + m_connectDescriptor;
	SecRepOperation secRep = new SecRepOperation();

	// The returned int becomes main's exit status in -auth mode.
	return secRep.checkSysmanPwd(url, m_username, authPwd);
    }

    // writes the initial persistent IPW row
    private boolean execSQL(String url, String ipw) throws Exception
    {
	String[] ipwParams = new String[4];

	// ipw is already the password digest, so slot 0 holds the digest of the digest and slot 1 the
	// single digest, the same layering InsertIpwRow uses; the null date gives a row without
	// expiration.
	String repip = getDigest(ipw);
	String desc = getInitDesc();
	String type = "persistent";

	ipwParams[0] = repip;
	ipwParams[1] = ipw;
	ipwParams[2] = desc;
	ipwParams[3] = type;

	SecRepOperation secRep = new SecRepOperation();

	boolean ipwWrite = secRep.ipwWrite(url, m_username, m_password,
					   ipwParams, null, m_emKey);
	if (DEBUG)
	m_log.debug("execSQL: ipwWrite: ret ="+ipwWrite);

	return ipwWrite;
    }

    private void saveInstallPassword(String ipwDigest) throws Exception
    {
	// With no wallet destination configured, only a debug message is logged.
	if (m_password_file != null) {
	    FileOutputStream fos = new FileOutputStream(new File(m_password_file));
	    fos.write(ipwDigest.getBytes());
	} else
	    m_log.debug("getAdminFingerprint: no file!");
    }

    // MD5 digest of the given password
    private String getDigest(String root_passwd) throws NoSuchAlgorithmException
    {
	String[] passwds = new String[1];
	passwds[0] = root_passwd;

	// Verifier.getMD5String takes an array, here holding the single password.
	return Verifier.getMD5String(passwds);
    }

    // 0: matching row found and not expired, 2: no match or expired, 1: no rows
    private int authenticateSecUser(String digest, String url) throws Exception 
    {
	int rc_val = 1;
	ArrayList alIpwRow = null;

	SecRepOperation secRepOp = new SecRepOperation();
	alIpwRow = secRepOp.getIpwRows(false, url,
				       m_username, m_password, null,
				       m_emKey);

	// A result of 1 is kept only when the query returns no rows; once rows exist the default
	// becomes 2 and the first row whose column 1 matches decides.
	if (alIpwRow != null && alIpwRow.size() > 0) {
	    if (DEBUG)
		m_log.debug("authenticateSecUser:alIpwRow.size = "+alIpwRow.size());
	    Date nowDate = new Date(System.currentTimeMillis());
	    rc_val = 2;
	    for (int i=0;i<alIpwRow.size();i++) {
		ArrayList alOneRow = (ArrayList)alIpwRow.get(i);
		if (DEBUG)
		    m_log.debug("authenticateSecUser: alOneRow = "+alOneRow);
		// Column 1 holds the single digest written in slot 1 by execSQL, so it is compared with
		// the password's digest; column 4 holds the expiration date.
		String repIpw = (String)((ArrayList)alIpwRow.get(i)).get(1);
		if (DEBUG)
		    m_log.debug("authenticateSecUser: repIpw = "+repIpw);
		if (digest.equals(repIpw)) {
		    Date expDate = (Date)((ArrayList)alIpwRow.get(i)).get(4);
		    // a row without expiration date never expires
		    if (expDate == null) {
			rc_val = 0;
			break;
		    }

		    // An expiration earlier than the current time rejects the match with 2.
		    if (expDate.compareTo(nowDate) < 0) {
			rc_val = 2;
			break;
		    }

		    if (DEBUG)
			m_log.debug("authenticateSecUser: ipwDate valid");

		    rc_val = 0;
		    break;
		}
	    }
	}

	return rc_val;
    }

    private String getInitDesc() 
    {
	String HOST = m_repProp.getProperty("oracle.sysman.emSDK.svlt.ConsoleServerHost");
	String PORT = m_repProp.getProperty("oracle.sysman.emSDK.svlt.ConsoleServerPort");

	// For example host h and port 7777 give "OMS:<h:7777>:Initial IPW".
	return "OMS:<" + HOST + ":" + PORT + ">:" + "Initial IPW";
    }

    public static void main( String args[] )
    {
	int rc_val = 1;

        SecUtil.initLogging();

	if (args.length > 0) {
	    try {
		InstallPassword secMgr = new InstallPassword();
		// With -pwd the password comes from args[2], and the root password is replaced only when
		// -root_pwd follows with a value; otherwise both are prompted and the second is passed
		// through Verifier.decypher.
		if (args[0].equalsIgnoreCase("-noauth")) {
		    String[] passwds = new String[2];
		    if (args.length > 3 && args[1].equalsIgnoreCase("-pwd")) {
			passwds[0] = args[2];
			if (args.length > 4 && args[3].equalsIgnoreCase("-root_pwd")) {
			    String cyphString = args[4];
			    secMgr.m_password = Verifier.decypher(cyphString);
			}
		    } else {
			passwds = SecUtil.passwdRead(new String[] {"Enter password", "Enter obfuscated root password"});
			secMgr.m_password = Verifier.decypher(passwds[1]);
		    }
		    rc_val = secMgr.storeIPWDigest(passwds[0]);
		} else if (args[0].equalsIgnoreCase("-auth")) {
		    String sysmanPassword = null;
		    if (args.length > 1 && args[1].equalsIgnoreCase("-auth_pwd"))
			sysmanPassword = args[2];
		    else
			sysmanPassword = SecUtil.passwdRead("Enter auth password");
		    rc_val = secMgr.authenticateSysmanPassword(sysmanPassword);
		} else if (args[0].equalsIgnoreCase("-set_pwd")) {
		    String[] passwds = new String[2];
		    // The auth password comes from args[2]; the new password comes from args[4] after
		    // -new_pwd or is prompted, and without -auth_pwd both are prompted.
		    if (args.length > 3 && args[1].equalsIgnoreCase("-auth_pwd")) {
			passwds[0] = args[2];
			if (args.length > 4 && args[3].equalsIgnoreCase("-new_pwd")) {
			    passwds[1] = args[4];
			} else
			    passwds[1] = SecUtil.passwdRead("Enter new password");
		    } else {
			passwds = SecUtil.passwdRead(new String[] {"Enter auth password", "Enter new password"});
		    }
		    rc_val = secMgr.storeIPWDigest(passwds[0], passwds[1]);
		}
	    } catch (Exception e) {
		// An exception in any mode ends the process with status 1.
		m_log.error(e.toString());
		System.exit(1);
	    }
	} else {
	    m_log.info("InstallPassword: wrong args!");
	}

	// An unrecognised first argument leaves rc_val at 1.
	System.exit(rc_val);
    }
}
