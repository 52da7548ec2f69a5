/*
 * Command-line helper that configures, verifies and moves the emkey between a file and the
 * management repository. The constructor reads emoms.properties under the ConfigDir system
 * property, builds the repository connect descriptor and loads the message bundle. main then reads
 * a password, opens a connection with auto-commit off through getConnection, and dispatches on the
 * option words, printing a localized result. Most paths end in System.exit: 0 or a normal return
 * on success, 1 on a handled failure, 2 for bad options, and 4 when any other exception reaches
 * main. -verify exits with its status code instead.
 */
package oracle.sysman.eml.sec.rep;

import java.sql.DriverManager;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.Properties;
import java.util.ResourceBundle;

import oracle.jdbc.OracleConnection;
import oracle.sysman.emSDK.conf.ConfigManager;
import oracle.sysman.emSDK.conf.EmKeyException;
import oracle.sysman.eml.sec.util.SecConstants;
import oracle.sysman.eml.sec.util.SecUtil;
import oracle.sysman.resources.MntrResourceBundle;

/**
 * The EmKeyUtil provides method to be invoked by emkey.
 *
 **/

public class
EmKeyUtil
  implements SecConstants
{
  /**
   * Option words are compared with equalsIgnoreCase in main, so -CONFIG is accepted as well.
   */
  private static final
  String CONFIG_OPTION         = "-config";

  private static final
  String VERIFY_OPTION         = "-verify";

  private static final
  String COPY_TO_REPOS_OPTION   = "-copy_to_repos";
  
  private static final
  String REMOVE_FROM_REPOS_OPTION   = "-remove_from_repos";

  private static final
  String REPOS_OPTION          = "-repos";

  private static final
  String EM_KEY_OPTION         = "-emkey";

  private static final
  String EM_KEY_FILE_OPTION    = "-emkeyfile";

  private static final
  String NO_EM_KEY_FILE_OPTION = "-no_emkeyfile";

  private static final
  String FORCE_OPTION          = "-force";

  /**
   * Directory prefix from the ConfigDir system property. File names are appended without a
   * separator, so it must end with one, e.g. "/em/config/" + "emoms.properties".
   */
  private String m_configDir = null;
  private Properties m_repProp = null;
  private String m_connectDescriptor = null;
  private String m_username = null;
  /**
   * Emkey file path already recorded in emoms.properties, or null if none. checkEmKeyFile and
   * isForceOptionRequired compare against it.
   */
  private String m_emkeyfile = null;
  private ResourceBundle m_resourceBundle = null;

  /**
   * Results of -verify, which main also uses as the process exit code. EMKEY_STATUS_FATAL is also
   * the exit code when an unexpected exception reaches main.
   */
  private static final int EMKEY_STATUS_OK = 0;
  private static final int EMKEY_STATUS_UNSECURE = 1;
  private static final int EMKEY_STATUS_IN_REPOS = 2;
  private static final int EMKEY_STATUS_ERROR = 3;
  private static final int EMKEY_STATUS_FATAL = 4;

  /**
   * Codes for getConfigEmKeyMessage. The remove and copy codes continue the numbering from 7, so
   * all of them stay distinct within that one switch.
   */
  private static final int EMKEY_CONFIG_DONE = 0;
  private static final int EMKEY_CONFIG_FILE_ERROR = 1;
  private static final int EMKEY_CONFIG_FILE_EMKEY_ERROR = 2;
  private static final int EMKEY_CONFIG_EMKEY_ERROR = 3;
  private static final int EMKEY_CONFIG_REPOS_ERROR = 4;
  private static final int EMKEY_CONFIG_FORCE_ERROR = 5;
  private static final int EMKEY_CONFIG_FAILED = 6;
  
  private static final int REMOVE_EMKEY_DONE = 7;
  private static final int REMOVE_EMKEY_ERROR = 8;
  private static final int EMKEY_ALREADY_REMOVED = 9;
  
  private static final int COPY_EMKEY_DONE = 10;
  private static final int COPY_EMKEY_ERROR = 11;
  private static final int EMKEY_ALREADY_COPIED = 12;

  /** 
   * Constructor EmKeyUtil
   */
  public EmKeyUtil() throws Exception
  {
    // Create the repository connect descriptor
    m_configDir = (String)System.getProperties().get("ConfigDir");
    // Without ConfigDir nothing can be located, so construction fails and main reports it through
    // its outer catch with exit code 4.
    if (m_configDir != null && m_configDir.length() > 0)
    {
      m_repProp =  ConfigManager.processProperties(m_configDir+"emoms.properties");
      
      m_connectDescriptor = m_repProp.getProperty("oracle.sysman.eml.mntr.emdRepConnectDescriptor");
      // An explicit connect descriptor wins; otherwise one is assembled from server, port and SID.
      // E.g. host db1, port 1521, SID emrep gives
      // (DESCRIPTION=(ADDRESS_LIST=(ADDRESS=(PROTOCOL=TCP)(HOST=db1)(PORT=1521)))(CONNECT_DATA=(SID=emrep))).
      if ((m_connectDescriptor == null) || (m_connectDescriptor.length() < 1))
      {
        String host  = m_repProp.getProperty("oracle.sysman.eml.mntr.emdRepServer");
        String port = m_repProp.getProperty("oracle.sysman.eml.mntr.emdRepPort");
        String sid  = m_repProp.getProperty("oracle.sysman.eml.mntr.emdRepSID");
        String connectDescriptor = "(DESCRIPTION=" +
                                   "(ADDRESS_LIST=" +
                                     "(ADDRESS=" +
                                       "(PROTOCOL=TCP)" +
                                       "(HOST={0})" +
                                       "(PORT={1})" +
                                     ")" +
                                   ")" +
                                   "(CONNECT_DATA=" +
                                     "(SID={2})" +
                                   ")" +
                                 ")";

         Object[] connectDescriptorArgument = {
           host, port, sid};
         m_connectDescriptor = MessageFormat.format(connectDescriptor,
           connectDescriptorArgument);
      }
      m_username = m_repProp.getProperty("oracle.sysman.eml.mntr.emdRepUser");
      m_emkeyfile = 
	m_repProp.getProperty("oracle.sysman.emkeyfile");
      // The bundle locale comes from the emctl nls properties in the same emoms.properties, which
      // EmctlNlsUtil reads.
      m_resourceBundle = new 
	EmctlNlsUtil(m_repProp).getBundle(MntrResourceBundle.class.getName());
    }
    else
    {
      throw new Exception("ConfigDir property not set");
    }
  }

  public String getStatusEmKeyMessage(int status)
  {
    String message = null;
    // Maps a -verify status to its bundle text. The fatal case uses a fixed English string, and
    // unknown codes get a fixed fallback rather than an exception.
    switch (status)
    {
      case EMKEY_STATUS_OK :
	message = m_resourceBundle.getString("EMKEY_STATUS_OK");
      break;
      case EMKEY_STATUS_UNSECURE : 
	message = m_resourceBundle.getString("EMKEY_STATUS_UNSECURE");
      break;
      case EMKEY_STATUS_IN_REPOS : 
	message = m_resourceBundle.getString("EMKEY_STATUS_IN_REPOS");
      break;
      case EMKEY_STATUS_ERROR : 
	message = m_resourceBundle.getString("EMKEY_STATUS_ERROR");
      break;
      case EMKEY_STATUS_FATAL : 
	message = "FATAL ERROR";
      break;
      default:
        message = "ERROR : MESSAGE NOT FOUND";
    }
    return message;
  }

  public String getConfigEmKeyMessage(int status, String file)
  {
    String message = null;
    switch (status)
    {
      case EMKEY_CONFIG_DONE :
	message = m_resourceBundle.getString("EMKEY_CONFIG_DONE");
      break;
      case EMKEY_CONFIG_FILE_ERROR : 
        message = m_resourceBundle.getString("EMKEY_CONFIG_FILE_ERROR");
	// The bundle text is used as a MessageFormat pattern, with the emkey file path as argument
	// {0}.
	MessageFormat formatter = new MessageFormat(message);        
	Object[] formatterArgument = {
	  file};
	message = formatter.format(formatterArgument);
      break;
      case EMKEY_CONFIG_FILE_EMKEY_ERROR : 
        message = m_resourceBundle.getString("EMKEY_CONFIG_FILE_EMKEY_ERROR");
	MessageFormat formatterFileEmKeyError = new MessageFormat(message);        
	Object[] formatterFileEmKeyErrorArgument = {
	  file};
	message = formatterFileEmKeyError.format(formatterFileEmKeyErrorArgument);
      break;
      case EMKEY_CONFIG_EMKEY_ERROR : 
	message = m_resourceBundle.getString("EMKEY_CONFIG_EMKEY_ERROR");
      break;
      case EMKEY_CONFIG_REPOS_ERROR : 
	message = m_resourceBundle.getString("EMKEY_CONFIG_REPOS_ERROR");
      break;
      case EMKEY_CONFIG_FORCE_ERROR : 
	message = m_resourceBundle.getString("EMKEY_CONFIG_FORCE_ERROR");
	// Here argument {0} is the literal text <options>, not the file path.
	Object[] formatterForceErrorArgument = {
	  "<options>"};
	MessageFormat formatterForceError = new MessageFormat(message);
	message = formatterForceError.format(formatterForceErrorArgument);

      break;
      case EMKEY_CONFIG_FAILED : 
	message = m_resourceBundle.getString("EMKEY_CONFIG_FAILED");
      break;
      case REMOVE_EMKEY_DONE : 
	message = m_resourceBundle.getString("REMOVE_EMKEY_DONE");
      break;
      case REMOVE_EMKEY_ERROR : 
	message = m_resourceBundle.getString("REMOVE_EMKEY_ERROR");
      break;
      case EMKEY_ALREADY_REMOVED : 
	message = m_resourceBundle.getString("EMKEY_ALREADY_REMOVED");
      break;
      case COPY_EMKEY_DONE : 
	message = m_resourceBundle.getString("COPY_EMKEY_DONE");
      break;
      case COPY_EMKEY_ERROR : 
	message = m_resourceBundle.getString("COPY_EMKEY_ERROR");
      break;
      case EMKEY_ALREADY_COPIED : 
	message = m_resourceBundle.getString("EMKEY_ALREADY_COPIED");
      break;
      default:
        message = "ERROR : MESSAGE NOT FOUND";
    }
    return message;
  }

  private String getSecureEmKeyMessage(String key)
  {
    return m_resourceBundle.getString(key);
  }

  // status codes of ConfigManager: file 0 = ok; repos 1, 2 and 3
  private int statusEmKey(OracleConnection conn) throws Exception
  {
    int status = EMKEY_STATUS_ERROR;
    int statusfile = ConfigManager.statusEmKeyInFile(conn);
    int statusrepos = ConfigManager.statusEmKeyInRepos(conn);
    // Example: repository status 1 with file status 0 yields EMKEY_STATUS_UNSECURE (exit 1).
    // Repository 1 with a non-zero file status yields EMKEY_STATUS_IN_REPOS (exit 2). Any
    // repository value other than 1, 2 or 3 leaves the initial EMKEY_STATUS_ERROR.
    if (statusrepos == 2)
    {
      if (statusfile == 0)
      {
	status = EMKEY_STATUS_OK;
      }
      else
      {
	status = EMKEY_STATUS_ERROR;
      }
    }
    else if (statusrepos == 1)
    {
      if (statusfile == 0)
      {
	status = EMKEY_STATUS_UNSECURE;
      }
      else
      {
	status = EMKEY_STATUS_IN_REPOS;
      }
    }
    else if (statusrepos == 3)
    {
        status = EMKEY_STATUS_FATAL;
    }
    
    return status;
  }

  /**
   * Records the chosen path by passing ConfigManager a one-entry Properties for emoms.properties.
   * It uses the same key that the constructor reads into m_emkeyfile.
   */
  private void addEmKeyFileProperty(String file)
  {
    Properties prop = new Properties();
    prop.setProperty("oracle.sysman.emkeyfile", file);
    ConfigManager.processProperties(m_configDir+"emoms.properties",null,prop);
  }

  /**
   * Deciphers the key given on the command line and sets it on the connection before writing the
   * file and recording its path. If setting it on the connection throws, no file is written.
   */
  private void configEmKey(OracleConnection conn, String emkeyfile , String emkeyparam)
    throws EmKeyException, SQLException
  {
    String emkey = ConfigManager.decypherEmKey(emkeyparam);
    ConfigManager.setEmKeyInConnection(conn,emkey);
    ConfigManager.writeEmKeyToFile(emkeyfile,emkey);
    addEmKeyFileProperty(emkeyfile);
  }

  private void configEmKeyFile(OracleConnection conn, String emkeyfile)
    throws EmKeyException, SQLException
  {
    try
    {
      String emkey = ConfigManager.readEmKeyFromFile(emkeyfile);
      ConfigManager.setEmKeyInConnection(conn,emkey);
    }
    catch (EmKeyException e)
    {
      // Read errors 6 and 3 are re-raised as code 5, which main reports as a problem with the key
      // inside the file rather than with a command-line key. Other codes pass through unchanged.
      if (e.getErrorCode() == 6 ||
	  e.getErrorCode() == 3)
      {
	throw new EmKeyException("The emkey in the file is invalid",5);
      }
      else throw e;
    }
    // Only reached when the key was read and set without an exception, so a failing file is never
    // recorded.
    addEmKeyFileProperty(emkeyfile);
  }

  private void configEmKeyFromRepos(OracleConnection conn, String emkeyfile)
    throws EmKeyException, SQLException
  {
    // Fetches the key through startupEmKey on this connection, then writes it to the file and
    // records the path.
    String emKey = ConfigManager.startupEmKey(conn, null);
    ConfigManager.writeEmKeyToFile(emkeyfile,emKey);
    addEmKeyFileProperty(emkeyfile);
  }
  
  private void removeEmKeyFromRepos(OracleConnection conn)
    throws EmKeyException, SQLException
  {
    int statusfile = ConfigManager.statusEmKeyInFile(conn);
    int statusrepos = ConfigManager.statusEmKeyInRepos(conn);
    // Removal runs only when the file status is 0 and the repository status is 1. Status 2 is
    // reported as already removed, and every other combination as an error. Every branch exits the
    // process, so main never prints its done message after this call.
    if (statusfile == 0 && statusrepos == 1)
    {
      ConfigManager.removeEmKeyFromRepos(conn);
      // getConnection turns auto-commit off, so the removal becomes permanent only through this
      // commit.
      conn.commit();
      System.out.println(getConfigEmKeyMessage(REMOVE_EMKEY_DONE,null));
      System.exit(0);
    }
    if (statusfile == 0 && statusrepos == 2)
    {
      System.out.println(getConfigEmKeyMessage(EMKEY_ALREADY_REMOVED,null));
      System.exit(0);
    }
    else
    {
      System.out.println(getConfigEmKeyMessage(REMOVE_EMKEY_ERROR,null));
      System.exit(1);
    }
  }
  
  private void copyEmKeyToReposFromFiles(OracleConnection conn)
    throws EmKeyException, SQLException
  {
    int statusfile = ConfigManager.statusEmKeyInFile(conn);
    int statusrepos = ConfigManager.statusEmKeyInRepos(conn);
    // Mirrors removal: copying runs for file 0 with repository 2, and repository 1 counts as
    // already copied. As with removal, every branch exits.
    if (statusfile == 0 && statusrepos == 2)
    {
      ConfigManager.copyEmKeyToReposFromFiles(conn);
      // Commit is required for the same auto-commit reason as in removal.
      conn.commit();
      System.out.println(getConfigEmKeyMessage(COPY_EMKEY_DONE,null));
      System.exit(0);
    }
    if (statusfile == 0 && statusrepos == 1)
    {
      System.out.println(getConfigEmKeyMessage(EMKEY_ALREADY_COPIED,null));
      System.exit(0);
    }
    else
    {
      System.out.println(getConfigEmKeyMessage(COPY_EMKEY_ERROR,null));
      System.exit(1);
    }
  }
  
  private static void printUsage()
  {
    System.out.println("Invalid options");
    // Exit code 2 separates bad options from operation failures, which exit with 1.
    System.exit(2);
  }

  private String checkEmKeyFile(String args)

  {
    String emkeyfile = null;
    // -no_emkeyfile means the file already recorded in emoms.properties, or ConfigDir plus
    // emkey.ora when none is recorded. Any other argument is taken as the path itself.
    if (NO_EM_KEY_FILE_OPTION.equalsIgnoreCase(args))
    {
      if (m_emkeyfile != null)
      {
	emkeyfile = m_emkeyfile;
      }
      else
      {
	emkeyfile = m_configDir+"emkey.ora"; 
      }
    }
    else
    {
      emkeyfile = args;
    }
    return emkeyfile;
  }

  private boolean isForceOptionRequired(String force_option, String emkeyfile)
    throws Exception
  {
    // A change of file needs -force. E.g. with /a/emkey.ora recorded and /b/emkey.ora given
    // without -force, this returns true and main stops with EMKEY_CONFIG_FORCE_ERROR. With -force,
    // no recorded file, or an equal path, it returns false.
    if (FORCE_OPTION.equalsIgnoreCase(force_option)) return false;
    if (m_emkeyfile == null) return false;
    if (m_emkeyfile.equals(emkeyfile)) return false;
    else return true;
  }

  public OracleConnection getConnection(String password) throws Exception
  {
    OracleConnection conn = null;
    try
    {
      Class.forName ("oracle.jdbc.OracleDriver");
      conn = (OracleConnection)DriverManager.getConnection("jdbc:oracle:thin:@"+m_connectDescriptor ,
	m_username, password);
      // Auto-commit is off, so the removal and copy paths commit explicitly.
      conn.setAutoCommit(false);
    }
    catch (Exception e)
    {   
      System.out.println("Invalid Password");
      System.out.println("caught Exception " + e.toString());
      System.exit(1);
    }
    return conn;
  }

  public static void
  main (
    String[]  args)
  {
    OracleConnection conn = null;
    String emkeyFile = null;
    int overrideCode = 0;
    

    try
    {
      EmKeyUtil emKeyUtil = new  EmKeyUtil();


      if (args.length < 1 )
      {
         printUsage();
      }
      else
      {
        // Are we configuring emkey
        if (CONFIG_OPTION.equalsIgnoreCase(args[0]))
        {
          // The password is prompted for only when a sub-option is present. With -config alone,
          // conn stays null and the dispatch below falls to printUsage.
          if (args.length >= 2)
          {
	    //the password is now read here
            conn = emKeyUtil.getConnection(SecUtil.passwdRead(""));
          }
	  // In the file-based forms, args[2] is the file path or -no_emkeyfile and args[3] the force
	  // word. The check runs before dispatch, so a refused file change exits before any key is
	  // touched.
	  if (args.length >= 4)   
	  {
	    // check emkeyfile 
	    emkeyFile = emKeyUtil.checkEmKeyFile(args[2]);
	    if (emKeyUtil.isForceOptionRequired(args[3],emkeyFile))
	    {
	      System.out.println(emKeyUtil.getConfigEmKeyMessage(EMKEY_CONFIG_FORCE_ERROR,emkeyFile));
	      System.exit(1);
	    }
	  }
	  try
	  {
	    // Each form is matched by both its option and its exact argument count. E.g. -config
	    // -emkey -no_emkeyfile -force KEY has 5 arguments and passes args[4] to configEmKey. The
	    // 2-argument remove and copy forms leave emkeyFile null, and a wrong count prints usage.
	    if (args.length == 4 && REPOS_OPTION.equalsIgnoreCase(args[1]))
	    {
	      emKeyUtil.configEmKeyFromRepos(conn,emkeyFile);
	    }
	    else if (args.length == 5 && EM_KEY_OPTION.equalsIgnoreCase(args[1]))
	    {
	      emKeyUtil.configEmKey(conn,emkeyFile,args[4]);
	    }
	    else if (args.length == 4 && EM_KEY_FILE_OPTION.equalsIgnoreCase(args[1]))
	    {
	      emKeyUtil.configEmKeyFile(conn,emkeyFile);
	    }
	    else if (args.length == 2 && REMOVE_FROM_REPOS_OPTION.equalsIgnoreCase(args[1]))
	    {
	      emKeyUtil.removeEmKeyFromRepos(conn);
	    }
	    else if (args.length == 2 && COPY_TO_REPOS_OPTION.equalsIgnoreCase(args[1]))
	    {
	      emKeyUtil.copyEmKeyToReposFromFiles(conn);
	    }
	    else 
	    {
	      printUsage();
	    }
	  }
	  catch (EmKeyException e)
	  {
	    overrideCode = 1;
	    int nCode = EMKEY_CONFIG_DONE;
	    // map EmKeyException error codes to messages
	    switch (e.getErrorCode())
	    {
	      case 2 :
		nCode = EMKEY_CONFIG_REPOS_ERROR;
	      break;
	      case 3 :
	      case 6 :
		nCode = EMKEY_CONFIG_EMKEY_ERROR;
	      break;
	      case 4 :
		nCode = EMKEY_CONFIG_FILE_ERROR;
	      break;
	      case 5 :
		nCode = EMKEY_CONFIG_FILE_EMKEY_ERROR;
	      break;
	      default:
		nCode = EMKEY_CONFIG_FAILED;
	    }
	    System.out.println(emKeyUtil.getConfigEmKeyMessage(nCode,emkeyFile));
	    System.exit(1);
	  }
	  // Reached only when no EmKeyException occurred, since the catch above exits.
	  if (overrideCode == 0)
	  {
	    System.out.println(emKeyUtil.getConfigEmKeyMessage(EMKEY_CONFIG_DONE,emkeyFile));
	  }
        }
        else if (VERIFY_OPTION.equalsIgnoreCase(args[0]))
        {
          if (args.length < 1 )
          {
             printUsage();
          }
          else
          {
	    // Prints the status text and exits with the status number, so scripts can test for 0 to 4
	    // directly.
	    int status = emKeyUtil.statusEmKey(emKeyUtil.getConnection(SecUtil.passwdRead("")));
	    System.out.println(emKeyUtil.getStatusEmKeyMessage(status));
	    System.exit(status);
          }
        }
        else
        {
          printUsage();
        }
      }
    }
    catch (Exception e)
    {
      System.out.println("Exception caught");
      System.err.println(e.getMessage());
      e.printStackTrace();
      System.exit (EMKEY_STATUS_FATAL);  
    }  
  }
}
