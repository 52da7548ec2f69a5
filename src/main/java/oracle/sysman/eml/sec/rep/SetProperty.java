/*
 * Changes one existing key in a properties file whose path is taken from the
 * repositoryPropertiesFile system property, and provides a command-line entry that sets the
 * console HTTPS port key. The constructor reads the path once. Each setPropertyValue call then
 * loads the whole file, replaces the one value and writes the file back.
 */
package oracle.sysman.eml.sec.rep;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

import oracle.sysman.eml.sec.util.SecUtil;

import org.apache.log4j.Category;

public class SetProperty 
{
	public static final String HTTPS_PORT = "oracle.sysman.emSDK.svlt.ConsoleServerHTTPSPort";
	public static final String REP_PROP = "repositoryPropertiesFile";
	String  repostoryProperties = null;
	
	public static final Category m_log = Category.getInstance("sec.SetProperty");
    
	public SetProperty() throws Exception
	{
		Properties props = System.getProperties();
		repostoryProperties = (String) props.get(REP_PROP);
		
		// Fails at construction, before any file is opened, when the system property is absent or
		// empty.
		if ((repostoryProperties == null) || (repostoryProperties.length() <= 0))  
        {
           throw new Exception("no property "+REP_PROP);
        }
	}
	
	public void setHTTPSPort(String a_port) throws FileNotFoundException,
			IOException {
		setPropertyValue(HTTPS_PORT, a_port);
	}
	public void setPropertyValue(String a_propName, String a_propValue) throws FileNotFoundException,
			IOException {

		Properties ps = new Properties();

		FileInputStream in = new FileInputStream(repostoryProperties);
		try {
			ps.load(in);
		} finally {
			in.close();
		}

		// Only keys already present in the file can be changed; a missing key raises IOException
		// and leaves the file untouched.
		if (ps.getProperty(a_propName) == null)
			throw new IOException("https port not found in file");

		ps.setProperty(a_propName, a_propValue);

		// Properties.store rewrites the whole file, so the original comments and key order are not
		// kept.
		FileOutputStream out = new FileOutputStream(repostoryProperties);
		try {
			ps.store(out, null);
		} finally {
			out.close();
		}
	}
	
	/**
	 * Expects exactly one argument, the port. Exits with 0 on success and with 1 on a wrong
	 * argument count or any logged error.
	 */
	public static void main(String[] args) {
		int status = 0;
		SecUtil.initLogging();
		if (args.length == 1) 
		{ 
		   try { 	
			   
			String  httpsPort = args[0];
			
			SetProperty sp = new SetProperty();
			sp.setHTTPSPort(httpsPort);
		 	
		   } catch (Exception e) {
			   m_log.error(e.toString());
			   status = 1;
		   }
		}
		else
		{
		   m_log.info("InstallPassword: wrong args!");
		   status = 1;
		}
		System.exit(status);
	}

}
