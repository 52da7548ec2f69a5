package oracle.sysman.eml.sec.rep;

import java.io.File;
import java.io.FileInputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.Properties;

import oracle.jdbc.OracleCallableStatement;
import oracle.sysman.emSDK.conf.ConfigManager;
import oracle.sysman.eml.sec.util.Obfuscate;
import oracle.sysman.eml.sec.util.SecConstants;
import oracle.sysman.eml.sec.util.SecUtil;
import oracle.sysman.util.crypt.Verifier;
import oracle.sysman.util.jdbc.JDBCUtil;

import org.apache.log4j.Category;

/**
  The AgentKeyUtil provides static methods to manage the storage of
  the key used to access the Repository.

  The keys are stored in the repository associated with the agent.
  AgentKeyUtil uses the management repository through the EM_SEC.set_agent_key
  procedure call to store the keys.

  Parameters:  <operation> <args>

  For Storing Key Value:
  _______________________

     Args:
        <operation>       -storeinrep (The operation to store the key in repository)
        <args>            <agentName> <agentHost> <encrypted key value>

          agentName       Name of the agent
          agentHost       Host of the agent
          key value       Encrypted key value

  For Storing Encrypted Key Value in Agent:
  _________________________________________

     Args:
        <operation>       -storetoagent (The operation to store the key in agent wallet)
        <args>            <encrypted key value>

          key value       Encrypted key value

  The options -getfromrep and -getfromagent are accepted but do nothing.

**/

public class
AgentKeyUtil
  implements SecConstants
{
  /**
   * Options are matched case-insensitively against args[0].
   */
  private static final
  String STORE_IN_REP_OPTION    = "-storeinrep";

  private static final
  String GET_FROM_REP_OPTION   = "-getfromrep";

  private static final
  String STORE_TO_AGENT_OPTION   = "-storetoagent";

  private static final
  String GET_FROM_AGENT_OPTION   = "-getfromagent";

  public static final
  Category m_log = Category.getInstance("sec.AgentKeyUtil");

  /**
    stores the key into the repository
    @param con             connection to the repository
    @param agentName       name of the agent
    @param agentHost       host of the agent
    @param key             key value to store
    @return                'true' on success
    @exception             SQLException on communication errors
  **/
  public static boolean
  storeInRepository (
    Connection  con,
    String      agentName,
    String      agentHost,
    String       key)
    throws SQLException
  {
    OracleCallableStatement st = null;

    try
    {
      // Parameters bind by position, so agentName, agentHost and key must stay in this 1, 2, 3
      // order.
      String sql =
        "BEGIN EM_SEC.SET_AGENT_KEY(?,?,?); END;";

      st = (OracleCallableStatement)con.prepareCall(sql);

      st.clearParameters();
      st.setString(1,agentName);
      st.setString(2,agentHost);
      st.setString(3,key);
      st.execute();

      // Success is reported only by returning; a failure surfaces as SQLException, never as false.
      // The statement is closed here, but the connection stays open for the caller to close.
      return true;
    }
    finally
    {
      JDBCUtil.close(st);
    }
  }

  /**
    retrieval of the key from the repository
    @return                always 'null'
  **/
  public static String
  getFromRepository ()
  {
    // Not implemented.
    return null;
  }

  /**
    stores the key in an agent-side wallet
    @param walletLocation  the key store location
    @param encryptedKey    encrypted key value
    @return                'true' if succeeded, 'false' otherwise
    @exception             Exception on errors while storing
  **/
  public static boolean
  storeOnAgent (String walletLocation,
                String encryptedKey)
    throws Exception
  {
    boolean   ok = false;
    String    keyLoc = walletLocation;

    if (keyLoc != null)
    {
       // The key goes to repoconn.ora inside walletLocation. With a null location nothing is
       // written and false is returned.
       ok = Obfuscate.storeObfuscatedKey(keyLoc+ "/repoconn.ora",  encryptedKey);
    }  
    else
    {
      m_log.info("storeOnAgent" + ": no key store location.");
    }

    return ok;
  }

  /**
    retrieval of the encrypted key from the agent store
    @return                always 'null'
  **/
  public static String
  getFromAgent ()
  {
    // Not implemented.
    return null;
  }  

  /**
    Gets a connection to the repository described by the properties file
    named in the repositoryPropertiesFile system property; the encrypted
    password is taken from the rootPassword system property
    @return connection for use
    @exception SQLException
  **/
  private static Connection
  getConnection()
    throws SQLException, Exception
  {
    Connection conn = null;
    String emRepUSER =  null;
    String emRepCONNDESC =  null;
    String emRepPASSWD =  null;
    String host  = null;
    String port = null;
    String sid  = null;
    String connStr = null;
    String key = null;

    /* Read our properties */
    String fname = (String)System.getProperties().get("repositoryPropertiesFile");
    // An unset or empty repositoryPropertiesFile property fails with "Repository details not
    // provided".
    if (fname != null && fname.length() > 0)
    {
      Properties prop = ConfigManager.processProperties(fname);

      // user name
      emRepUSER = prop.getProperty("oracle.sysman.eml.mntr.emdRepUser");

      // password will come as a Java arg
      key = System.getProperty("rootPassword");
          
      // The encrypted password must arrive as a non-empty rootPassword system property; otherwise
      // no connection is attempted.
      if (key !=null && key.length() > 0)
      {
        emRepPASSWD = Verifier.decypher(key);
      }
      else
      {
        String error = "EM repository password not provided";
        throw new Exception(error);
      }

      // check for explicitly given connect descriptor
      emRepCONNDESC = prop.getProperty("oracle.sysman.eml.mntr.emdRepConnectDescriptor");

      // An explicit connect descriptor takes precedence. Host, port and sid are read only when it
      // is absent or empty.
      if ((emRepCONNDESC != null) && (emRepCONNDESC.length() >= 1))
      {
        // The connect descriptor is explicitly given, use it directly to
        // connect, no need to read in values of host, port and sid.
        connStr = "jdbc:oracle:thin:@" + emRepCONNDESC;
      }
      else
      {
        // read in values, put together connect descriptor
        host = prop.getProperty("oracle.sysman.eml.mntr.emdRepServer");
        port = prop.getProperty("oracle.sysman.eml.mntr.emdRepPort");
        sid = prop.getProperty("oracle.sysman.eml.mntr.emdRepSID");

        // MessageFormat fills {0}, {1} and {2} with host, port and sid. With "dbhost", "1521" and
        // "orcl" this yields (HOST=dbhost)(PORT=1521) and (SID=orcl) inside the descriptor.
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
                    host,
                    port,
                    sid};

         emRepCONNDESC = MessageFormat.format(connectDescriptor,
           connectDescriptorArgument);

         // build connection string
         connStr = "jdbc:oracle:thin:@" + emRepCONNDESC;
      }
      // Loads the Oracle JDBC driver so DriverManager can resolve the jdbc:oracle:thin URL.
      Class.forName ("oracle.jdbc.OracleDriver");
      //get a connection to the repository
      conn = DriverManager.getConnection(connStr, emRepUSER, emRepPASSWD);

      // The emkey may live in the file system or in the repository;
      // a missing emkey file is only logged.
      try
      {
        //get and set emkey if exists in filesystem
        String fileEmKey = 
          ConfigManager.readEmKeyFromFile(
                        prop.getProperty("oracle.sysman.emkeyfile"));
        // The key from the file is set on the connection that is already open. Any failure in this
        // block is only logged at debug level, and the connection is still returned.
        if (fileEmKey != null )
        {
          ConfigManager.setEmKeyInConnection(conn, fileEmKey);
        }
      } 
      catch (Exception e1) 
      {
         m_log.debug("emkey not found in file system, "
                     + "emkey should be present in repository "
                     + e1.toString());
      }
    }
    else
    {
      String error = "Repository details not provided";
      throw new Exception(error);
    }
    return conn;
  }

  /**
   * Reads the agent wallet location from the properties file named
   * in the propertiesFile system property
   * @return the wallet directory
   */
  private static String getWalletDestination() throws Exception
  {
    Properties prop = new Properties();
    String    keyLoc = null;
    FileInputStream inFileStream;
    // propertiesFile names a java.util.Properties file whose emdWalletDest entry holds the wallet
    // path.
    String fname = System.getProperty("propertiesFile");
    File propFile = new File(fname);
    inFileStream = new FileInputStream(propFile);
    try
    {
      prop.load(inFileStream);
    }
    finally
    {
      inFileStream.close();
    }

    keyLoc = (String)prop.get("emdWalletDest");
    // strip the "/ewallet.p12" file part to get the directory
    if (keyLoc.endsWith("ewallet.p12"))
    {
      // 12 is the length of "ewallet.p12" plus the separator before it, so
      // "/opt/agent/wallet/ewallet.p12" becomes "/opt/agent/wallet", the directory storeOnAgent
      // writes into.
      keyLoc = keyLoc.substring(0, keyLoc.length()-12);
    }

    return keyLoc;

  }

  public static void
  main (
    String[]  args)
  {
    Connection myConn = null;

    // init log4j
    SecUtil.initLogging();

    // Exit status is 1 for missing or invalid arguments and for any failure. A successful run
    // returns from main with status 0, as do -getfromrep and -getfromagent.
    if (args.length == 0 )
    {
      m_log.info("AgentKeyUtil : missing parameters");
      System.exit(1);
    }
    else
    {
      // For Storing Key Value
      if (STORE_IN_REP_OPTION.equalsIgnoreCase(args[0]))
      {
        // Arguments beyond the fourth are ignored.
        if (args.length >= 4)
        {
          String agentName = args[1];
          String agentHost = args[2];
          String value     = args[3];
        
          // The value is decyphered before the connection is opened, so a bad value fails without
          // touching the repository.
          try
          {
            //decrypt data
            String key = Verifier.decypher(value);
            //get a connection to the repository
            myConn = getConnection ();
            //and store it
            storeInRepository(myConn, agentName, agentHost, key);
          }
          catch (Exception e)
          {
            m_log.error("Exception while storing agent key to rep: " + e.getMessage());
            System.exit(1);
          }
          finally
          {
            // This runs only when the store succeeded. On failure, System.exit in the catch block
            // ends the JVM before a finally block can run.
            JDBCUtil.close(myConn);
            myConn = null;
          }
        }
        else
        {
         m_log.info("AgentKeyUtil : invalid parameters");
         System.exit(1);
        }
      }
      else if (GET_FROM_REP_OPTION.equalsIgnoreCase(args[0]))
      {
        // not supported, nothing to do
      }
      else if (STORE_TO_AGENT_OPTION.equalsIgnoreCase(args[0]))
      {
        if (args.length >= 2)
        {
          String value = args[1];        
          try
          {
            //decrypt  the value to store it in agent with the obfuscation at agent
            String key = Verifier.decypher(value);
            // The wallet location is resolved only after the value has been decyphered. An
            // exception from either step ends with status 1.
            storeOnAgent (getWalletDestination(), key);
          }
          catch (Exception e)
          {
            m_log.error("Exception while storing agent key to agent: " + e.getMessage());
            System.exit(1);
          }
        }
        else
        {
         m_log.info("AgentKeyUtil : invalid parameters");
         System.exit(1);
        }               
      }      
      else if (GET_FROM_AGENT_OPTION.equalsIgnoreCase(args[0])) 
      {
        // not supported, nothing to do
      }
      else
      {
       m_log.info("AgentKeyUtil : invalid parameters");
       System.exit(1);
      }
    }
  }
}
