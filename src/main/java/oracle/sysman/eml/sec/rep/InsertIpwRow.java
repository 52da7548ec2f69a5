/*
 * Reads repository connection settings from the properties file named by the system property
 * repositoryPropertiesFile, then writes one IPW row through SecRepOperation.ipwWrite. The
 * constructor resolves the connect descriptor, user, password and optional emKey, and insertIpw
 * hashes the given password before the write. main checks the four arguments and exits with 0 on a
 * successful write and 1 otherwise.
 */
package oracle.sysman.eml.sec.rep;

import java.sql.Date;
import java.text.MessageFormat;
import java.util.Properties;

import oracle.sysman.emSDK.conf.ConfigManager;
import oracle.sysman.eml.sec.util.SecConstants;
import oracle.sysman.eml.sec.util.SecUtil;

import org.apache.log4j.Category;

public class InsertIpwRow implements SecConstants
{
    private Properties m_repProp = null;

    private String m_connectDescriptor = null;

    private String m_username = null;
    private String m_password = null;
    private String m_emKey = null;

    public static final Category m_log      = Category.getInstance("sec.InsertIpwRow");            

    public InsertIpwRow()
    {
	// Any failure while loading settings logs the error and ends the process with status 1, so no
	// half-configured instance is returned.
	try {
	    String repositoryPropertiesFile = (String)System.getProperties().get("repositoryPropertiesFile");
	    
	    if (repositoryPropertiesFile==null || repositoryPropertiesFile.length()<=0)
		throw new Exception("no property repositoryPropertiesFile");

	    m_repProp = ConfigManager.processProperties(repositoryPropertiesFile);

	    m_connectDescriptor = m_repProp.getProperty("oracle.sysman.eml.mntr.emdRepConnectDescriptor");
	    // Without an explicit descriptor, one is built from server, port and SID; for example host
	    // h, port 1521, SID s gives ...(HOST=h)(PORT=1521)...(SID=s).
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
	    m_password = m_repProp.getProperty("oracle.sysman.eml.mntr.emdRepPwd");
	    
	    try {
		// A missing emKey file is not fatal; a null key is passed on to ipwWrite.
		m_emKey = ConfigManager.readEmKeyFromFile(m_repProp.getProperty("oracle.sysman.emkeyfile"));
	    } catch (Exception e) {
		m_log.debug("emkey not found in file system , key should be present in repository "+e.toString());
		m_emKey = null;
	    }
	} catch (Exception e) {
	    m_log.error(e.toString());
	    System.exit(1);
	}
    }

    public int insertIpw(String[] args) throws Exception
    {
	int ret = 1;
	// Date.valueOf accepts only yyyy-mm-dd and throws IllegalArgumentException otherwise, which
	// main catches, giving exit status 1.
	Date expDate = java.sql.Date.valueOf(args[3]);
	String[] ipwParams = new String[4];

	// Slot 1 gets the MD5 of the password and slot 0 the MD5 of that MD5 string; slots 2 and 3 are
	// the description and type.
	String md5Str = SecUtil.getMD5Str(args[0]);
	ipwParams[0] = SecUtil.getMD5Str(md5Str);
	ipwParams[1] = md5Str;
	ipwParams[2] = args[1];
	ipwParams[3] = args[2];

	String url = "jdbc:oracle:thin:@"+m_connectDescriptor;
	SecRepOperation secRep = new SecRepOperation();

	if (secRep.ipwWrite(url, m_username, m_password, ipwParams,
			    expDate, m_emKey))
	    ret = 0;

	return ret;
    }

    public static void main(String args[])
    {
	int ret = 1;

	SecUtil.initLogging();
	// Only the date's length is checked here; its format is checked later by Date.valueOf.
	if (args.length != 4 || args[3].length() != 10) {
	    m_log.debug("Input Parameter: Pwd, Desc, type(persistent/one-time), date(yyyy-mm-dd) ");
	} else {
	    try {
		InsertIpwRow secputil = new InsertIpwRow();
		ret = secputil.insertIpw(args);
	    } catch (Exception e) {
		m_log.error(e.toString());
	    }
	}
	System.exit(ret);
    }
}
