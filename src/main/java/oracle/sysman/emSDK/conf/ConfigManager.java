/*
 * Loads the console's configuration. It resolves a config directory and reads a main properties
 * file, encrypting plain stored passwords or decrypting stored ones and rewriting the file when
 * needed. It then merges agent settings according to the console mode, parses an integration XML
 * file into lists of attribute Properties keyed by element name, and derives two secure-status
 * flags. init must run before the instance getters see loaded data, because the properties and
 * types fields it fills, with help from the nested SAX handler, are the shared state they read.
 * Static helpers keep an encryption key in a key file under a shared lock and pass it to or check
 * it against a database through stored procedure calls, turning specific SQL error codes into
 * EmKeyException codes.
 */
package oracle.sysman.emSDK.conf;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.servlet.ServletContext;

import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OracleTypes;
import oracle.sysman.emSDK.emd.comm.EMDClient;
import oracle.sysman.emSDK.svc.Service;
import oracle.sysman.emSDK.xml.ReaderFactory;
import oracle.sysman.eml.app.LocalEMDHandshakeHost;
import oracle.sysman.util.crypt.Crypt;
import oracle.sysman.util.crypt.Verifier;
import oracle.sysman.util.jdbc.JDBCUtil;

import org.apache.log4j.PropertyConfigurator;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * This class manages the configuration files reading them and updating them if
 * necessary.
 */
public class ConfigManager implements Service
{
  public static String INTEGRATION = "integration";
  public static String TARGET_HOMEPAGE_URL = "targetHomePageURL";
  public static String RELATED_LINK = "relatedLink";
  public static String TARGET_TYPE = "targetType";
  public static String PAGE_TYPE = "pageType";
  public static String TEXT = "text";
  public static String URL = "url";
  public static String ENCODE_CHARACTER = "encodeCharacter";
  public static String NAME = "name";
  public static String CLASS = "class";

  /**
   * Live settings loaded by init; null before init and after destroy, which the getters treat as
   * every property being absent.
   */
  private Properties properties;
  /**
   * Maps an element local name to an ArrayList of Properties, one per occurrence, filled by
   * ConfigXMLReader during init; stays null if the integration file yields no elements.
   */
  private Map types;
  /**
   * When derived from EMSTATE or ORACLE_HOME this ends in a separator, and file names are appended
   * to it without adding one, so a value supplied through JNDI has to end in a separator too.
   */
  private String configDir = null;
  /**
   * HTTP server config scanned for SSL and upload-lock markers when the console mode is neither
   * singleNode nor standalone.
   */
  public static String HTTP_CONFIG_FILE = "httpd_em.conf";
  /**
   * Kept as ints that hold 0 or 1, set by getOMSSecureStatus; the boolean accessors test for a
   * value above zero.
   */
  private int m_isOMSSecured = 0;
  private int m_isOMSSecureLocked = 0;
  /**
   * Lock shared by readEmKeyFromFile and writeEmKeyToFile so that, within this JVM, a key file
   * read never interleaves with a write.
   */
  private static Object m_syncEmKeyFile = new Object();
  
  /**
   * Initializes the ConfigManager from the configuration files.
   */
  public void init(ServletContext context) throws Exception
  {
    // A JNDI environment entry takes precedence; a failed lookup is ignored and a non-String value
    // is skipped, leaving configDir null for the fallback.
    try {
      Object objConfigDir = 
        new InitialContext().lookup("java:comp/env/oracle/oem/consoleConfigDir");
      if (objConfigDir != null && objConfigDir instanceof String)
        configDir = (String) objConfigDir;
    } catch (NamingException nex) {
    }
    // The fallback throws IllegalStateException when neither EMSTATE nor ORACLE_HOME is set, which
    // aborts init.
    if (configDir == null) {
      configDir = getConfigDir();
    }

    // The system property picks the main file before it is read; if it is unset, the same key
    // inside that file is used afterwards, so a file-declared singleNode mode still reads
    // emoms.properties but then merges emd.properties and reads the singleNode integration file.
    String secureFile = "emoms.properties";
    String consoleMode =
      System.getProperty("oracle.sysman.emSDK.svlt.ConsoleMode");
    if ((consoleMode != null) && consoleMode.equalsIgnoreCase("singleNode")) {
      secureFile = "emiasconsole.properties";
    }
    // Reading also runs processSensitiveProperties, which may rewrite the file with encrypted
    // passwords while this object keeps the cleartext; a missing or unreadable file throws
    // IllegalStateException.
    properties =
        processProperties(configDir + secureFile, null);
    if (consoleMode == null) {
      consoleMode =
        properties.getProperty("oracle.sysman.emSDK.svlt.ConsoleMode");
    }
    if ((consoleMode != null) && consoleMode.equalsIgnoreCase("singleNode")) {
      // singleNode merges all of emd.properties, processed on its own, into the live properties.
      // Standalone copies only EMD_URL and throws IllegalStateException if it is absent.
      properties.putAll(processProperties(configDir +
                            "emd.properties"));
      // getProperty trims the value; strOPath is a fixed non-null string, so only an unset
      // ORACLE_HOME skips installing the handshake host.
      String strEMDUrl = getProperty("EMD_URL");
      String strOHome = System.getProperty("ORACLE_HOME");
      String strOPath = "4.0.0";
      EMDClient.setEmdConnParams(strEMDUrl, strOHome, strOPath);
      if ((strOHome != null) && (strOPath != null))
        EMDClient.setHandshakeHost(new LocalEMDHandshakeHost(strOHome, strOPath));
    } else if (consoleMode != null && 
               "standalone".equalsIgnoreCase(consoleMode)) {
      // The same object passed in is returned, now also carrying EMD_URL, so earlier values
      // survive.
      properties =
          processEMDProperties(configDir + 
                               "emd.properties", properties);
    }

    ReaderFactory factory = ReaderFactory.instance();
    XMLReader reader = null;
    String fileName = null;
    // singleNode reads emiasconsoleintg.xml; any other mode, including none at all, reads
    // emomsintg.xml.
    if (consoleMode != null && consoleMode.equalsIgnoreCase("singleNode")) {
      fileName = "emiasconsoleintg.xml";
    } else
      fileName = "emomsintg.xml";

    // Any parse or I/O failure, including a missing integration file, is printed and swallowed, so
    // init still finishes, with types null or holding the elements seen before the error.
    try
    {
      reader = factory.getReader();
      // The handler writes straight into this instance's types map; the reader is borrowed from
      // the factory and handed back in the outer finally even when parsing fails.
      reader.setContentHandler(new ConfigXMLReader(this));
      FileReader intgFile = new FileReader(configDir + fileName);
      try
      {
        reader.parse(new InputSource(intgFile));
      }
      finally
      {
        // Closed in its own finally so the file handle is released even when parse throws.
        intgFile.close();
      }
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
    finally
    {
      if (reader != null)
        factory.returnReader(reader);
    }
    
    // Runs last because in singleNode and standalone modes it reads the HTTPS port from the
    // properties loaded above.
    if (configDir != null)
    {
    	getOMSSecureStatus(consoleMode,configDir);
    }
  }

  /**
   * Get the config dir using the given Oracle Home.
   * @param oraHome - Oracle Home directory
   * @return the config directory under the Oracle Home path.
   */
  private static String getConfigDir(String oraHome)
  {
    // Example: a home of /opt/home gives /opt/home/sysman/config/ on a system whose separator is a
    // slash.
    return oraHome + File.separator + "sysman" + File.separator + "config" + File.separator;
  }
  
  /**
   * Get the config dir using $EMSTATE, or $ORACLE_HOME if that is not set.
   * @return the config directory
   */
  private static String getConfigDir() throws IllegalStateException
  {
    // An empty EMSTATE counts as unset; both values are read as Java system properties, not from
    // the process environment.
    String consolePath = System.getProperty("EMSTATE", null);
    if (consolePath == null || consolePath.length() <= 0)
    {
      consolePath = System.getProperty("ORACLE_HOME");
    }

    if (consolePath == null)
      throw new IllegalStateException(
                "Environment vairable ORACLE_HOME is null.");

    return getConfigDir(consolePath);
  }

  /**
   * Returns {secure, locked} as Integers, each 0 or 1. secure becomes 1 at the first line starting
   * with <IfDefine SSL>; locked becomes 1 when a line starting with "Deny from all" sits inside
   * <Location /em/upload> and outside an SSL IfDefine block. Example: a file with one SSL block
   * and an upload Location holding "Deny from all" gives {1,1}; the same file without the SSL
   * block gives {0,0}.
   */
  private static Integer[] _getOMSSecureStatus(String configFile)
      throws IOException
  {
    final String strConfigIfDefineSSL = "<IfDefine SSL>";
    final String strConfigIfDefineEnd = "</IfDefine>";
    final String strConfigVirtualHostStart = "<VirtualHost";
    final String strConfigVirtualHostEnd = "</VirtualHost>";
    final String strConfigUploadLocationStart = "<Location /em/upload>";
    final String strConfigLocationEnd = "</Location>";
    final String strConfigDenyFrom = "Deny from ";
    final String strConfigAllDenyFrom = "Deny from all";
    BufferedReader br = null;
    String strLine = null;
    int isOMSSecure = 0;
    int isOMSSecureLocked = 0;
    int isInVirtualHost = 0;
    int isInIfDefineSSL = 0;
    int isInUploadLocation = 0;
    int isLinkLocation = 0;
    Integer isOMSSecureStatus[] =
      { new Integer(0), new Integer(0) };

    // The loop runs at most once: a null path leaves it at once with {0,0}, and otherwise the file
    // is read to the end and the loop breaks, or an exception leaves it.
    for (;;)
    {
      if (configFile == null)
        break;

      try
      {
        br = new BufferedReader(new FileReader(configFile));
        while ((strLine = br.readLine()) != null)
        {
          // Trimming lets indented directives match the startsWith tests below.
          strLine = strLine.trim();
          // Ignore comment lines and empty lines
          if (strLine.length() == 0 || strLine.startsWith("#"))
            continue;

          // Look to see if this is a <IfDefine SSL>
          if (strLine.startsWith(strConfigIfDefineSSL))
          {
            isInIfDefineSSL = 1;
            isOMSSecure = 1;
            continue;
          }

          // Look to see if this is a </IfDefine>
          if (strLine.startsWith(strConfigIfDefineEnd))
          {
            isInIfDefineSSL = 0;
            continue;
          }


          // Look to see if this is a <VirtualHost>
          if (strLine.startsWith(strConfigVirtualHostStart))
          {
            isInVirtualHost = 1;
            continue;
          }

          // Look to see if this is a </VirtualHost>
          if (strLine.startsWith(strConfigVirtualHostEnd))
          {
            isInVirtualHost = 0;
            continue;
          }

          // Look to see if this is a <Location /em/upload>
          if (strLine.startsWith(strConfigUploadLocationStart))
          {
            isInUploadLocation = 1;
            continue;
          }

          // Any </Location> closes the upload block, not only the one opened for /em/upload.
          if (strLine.startsWith(strConfigLocationEnd))
          {
            isInUploadLocation = 0;
            continue;
          }


          // Look to see if this is an Deny From
          if (strLine.startsWith(strConfigDenyFrom))
          {
            isLinkLocation = 1;
            // we always deny from all in our IfDefine directive
            if ( (isInIfDefineSSL == 0) && isInUploadLocation == 1)
              if ( strLine.startsWith(strConfigAllDenyFrom) )
                isOMSSecureLocked = 1;
            continue;
          }
        } // End while loop
        br.close();
        br = null;

        break;
      } catch (FileNotFoundException fnfe)
      {
        // A missing file surfaces as a plain IOException carrying the original message;
        // getOMSSecureStatus prints it and leaves the flags unchanged.
        throw new IOException("FileNotFoundException caught : " +
                              fnfe.toString());
      } catch (IOException ioe)
      {
        throw ioe;
      } finally
      {
        try
        {
          if (br != null)
            br.close();
        } catch (Exception e2){}
      }

    }

    // locked can only be reported together with secure.
    if (isOMSSecure == 0)
      isOMSSecureLocked = 0;

    isOMSSecureStatus[0] = new Integer(isOMSSecure);
    isOMSSecureStatus[1] = new Integer(isOMSSecureLocked);

    return isOMSSecureStatus;
  }
  
  /**
   * In singleNode or standalone mode a parseable HTTPS port property sets both flags to 1; a
   * missing or non-numeric port reads as -1 and leaves them as they were. Other modes, null
   * included, take both flags from scanning configDir + HTTP_CONFIG_FILE. Any exception is printed
   * and the flags keep their earlier values.
   */
  public void getOMSSecureStatus(String consoleMode,String configDir)
  {

    Integer isOMSSecure[] =
      { new Integer(0), new Integer(0) };

    try
    {
      String configFile = "";
      if (("singleNode".equalsIgnoreCase(consoleMode)) || ("standalone".equalsIgnoreCase(consoleMode)))
      {
        int securePort = getIntProperty("oracle.sysman.emSDK.svlt.ConsoleServerHTTPSPort",-1);
        System.out.println("securePort = " + securePort);
        if ((securePort != -1))
        {
          m_isOMSSecured = 1;
          m_isOMSSecureLocked = 1;
        }
      }
      else
      {        
        configFile = configDir + HTTP_CONFIG_FILE;
        isOMSSecure = _getOMSSecureStatus(configFile);
        m_isOMSSecured = isOMSSecure[0].intValue();
        m_isOMSSecureLocked = isOMSSecure[1].intValue();
      }
      System.out.println("isOMSSecure = " + m_isOMSSecured + " isOMSSecureLocked = " + m_isOMSSecureLocked);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
  
  /**
   * False until getOMSSecureStatus has set the flag, so it reads false before init.
   */
  public boolean isOMSSecured()
  {
    return (m_isOMSSecured > 0) ;
  }
  
  public boolean isOMSSecureLocked()
  {
    return( m_isOMSSecureLocked > 0 );
  }


  /**
   * Reads the file into a scratch Properties and copies that one key into the given object, which
   * is changed in place and returned, or into a new one when null. Unlike processProperties, no
   * password encryption or file rewrite happens here.
   */
  public static Properties processEMDProperties(String configFile,
                                           Properties properties)
  {

    if (properties == null)
      properties = new Properties();

    BufferedInputStream bis = null;
    FileInputStream fis = null;

    try
    {
      fis = new FileInputStream(configFile);
      bis = new BufferedInputStream(fis);
      Properties cProp = new Properties();
      cProp.load(bis);
      String emdUrl = cProp.getProperty("EMD_URL");
      if(emdUrl ==  null)
          throw  new IllegalStateException("Property EMD_URL not found in "+configFile);
      properties.setProperty("EMD_URL", emdUrl);
    }
    catch (FileNotFoundException ioe)
    {
      throw new IllegalStateException("Can't find file " + configFile);
    }
    catch (IOException ioe)
    {
      throw new IllegalStateException("Error reading file " + configFile);
    }
    finally
    {
      // Closing the buffered stream already closes the file stream; the second close does no harm.
      try
      {
        if (bis != null)
          bis.close();
        if (fis != null)
          fis.close();
      }
      catch (Exception ignore){}
    }

    return properties;
  }

  
  
  /**
   * Loads into a new Properties; like every overload, it may rewrite the file through
   * processSensitiveProperties.
   */
  public static Properties processProperties(String configFile)
  {
    return(processProperties(configFile, null, null));
  }

  /**
   * Loads into the given object, so keys present in the file replace existing values while other
   * keys survive.
   */
  public static Properties processProperties(String configFile, Properties properties)
  {
    return(processProperties(configFile, properties, null));
  }

  // mapping: extra properties that override the ones loaded from the file.
  public static Properties processProperties(String configFile, Properties properties, Properties mapping)
  {

    if (properties == null)
      properties = new Properties();

    BufferedInputStream bis = null;
    FileInputStream fis = null;

    try
    {
      // Order matters: mapping is applied after load so its values win, and before
      // processSensitiveProperties so mapped values get encrypted and saved with the file.
      // Example: setEmConsolePwdFile maps a new password with its encrypted flag FALSE, so the
      // stored password is replaced and then encrypted in the file.
      fis = new FileInputStream(configFile);
      bis = new BufferedInputStream(fis);
      properties.load(bis);
      
      if(mapping != null)
         properties.putAll(mapping);   

      processSensitiveProperties(configFile, properties);

    }
    catch (FileNotFoundException ioe)
    {
      // Failures surface as an unchecked IllegalStateException naming the file; the IOException is
      // not attached as its cause.
      throw new IllegalStateException("Can't find file " + configFile);
    }
    catch (IOException ioe)
    {
      throw new IllegalStateException("Error reading file " + configFile);
    }
    finally
    {
      try
      {
        if (bis != null)
          bis.close();
        if (fis != null)
          fis.close();
      }
      catch (Exception ignore){}
    }

    return properties;
  }

  //
  // Process sensitive properties to encrypt/decrypt appropriate values.
  //
  private synchronized static void processSensitiveProperties(String propFile, Properties myProperties)
  {
     // The method is static synchronized, so all calls serialize on the class. Already-encrypted
     // values are decrypted with the stored seed, plain ones are encrypted with it, the file is
     // rewritten when needed, and the caller's object ends up holding cleartext.
     String repUser = myProperties.getProperty("oracle.sysman.eml.mntr.emdRepUser");
     String propRepPwd = myProperties.getProperty("oracle.sysman.eml.mntr.emdRepPwd");
     String repPwd = propRepPwd;
     String propProxyUser = myProperties.getProperty("proxyUser");
     String proxyUser = propProxyUser;
     String propProxyPwd = myProperties.getProperty("proxyPwd");
     String proxyPwd = propProxyPwd;
     String keyFile = myProperties.getProperty("oracle.sysman.emkeyfile");      
     boolean proxylogin=false;
     // && binds tighter than ||, so this reads as (repository user and password both present) or
     // (proxyUser present).
     if(  repUser != null && propRepPwd != null || proxyUser!=null)
     {
        Crypt emCrypt = new Crypt();
        String stored_seed = myProperties.getProperty("oracle.sysman.eml.mntr.emdRepPwdSeed");

        // Both flags default to FALSE when absent, so a file without them is treated as holding
        // plain values.
        String repPwdEncrypted = myProperties.getProperty("oracle.sysman.eml.mntr.emdRepPwdEncrypted","FALSE");
        String proxyPwdEncrypted = myProperties.getProperty("proxyPropsEncrypted","FALSE");
        if( proxyUser != null && proxyPwd !=null )
        {
          proxylogin=true;
        }

        // A new seed replaces any stored one only when neither group is marked encrypted; if one
        // group already is, the stored seed is kept so that group can still be decrypted. Example:
        // repository TRUE with proxy FALSE keeps the stored seed and uses it to encrypt the proxy
        // values.
        if( repPwdEncrypted.equalsIgnoreCase("FALSE")
            && proxyPwdEncrypted.equalsIgnoreCase("FALSE")
          )
        {
             //Get a random seed.
             SecureRandom rand = new SecureRandom();
             // The seed is the decimal text of the absolute value of a random long, for example
             // 8123456789012345678; Math.abs of Long.MIN_VALUE stays negative, so a leading minus
             // sign is possible.
             String encrypt_key = Long.toString(Math.abs(rand.nextLong()));

             // Generate the seed into the properties
             stored_seed = encrypt_key ;
             myProperties.setProperty("oracle.sysman.eml.mntr.emdRepPwdSeed", stored_seed);
        }

        // encrypt repository properties => writes back
        // A file with proxy values and no repository password leaves that password out.
        String encr_pwd = null;
        if( repPwd != null && repPwdEncrypted.equalsIgnoreCase("FALSE") )
        {
            encr_pwd = emCrypt.encrypt(repPwd, stored_seed);
            myProperties.setProperty("oracle.sysman.eml.mntr.emdRepPwdEncrypted", "TRUE");
        }
        else if( repPwd != null )
        {
           // Fallback seed when the file is marked encrypted but stores no seed: the repository
           // user in upper case, so a user admin gives ADMIN.
           if ( stored_seed == null )
           {
              stored_seed = repUser.toUpperCase();
           }
           encr_pwd = repPwd;
           repPwd = emCrypt.decrypt(encr_pwd, stored_seed);
        }
        // encrypt the proxy properties => writes back
        String encr_proxy_user = null;
        String encr_proxy_password = null;
        // Proxy values change only when both proxyUser and proxyPwd exist; a lone proxyUser gets
        // this method running but leaves the proxy keys untouched.
        if( proxyPwdEncrypted.equalsIgnoreCase("FALSE") )
        {
          if(proxylogin)
          {
            encr_proxy_user = emCrypt.encrypt(proxyUser, stored_seed);
            encr_proxy_password = emCrypt.encrypt(proxyPwd, stored_seed);
            myProperties.setProperty("proxyPropsEncrypted", "TRUE");
          }
        }
        else
        {
          if(proxylogin)
          {
            encr_proxy_user = proxyUser;
            proxyUser = emCrypt.decrypt(encr_proxy_user, stored_seed);
            encr_proxy_password = proxyPwd;
            proxyPwd = emCrypt.decrypt(encr_proxy_password, stored_seed);
          }
        }

        // do we need to write back the properties file using the encrypted passwords
        if ( keyFile != null || (repPwdEncrypted.equalsIgnoreCase("FALSE")) || ( proxyPwdEncrypted.equalsIgnoreCase("FALSE") && proxylogin ))
        {
          if( encr_pwd != null )
            myProperties.setProperty("oracle.sysman.eml.mntr.emdRepPwd", encr_pwd);
          if( proxylogin )
          {
            myProperties.setProperty("proxyUser",encr_proxy_user);
            myProperties.setProperty("proxyPwd",encr_proxy_password);
          }

          FileOutputStream fo = null;
          try
          {
            // Opening the stream truncates the file before store writes it.
            fo = new FileOutputStream(propFile);
            myProperties.store(fo, null);
          }
          catch (FileNotFoundException ioe)
          {
             throw new IllegalStateException("Can't find file " + propFile);
          }
          catch (IOException ioe)
          {
             throw new IllegalStateException("Error reading file " + propFile);
          }
          finally
          {
            try
            {
              if (fo != null)
                fo.close();
            }
            catch (Exception ignore){}
          }
        }
        // keep the unencrypted values in the actual properties struct
        if( repPwd != null )
          myProperties.setProperty("oracle.sysman.eml.mntr.emdRepPwd", repPwd);
        // Proxy cleartext is put back only when both proxy values existed; other keys keep
        // whatever was written above.
        if( proxylogin )
        {
          myProperties.setProperty("proxyUser", proxyUser);
          myProperties.setProperty("proxyPwd", proxyPwd);
        }
     }
  }

  /**
   * Destroy the ConfigManager
   */
  public void destroy()
  {
    // After this getProperty returns null and getConfigTypes returns null, while getConfigOfType
    // throws because types is null.
    if (properties != null)
      properties = null;
    if (types != null)
      types = null;
  }

  /**
   * The only check applied to a key: non-null and exactly 64 characters long; failure uses
   * EmKeyException code 6.
   */
  private static void doBasicEmKeyValidation( String emKey )
     throws EmKeyException
  {
     if ( emKey == null || emKey.length() != 64 )
     {
       throw new EmKeyException("Em key is null or invalid", 6);
     }
  }

  /**
   * Validates before cyphering so a malformed key never reaches Verifier; any Verifier failure is
   * rethrown as code 6 without its cause.
   */
  private static String cypherEmKey( String strKey )
     throws EmKeyException
  {
     String emKey = null;

     // If the key is not good enough, there is no way to cypher it anyway
     doBasicEmKeyValidation( strKey );

     try
     {
       emKey = Verifier.cypher( strKey );
     }
     catch ( Exception e )
     {
       throw new EmKeyException("Em key is null or invalid", 6);
     }

     return emKey;
  }

  /**
   * Reverse order of cypherEmKey: decypher first, then check the result, so a stored value that
   * decyphers to the wrong length also fails with code 6.
   */
  public static String decypherEmKey( String eKey )
     throws EmKeyException
  {
     String emKey = null;

     try
     {
       emKey = Verifier.decypher( eKey );
     }
     catch ( Exception e )
     {
       throw new EmKeyException("Em key is null or invalid", 6);
     }

     doBasicEmKeyValidation( emKey );

     return emKey;
  }

  /**
   * Only the first line is read, and everything after its first '=' is taken; with no '=' indexOf
   * gives -1 and the whole line is used. Example: a line KEY=abc passes abc to decypherEmKey. An
   * empty file raises EmKeyException; a missing or unreadable file gives code 4.
   */
  public static String readEmKeyFromFile(String filePath)
     throws EmKeyException
  {
     BufferedReader br = null;
     String emKey = null;

     try
     {
       synchronized(m_syncEmKeyFile)
       {
         br = new BufferedReader( new FileReader(filePath) );
         String strLine = br.readLine();
         if (strLine == null)
           throw new EmKeyException("Em key is null or invalid", 6);
         strLine = strLine.substring( 1+strLine.indexOf("=") );
         emKey = decypherEmKey(strLine);
         doBasicEmKeyValidation( emKey );
       }
     }
     catch (FileNotFoundException fnfe)
     {
       throw new EmKeyException("Can't find file " + filePath, 4);
     }
     catch (IOException ioe)
     {
       throw new EmKeyException("Error accessing file " + filePath, 4);
     }
     finally
     {
        try
        {
           if (br != null)
              br.close();
        }
        catch (Exception e){}
     }

     return emKey;
  }

  /**
   * The plain key is validated before the file is opened, so a bad key leaves an existing file
   * untouched. The file is then overwritten with the single line KEY=<cyphered key>, no trailing
   * newline, in the platform charset, which readEmKeyFromFile parses back.
   */
  public static void writeEmKeyToFile(String filePath, String emKey)
     throws EmKeyException
  {
     FileOutputStream fos = null;

     doBasicEmKeyValidation( emKey );

     try
     {
       synchronized(m_syncEmKeyFile)
       {
         fos = new FileOutputStream( filePath );
         emKey = cypherEmKey( emKey );
         fos.write( ("KEY="+emKey).getBytes() );
       }
     }
     catch (FileNotFoundException fnfe)
     {
       throw new EmKeyException("Can't find file " + filePath, 4);
     }
     catch (IOException ioe)
     {
       throw new EmKeyException("Error accessing file " + filePath, 4);
     }
     finally
     {
        try
        {
          if (fos != null)
            fos.close();
        }
        catch (Exception e) {}
     }
  }

  /**
   * Passes the key, or SQL NULL when it is null, to a database function and returns its RAW result
   * as a string. SQL error 20248 becomes EmKeyException code 2 and 20249 becomes code 3; other SQL
   * errors propagate, and the statement is closed on every path.
   */
  public static String startupEmKey( java.sql.Connection dbConn, String emKey )
     throws EmKeyException, java.sql.SQLException
  {
     String sql = "BEGIN ? := MGMT_TIME_SYNC.startupSync(?); END;";
     OracleCallableStatement pstmt = null;
     String returnKey  = null;

     try
     {
        pstmt = (OracleCallableStatement)dbConn.prepareCall(sql);
        pstmt.registerOutParameter(1, OracleTypes.RAW );
        if ( emKey==null )
        {
          pstmt.setNull(2, OracleTypes.RAW);
        }
        else
        {
          pstmt.setString(2, emKey);
        }
        pstmt.execute();
        returnKey = pstmt.getRAW(1).stringValue();
     }
     catch ( java.sql.SQLException sexc )
     {
        if ( sexc.getErrorCode() == 20248 )
        {
          throw new EmKeyException("Em key not found in repository", 2);
        }
        else if ( sexc.getErrorCode() == 20249 )
        {
          throw new EmKeyException("Em key does not match with repos verifier", 3);
        }
        throw sexc;
     }
     finally
     {
        JDBCUtil.close(pstmt);
     }

     return returnKey;
  }

  /**
   * A null key fails with code 6 before any database call; SQL error 20249 becomes code 3 here as
   * well, and other SQL errors propagate.
   */
  public static void setEmKeyInConnection( java.sql.Connection dbConn, String emKey)
     throws EmKeyException, java.sql.SQLException
  {
     if ( emKey == null )
     {
        throw new EmKeyException("Em key is missing", 6);
     }

     String sql = "begin MGMT_TIME_SYNC.setTimeCoff(?); end;";
     OracleCallableStatement pstmt = null;

     try
     {
        pstmt = (OracleCallableStatement)dbConn.prepareCall(sql);
        pstmt.setString(1, emKey);
        pstmt.execute();
     }
     catch ( java.sql.SQLException sexc )
     {
        if ( sexc.getErrorCode() == 20249 )
        {
          throw new EmKeyException("Em key is invalid", 3);
        }
        throw sexc;
     }
     finally
     {
        JDBCUtil.close(pstmt);
     }
  }

  /**
   * Resolves the config dir from EMSTATE or ORACLE_HOME and reads emoms.properties, which may
   * rewrite it, then defaults the key file to emkey.ora beside it. When defaulting, the file is
   * processed again with the key-file path as a mapping; the path is saved only if the file holds
   * repository or proxy credentials, since a set key file then forces the rewrite.
   */
  public static String readEmKeyFromProp()
      throws EmKeyException
  {
     String emKey = null;
     String configPath = getConfigDir();

     Properties properties = processProperties(configPath+"emoms.properties");
     String fileKey = properties.getProperty("oracle.sysman.emkeyfile");

     if ( fileKey==null )
     {
       fileKey = configPath+"emkey.ora";
       Properties myProp = new Properties();
       myProp.setProperty("oracle.sysman.emkeyfile", fileKey);
       properties = processProperties(configPath+"emoms.properties", properties, myProp);
     }

     emKey = readEmKeyFromFile(fileKey);

     return emKey;
  }

  /**
   * Takes no key and maps no error codes: any SQL error propagates unchanged after the statement
   * is closed.
   */
  public static void removeEmKeyFromRepos( java.sql.Connection dbConn)
     throws EmKeyException, java.sql.SQLException
  {
     String sql = "begin MGMT_TIME_SYNC.lockTimeCoff; end;";
     OracleCallableStatement pstmt = null;

     try
     {
        pstmt = (OracleCallableStatement)dbConn.prepareCall(sql);
        pstmt.execute();
     }
     finally
     {
        JDBCUtil.close(pstmt);
     }
  }

  /**
   * The key is read first through readEmKeyFromProp, so the same file resolution and possible
   * emoms.properties rewrite happen before the database call; SQL error 20249 becomes code 3.
   */
  public static void copyEmKeyToReposFromFiles(java.sql.Connection dbConn )
    throws EmKeyException, java.sql.SQLException
  {
     String emKey = readEmKeyFromProp();

     String sql = "begin MGMT_TIME_SYNC.unlockTimeCoff(?); end;";
     OracleCallableStatement pstmt = null;

     try
     {
        pstmt = (OracleCallableStatement)dbConn.prepareCall(sql);
        pstmt.setString(1, emKey);
        pstmt.execute();
     }
     catch ( java.sql.SQLException sexc )
     {
        if ( sexc.getErrorCode() == 20249 )
        {
          throw new EmKeyException("Em key is invalid", 3);
        }
        throw sexc;
     }
     finally
     {
        JDBCUtil.close(pstmt);
     }
  }

  /**
   * Instance counterpart of readEmKeyFromProp that must run after init: it reloads
   * emoms.properties from configDir into the live properties, so file edits since init become
   * visible while keys absent from that file remain. It reads emoms.properties even in singleNode
   * mode, where init read a different main file.
   */
  private String getEmKeyFileInProp()
  {

     properties = processProperties(configDir+"emoms.properties",properties);
     String fileKey = properties.getProperty("oracle.sysman.emkeyfile");

     if ( fileKey==null )
     {
       fileKey = configDir+"emkey.ora";
       Properties myProp = new Properties();
       myProp.setProperty("oracle.sysman.emkeyfile", fileKey);
       properties = processProperties(configDir+"emoms.properties", properties, myProp);
     }

     return fileKey;
  }

  /**
   * Any change the lookup makes to the live properties stays in place for later getters.
   */
  public String readEmKey() throws EmKeyException
  {
     return ConfigManager.readEmKeyFromFile( getEmKeyFileInProp() );
  }

  /**
   * The key file path is resolved the same way as in readEmKey, so a written key can be read back.
   */
  public void writeEmKey( String emKey ) throws EmKeyException
  {
     ConfigManager.writeEmKeyToFile(getEmKeyFileInProp(), emKey);
  }

  /**
   * Returns 0 when the key from the file is accepted by the database, otherwise the error code
   * reported by the EmKeyException. IllegalStateException from the config lookup and unmapped SQL
   * errors propagate.
   */
  public static int statusEmKeyInFile(java.sql.Connection dbConn )
    throws java.sql.SQLException
  {
     int retVal = 0;
     try
     {
        String emKey = oracle.sysman.emSDK.conf.ConfigManager.readEmKeyFromProp();
        oracle.sysman.emSDK.conf.ConfigManager.setEmKeyInConnection( dbConn, emKey );
     }
     catch (oracle.sysman.emSDK.conf.EmKeyException exc1)
     {
       retVal = exc1.getErrorCode();
     }
     return retVal;
  }

  /**
   * Starts at 1, so success returns 1 here, unlike statusEmKeyInFile where success is 0; a mapped
   * failure returns the exception's code.
   */
  public static int statusEmKeyInRepos(java.sql.Connection dbConn )
    throws java.sql.SQLException
  {
    int retVal = 1;
    try
    {
      oracle.sysman.emSDK.conf.ConfigManager.startupEmKey( dbConn, null );
    }
    catch (oracle.sysman.emSDK.conf.EmKeyException exc2)
    {
      retVal = exc2.getErrorCode();
    }
    return retVal;
  }

  /**
   * Gets the config directory
   * 
   * @return The config directory
   */
  public String getConfigDirectory()
  {
    return configDir;
  }

  /**
   * Get a property value for 'name'
   */
  public String getProperty(String name)
  {
    // Values are trimmed, so "  8080 " reads as "8080"; with no properties loaded every name reads
    // as null.
    String value = (properties == null ? null : properties.getProperty(name));
    return (value == null ? null : value.trim());
  }

  /**
   * Get a property value. Uses 'default' if can't find the property.
   */
  public String getProperty(String name, String default_val)
  {
    String value = getProperty(name);
    return (value == null ? default_val : value);
  }

  /**
   * Get a property value as an integer. Uses 'default' if can't find the
   * property or if it's not an integer.
   */
  public int getIntProperty(String name, int default_val)
  {
    // Trimming in getProperty means " 42 " parses as 42, while "4x" falls back to the default.
    String value = getProperty(name);
    if (value == null)
      return default_val;
    try
    {
      return Integer.parseInt(value);
    }
    catch (NumberFormatException nfe)
    {
      return default_val;
    }
  }

  /**
   * Get a property value as a boolean. Uses 'default' if can't find the
   * property.
   */
  public Boolean getBooleanProperty(String name, Boolean default_val)
  {
    // Boolean.valueOf does not throw for a String: anything other than "true" in any case gives
    // FALSE, so the default applies only when the name is absent.
    String value = getProperty(name);
    if (value == null)
      return default_val;
    try
    {
      return Boolean.valueOf(value);
    }
    catch (Exception e)
    {
      return default_val;
    }
  }


  /**
   * Get a property value as an integer; limited by min and max.
   */
  public int getIntProperty(String name, int default_val, Integer min,
                            Integer max)
  {
    // Clamping applies to the default too: with min 5 and max 10, a missing property and a default
    // of 0 give 5; either bound may be null to skip it.
    int val = getIntProperty(name, default_val);
    if (min != null && val < min.intValue())
      val = min.intValue();
    if (max != null && val > max.intValue())
      val = max.intValue();
    return val;
  }

  /**
   * Set a property with name and value
   */
  public void setProperty(String name, String value)
  {
    // Changes memory only; nothing is saved to a file.
    if (properties == null)
      properties = new Properties();
    properties.setProperty(name, value);
  }

  /**
   * Gets the property names
   */
  public Enumeration getPropertyNames()
  {
    return (properties == null ? null : properties.propertyNames());
  }

  /**
   * Get the config types that exist.
   * 
   * @return An array of all the config types that exist. If there are no config
   * elements, it returns null.
   */
  public String[] getConfigTypes()
  {
    // Order follows the HashMap's key set, so it is unspecified and may differ between runs.
    if (types == null)
      return null;

    // Get the config types and return them in an array
    Object[] typesArray = types.keySet().toArray();
    String[] arr = new String[typesArray.length];
    System.arraycopy(typesArray, 0, arr, 0, typesArray.length);
    return arr;
  }

  /**
   * Get the Properties objects for the given config type.
   * 
   * @param type The config type
   * @return An array of Properties objects for the requested config type. If
   * there are no config elements for the given type, it will return null.
   * @throws NullPointerException if no config elements have been loaded
   */
  public Properties[] getConfigOfType(String type)
  {

    // Get the specific config type's properties and return them in an array.
    ArrayList elem = (ArrayList) types.get(type);
    if (elem == null)
      return null;

    // A fresh array is built on each call, but its elements are the same Properties objects held
    // in types, so changes to them are seen by later callers.
    Object[] elementsArray = elem.toArray();
    Properties[] arr = new Properties[elementsArray.length];
    System.arraycopy(elementsArray, 0, arr, 0, elementsArray.length);
    return arr;
  }

  /**
   * Get the ConfigManager instance stored in the ServletContext under this
   * class's name.
   */
  public static ConfigManager getInstance(ServletContext ctx)
  {
    // Returns null unless the instance was stored under the fully qualified class name; init does
    // not store it.
    return (ConfigManager) ctx.getAttribute(ConfigManager.class.getName());
  }

  /**
   * Store the repository password in the given properties file; it is
   * encrypted when the file is processed.
   */
  private static void setEmConsolePwdFile(String configFile, String password)
  {
    // The password goes in as a mapping with its encrypted flag FALSE, so it overrides the file's
    // values and is then encrypted and saved. Nothing is saved unless the file also defines the
    // repository user or a proxyUser, because processSensitiveProperties is the only step that
    // writes the file.
    Properties props = new Properties();
    props.setProperty("oracle.sysman.eml.mntr.emdRepPwd", password);
    props.setProperty("oracle.sysman.eml.mntr.emdRepPwdEncrypted", "FALSE");
    processProperties( configFile, null, props);
  }

  /**
   * Store the repository password in emoms.properties under the given home.
   */
  public static void setEmConsolePwd(String consolePath, String password)
  {
    // Example: a home of /opt/home targets /opt/home/sysman/config/emoms.properties.
    String configFile = getConfigDir(consolePath) + "emoms.properties";
    setEmConsolePwdFile(configFile, password);
  }

  /**
   * Builds the log4j setup in memory: one console appender with a thread, level and category
   * pattern, and a root level of DEBUG when the system property debug is "true" in any case, WARN
   * otherwise.
   */
  private static void initLogging()
  {
    Properties props = new Properties();

    props.put("log4j.appender.STDOUT", "org.apache.log4j.ConsoleAppender");
    props.put("log4j.appender.STDOUT.layout","org.apache.log4j.PatternLayout");
    props.put("log4j.appender.STDOUT.layout.ConversionPattern","[%t] %-5p %c %x - %m%n");

    String debug = (String) System.getProperties().get("debug");
    if ((debug != null) && debug.equalsIgnoreCase("true"))
    {
      props.put("log4j.rootCategory","DEBUG, STDOUT");
    }
    else
    {
      props.put("log4j.rootCategory","WARN, STDOUT");
    }

    PropertyConfigurator.configure(props);
  }

  public static void main(String args[])
  {
    // "-setPasswd" sets the password and exits.
    // Any other command is treated as "-encryptPasswd", that is the password is encrypted.

    if((args.length < 1) ||
       !(args[0].equals("-setPasswd") || args[0].equals("-encryptPasswd")))
    {
      System.err.println("Usage is: \"java ConfigManager [-setPasswd|-encryptPasswd]\"");
      System.exit(1);
    }

    initLogging();

    String configFile = null;
    try
    {
      // Exits with status 1 for bad arguments, an unset home or an empty password.
      configFile = getConfigDir() + "emoms.properties";
    }catch (IllegalStateException e)
    {
      System.err.println("ORACLE_HOME or EMSTATE must be set.");
      System.exit(1);
    }

    if(args[0].equals("-setPasswd"))
    {
      // get password from stdin
      byte[] data = new byte[256];
      int numread = 0;
      try
      {
        System.out.print("Enter new password: ");
        numread = System.in.read(data);
      } catch(IOException e)
      {
        System.err.println(e);
      }

      String password = new String(data,0,Math.max(numread,0)).trim();

      if(password.length() < 1)
      {
        System.err.println("Password may not be empty.");
        System.exit(1);
      }

      // store the password in emoms.properties
      setEmConsolePwdFile(configFile, password);

    }
    else
    {
      Properties nullProp=null; // The encryption is done while opening configFile
      // The returned Properties is discarded; only the encryption and file rewrite done while
      // loading matter here.
      processProperties(configFile,nullProp);
    }
  }

  /**
   * A small handler that collects the elements of the integration config file.
   */
  private static class ConfigXMLReader extends DefaultHandler
  {
    /**
     * Back-reference whose private types field the handler fills directly, which a nested class is
     * allowed to do.
     */
    private final ConfigManager owner;

    /**
     * Constructs the handler for the given config manager
     * 
     * @param owner The config manager
     */
    private ConfigXMLReader(ConfigManager owner)
    {
      this.owner = owner;
    }

    /**
     * Start the document
     */
    public void startDocument()
    {
      // Do nothing
    }

    /**
     * End the document
     */
    public void endDocument()
    {
      // Do nothing
    }

    /**
     * Start an element with the given attributes
     */
    public void startElement(String namespaceURI, String localName,
                             String qName, Attributes attrs)
    {
      // Each element, the root included, appends one Properties of its attributes to the list
      // under its local name, so repeated elements keep document order. Example: two integration
      // elements give types.get("integration") a list of two Properties, each keyed by attribute
      // local name.
      if (owner.types == null)
        owner.types = new HashMap();

      ArrayList elements = (ArrayList) owner.types.get(localName);
      if (elements == null)
      {
        elements = new ArrayList();
        owner.types.put(localName, elements);
      }
      Properties properties = new Properties();
      elements.add(properties);

      // Set the properties for the element
      for (int i = 0, len = attrs.getLength(); i < len; i++)
        properties.setProperty(attrs.getLocalName(i), attrs.getValue(i));
    }

    /**
     * End an element
     */
    public void endElement(String namespaceURI, String localName, String qName)
    {
      // Do nothing
    }
  }
}
