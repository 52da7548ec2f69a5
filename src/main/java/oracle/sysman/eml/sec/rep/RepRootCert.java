/*
 * Reads and stores the repository's root CA certificate through the EM_SEC PL/SQL package, and
 * offers a command line for checking, displaying, saving and generating it. The constructor loads
 * the repository properties only when emConsoleMode is set to something other than STANDALONE, and
 * those properties plus m_password are the state every database call relies on. Reads go from
 * getRootCertB64 or isRootCAStored to getRepRootCert and then getRepRootCertByRepository, which
 * calls EM_SEC.GET_CA. Writes go from genRootCert to storeCA and then execSQL, which calls
 * EM_SEC.SET_CA and commits. In main, m_password must be replaced before the fetch that should use
 * it.
 */
package oracle.sysman.eml.sec.rep;

import com.phaos.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.Certificate;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.Properties;
import java.util.Vector;

import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OracleConnection;
import oracle.sysman.emSDK.conf.ConfigManager;
import oracle.sysman.eml.sec.util.RootCert;
import oracle.sysman.eml.sec.util.SecConstants;
import oracle.sysman.eml.sec.util.SecUtil;
import oracle.sysman.util.crypt.Verifier;
import oracle.sysman.util.jdbc.ConnectionHelper;
import oracle.sysman.util.jdbc.JDBCUtil;

import org.apache.log4j.Category;

/**
 The RepRootCert class retrieves the rootcert from the repository
 this is used to display the rootcert.
 */
public class RepRootCert implements SecConstants {

  // repository properties
  private Properties m_repProp = null;
  /**
   * Repository login password; the constructor fills it from emdRepPwd, and main may replace it
   * with a value taken from the command line or a prompt.
   */
  private String m_password = null;

  public static final Category m_log = Category.getInstance("sec.RepRootCert");

  /**
   * There are three outcomes. If emConsoleMode is unset, the constructor only logs and m_repProp
   * stays null. If it is STANDALONE in any case, it throws. Any other value loads the file named
   * by repositoryPropertiesFile and throws when that property is missing or empty. m_password is
   * always null at this point, so it is always taken from emdRepPwd.
   */
  public RepRootCert() throws Exception {
    // check property to see if OMS is running in config console mode

    String consoleMode = System.getProperty("emConsoleMode");
    if (consoleMode != null) {
      if (!consoleMode.equalsIgnoreCase("STANDALONE")) {
        String repPropName = (String) System.getProperties().get("repositoryPropertiesFile");

        if (repPropName != null && repPropName.length() > 0) {
          m_repProp = ConfigManager.processProperties(repPropName);
          if (m_password == null)
            m_password = m_repProp.getProperty("oracle.sysman.eml.mntr.emdRepPwd");
        } else {
          throw new Exception("no property repositoryPropertiesFile");
        }
      } else
        throw new Exception("RepRootCert " + consoleMode + " Mode");
    }
    else {
      m_log.info("RepRootCert " + consoleMode + " Mode");
    }
  }

  /**
   * Wraps the DER bytes from the repository in PEM form: header, the text from Utils.toBase64,
   * footer and a trailing newline. A null blob and any exception, such as a connection failure,
   * both give null, so callers read null as "no certificate".
   */
  public String getRootCertB64() {
    String ret = null;
    String begin = "-----BEGIN CERTIFICATE-----\n";
    String end = "-----END CERTIFICATE-----";

    try {
      byte[] cer = getRepRootCert();
      if (cer != null) {
        String b64 = Utils.toBase64(cer, true);
        ret = begin + b64 + end + "\n";
      }
    } catch (Exception ee) {
      ret = null;
    }

    return ret;
  }

  /**
   * True only when the fetch returned non-null bytes; every exception becomes false, so
   * -checkRootKey reports a login failure the same way as a missing CA.
   */
  private boolean isRootCAStored() {
    boolean res = false;
    try {
      byte[] data = getRepRootCert();
      if (data != null) {
        res = true;
      }
    } catch (Exception e) {
      res = false;
    }
    return res;
  }

  /**
   * Uses emdRepConnectDescriptor when it is non-empty; otherwise it formats server, port and SID
   * into a TNS descriptor. For example, host h, port 1521 and SID s give (HOST=h)(PORT=1521) and
   * (SID=s) inside the DESCRIPTION.
   */
  private byte[] getRepRootCertByRepository() throws Exception {

    byte[] rten = null;
    String username = m_repProp.getProperty("oracle.sysman.eml.mntr.emdRepUser");
    String pwd = m_password;

    String connectDescriptor = m_repProp.getProperty("oracle.sysman.eml.mntr.emdRepConnectDescriptor");

    if (connectDescriptor == null || connectDescriptor.length() < 1) {

      String server = m_repProp.getProperty("oracle.sysman.eml.mntr.emdRepServer");
      String port = m_repProp.getProperty("oracle.sysman.eml.mntr.emdRepPort");
      String sid = m_repProp.getProperty("oracle.sysman.eml.mntr.emdRepSID");
      connectDescriptor = MessageFormat.format(
          "(DESCRIPTION=(ADDRESS_LIST=(ADDRESS=(PROTOCOL=TCP)(HOST={0})(PORT={1})))(CONNECT_DATA=(SID={2})))",
          new Object[] {server, port, sid});
    }
    // The emkey file is optional: a read failure is only logged at debug level, and the connection
    // is then used without setting a key.
    String em_key = null;
    try {
      em_key = ConfigManager.readEmKeyFromFile(m_repProp.getProperty(
          "oracle.sysman.emkeyfile"));
    } catch (Exception e) {
      m_log.debug("emkey not found in file system , key should be present in repository " +
                  e.toString());
      em_key = null;
    }

    String url = "jdbc:oracle:thin:@" + connectDescriptor;
    OracleConnection conn = null;
    OracleCallableStatement cstmt = null;

    try {
      Class.forName("oracle.jdbc.OracleDriver");

      String str = "BEGIN EM_SEC.GET_CA(?,?,?); END;";

      conn = (OracleConnection)ConnectionHelper.getConnection(url, username, pwd);
      if (conn != null) {

        //  set emkey in connection
        if (em_key != null) {
          ConfigManager.setEmKeyInConnection(conn, em_key);
        }

        cstmt = (OracleCallableStatement)conn.prepareCall(str);
        if (cstmt != null) {
          cstmt.clearParameters();
          // All three GET_CA out parameters must be registered for the call to bind, even though
          // only the third, the certificate blob, is read here.
          cstmt.registerOutParameter(1, java.sql.Types.BLOB);
          cstmt.registerOutParameter(2, java.sql.Types.VARCHAR);
          cstmt.registerOutParameter(3, java.sql.Types.BLOB);
          cstmt.execute();
          Blob blob = cstmt.getBlob(3);
          // Blob positions start at 1, and the length is cast to int, so the whole blob is read in
          // one call.
          if (blob != null)
            rten = blob.getBytes(1L, (int)blob.length());
        }
      }
    } catch (Exception e) {
      // The rethrown exception carries only the text of the original, not its type or stack.
      throw new Exception(e.toString());
    } finally {
      // Placed in finally, so the connection and statement are handed to JDBCUtil.close on success
      // and on failure alike.
      JDBCUtil.close(conn, cstmt);
    }

    return rten;
  }

  /**
   * Sizes the array from File.length(). read may return fewer bytes than asked, so the loop moves
   * offset forward until the array is full or read returns -1; stopping short of the array length
   * raises IOException.
   */
  private static byte[] getBytesFromFile(File file) throws IOException {
    InputStream is = new FileInputStream(file);
    // Get the size of the file
    long length = file.length();
    // Create the byte array to hold the data
    byte[] bytes = new byte[(int)length];
    int offset = 0;
    int numRead = 0;
    while (offset < bytes.length
           && (numRead = is.read(bytes, offset, bytes.length - offset)) >= 0) {
      offset += numRead;
    }

    // Ensure all the bytes have been read in
    if (offset < bytes.length) {
      throw new IOException("Overflow! " + file.getName());
    }

    // Close the input stream and return bytes
    is.close();
    return bytes;
  }

  /**
   * Reads b64certificate.txt under the rootKeyDir system property and returns the encoding of the
   * first certificate SecUtil.getCertificateList yields, or null if the list is empty; an unset
   * rootKeyDir throws.
   */
  private byte[] getRepRootCertByFilesystem() throws Exception {
    String filesep = null;
    byte[] rten = null;

    String rootKeyDir = System.getProperty("rootKeyDir");

    if (rootKeyDir != null) {
    // Read the base64 root certificate from the root key directory

    filesep = (String) System.getProperties().get("file.separator");
    String rootCAFilePath = rootKeyDir + filesep +
        "b64certificate.txt";

    File rootCA = new File(rootKeyDir + filesep +
                           "b64certificate.txt");
    m_log.info("RepRootCert " + "Reading from file " + rootCA.getAbsolutePath());
    Certificate[] temp = SecUtil.getCertificateList(rootCAFilePath);
    if (temp.length > 0)
      rten = temp[0].getEncoded();
    }
    else {
    throw new Exception("missing property: rootKeyDir");
    }

    return rten;
  }


  /**
   * Every certificate read in this class passes through here, and only the repository is
   * consulted.
   */
  private byte[] getRepRootCert() throws Exception {

    byte[] rhtRootCert = getRepRootCertByRepository();

    return rhtRootCert;
  }

  /**
   * pwd is the CA password handed to SET_CA, while the login uses m_password; the connect
   * descriptor and emkey are resolved the same way as in getRepRootCertByRepository.
   */
  public void storeCA(byte[] key, byte[] cert, String pwd, boolean resetKey) throws
      Exception {
    String connectDescriptor = m_repProp.getProperty("oracle.sysman.eml.mntr.emdRepConnectDescriptor");

    if (connectDescriptor == null || connectDescriptor.length() < 1) {

      String server = m_repProp.getProperty("oracle.sysman.eml.mntr.emdRepServer");
      String port = m_repProp.getProperty("oracle.sysman.eml.mntr.emdRepPort");
      String sid = m_repProp.getProperty("oracle.sysman.eml.mntr.emdRepSID");
      connectDescriptor = MessageFormat.format(
          "(DESCRIPTION=(ADDRESS_LIST=(ADDRESS=(PROTOCOL=TCP)(HOST={0})(PORT={1})))(CONNECT_DATA=(SID={2})))",
          new Object[] {server, port, sid});
    }
    String username = m_repProp.getProperty("oracle.sysman.eml.mntr.emdRepUser");
    String pwd1 = m_password;

    String url = "jdbc:oracle:thin:@" + connectDescriptor;
    String em_key = null;

    try {
      em_key = ConfigManager.readEmKeyFromFile(m_repProp.getProperty(
          "oracle.sysman.emkeyfile"));
    } catch (Exception e) {
      m_log.debug("emkey not found in file system , key should be present in repository " +
                  e.toString());
      em_key = null;
    }
    execSQL(url, username, pwd1, key, cert, pwd, resetKey, em_key);
  }

  /**
   * Auto-commit is off, so SET_CA's changes are committed only after execute succeeds, and an
   * exception skips the commit. The result is always true and failures arrive as exceptions. The
   * statement is closed before the connection, and a SQLException from closing propagates.
   */
  private boolean execSQL(String url, String username, String pwd, byte[] keybytes, byte[] certBytes,
                          String cas_pwd, boolean resetKey, String em_key) throws
      Exception {

    boolean ret = true;

    Class.forName("oracle.jdbc.OracleDriver");

    String str;
    Connection con = null;
    OracleCallableStatement pstmt = null;

    try {
      con = ConnectionHelper.getConnection(url, username, pwd);
      con.setAutoCommit(false);

      //  set emkey in connection
      if (em_key != null) {
        ConfigManager.setEmKeyInConnection(con, em_key);
      }
      str = "BEGIN EM_SEC.SET_CA(?,?,?,?); END;";
      pstmt = (OracleCallableStatement)con.prepareCall(str);
      pstmt.clearParameters();

      pstmt.setBytes(1, certBytes);

      pstmt.setString(2, cas_pwd);
      pstmt.setBytes(3, keybytes);

      // SET_CA receives the reset flag as an integer, 1 for true and 0 for false.
      pstmt.setInt(4, resetKey ? 1 : 0);
      pstmt.execute();

      con.commit();

    } catch (Exception e) {
      throw e;
    } finally {
      try {
        if (pstmt != null) {
          pstmt.close();
        }
        if (con != null) {
          con.close();
        }
      } catch (SQLException se) {
        throw se;
      }

    }

    return ret;
  }


  /**
   * Key and certificate come from positions 0 and 1 of the vector and are stored through a new
   * instance. The result is 0 on success and 2 when storing fails, and main uses it as the exit
   * code; an exception from RootCert itself propagates instead.
   */
  private int genRootCert(String dir, String pwd, boolean resetKey) throws
      Exception {
    int ret = 2;
    byte[] key = null;
    byte[] cert = null;
    RootCert root = new RootCert();
    Vector cas_keycert = root.getKeyAndCertificate(pwd, dir);
    key = (byte[])cas_keycert.elementAt(0);
    cert = (byte[])cas_keycert.elementAt(1);

    try {
      RepRootCert repRootCert = new RepRootCert();
      System.getProperty("emConsoleMode");

      repRootCert.storeCA(key, cert, pwd, resetKey);
      ret = 0;
    } catch (Exception e) {
      m_log.info(e.toString());
      ret = 2;
    }
    return ret;
  }

  /**
   * The exit code starts at 1 and each option sets it to 0 only on success; no arguments, or an
   * unknown option, logs a message and exits with 1.
   */
  public static void main(String[] args) throws Exception {

    int exitCode = 1;
    SecUtil.initLogging();

    RepRootCert rrc = null;
    boolean resetKey = false;

    rrc = new RepRootCert();
    if (rrc != null) {
      if (args.length > 0) {

        String rhtRootCertB64 = rrc.getRootCertB64();
        if (args[0].equalsIgnoreCase("-checkRootKey")) {

          if (args.length > 2 && args[1].equalsIgnoreCase("-root_pwd")) {

            // With "-checkRootKey -root_pwd v", args[2] is used; otherwise the value is prompted
            // for. Either way it is passed through Verifier.decypher.
            rrc.m_password = Verifier.decypher(args[2]);

          } else {

            String pwd_str = SecUtil.passwdRead(
                "Enter obfuscated root password");
            rrc.m_password = Verifier.decypher(pwd_str);
          }
          if (rrc.isRootCAStored())
            exitCode = 0;

        } else if (args[0].equalsIgnoreCase("-displayCert")) {
          if (rhtRootCertB64 != null) {
            System.out.print(rhtRootCertB64);
            exitCode = 0;
          }
        } else if (args[0].equalsIgnoreCase("-saveCert")) {
          String[] passwd_str = new String[2];
          // Needs at least four arguments to take the location from the command line. For example,
          // [-saveCert, -cert_loc, out.pem, -root_pwd] has length 4, so it writes out.pem but
          // keeps the stored password, because the password is read only from five or more
          // arguments.
          if (args.length > 3 && args[1].equalsIgnoreCase("-cert_loc")) {
            passwd_str[0] = args[2];
            if (args.length > 4 && args[3].equalsIgnoreCase("-root_pwd")) {
              rrc.m_password = Verifier.decypher(args[4]);
            }
          } else {

            passwd_str = SecUtil.passwdRead(new String[] {
                                            "Enter cert location",
                                            "Enter obfuscated root password"});
            rrc.m_password = Verifier.decypher(passwd_str[1]);
          }
          // fetch again so the given root password is used
          rhtRootCertB64 = rrc.getRootCertB64();
          String certloc = passwd_str[0];
          if (rhtRootCertB64 != null) {
            // Overwrites any existing file at certloc and encodes the text with the platform
            // default charset.
            FileOutputStream fs = new FileOutputStream(new File(certloc));
            try {
              fs.write(rhtRootCertB64.getBytes());
            } finally {
              fs.close();
            }
            exitCode = 0;
          }
        } else if (args.length > 0 &&
                   args[0].equalsIgnoreCase("-generateCert")) {
          String dir = null;
          String pwd = null;
          String[] pwd_str = new String[3];
          // Needs six or more arguments. For example, [-generateCert, -dir, d, -resetKey, true, x]
          // gives dir d and reset true, and a password is read only when there are seven or more
          // arguments. If args[3] is not -resetKey, both the reset value and the password stay
          // null.
          if (args.length > 5 && args[1].equalsIgnoreCase("-dir")) {
            pwd_str[0] = args[2];
            if (args[3].equalsIgnoreCase("-resetKey")) {
              pwd_str[1] = args[4];
              if (args.length > 6 && args[5].equalsIgnoreCase("-pwd"))
                pwd_str[2] = args[6];
            }
          } else {
            pwd_str = SecUtil.passwdRead(new String[] {"Enter dir location",
                                         "Enter reset value (true/false)",
                                         "Enter obfuscated root password"});
          }

          // Any value other than "true", ignoring case, or none, leaves resetKey false.
          if ("true".equalsIgnoreCase(pwd_str[1]))
            resetKey = true;

          dir = pwd_str[0];
          pwd = pwd_str[2];

          // With no password given, an MD5 string of a seed from Verifier.generateSeedStr is used.
          if (pwd == null)
            pwd = SecUtil.getMD5Str(Verifier.generateSeedStr());

          exitCode = rrc.genRootCert(dir, pwd, resetKey);

        } else
          m_log.info("RepRootCert:: Missing arguments \n");

      } else
        m_log.info("RepRootCert:: Missing arguments \n");

    }
    // Ends the JVM with the chosen code, 0 for success and nonzero for failure.
    System.exit(exitCode);
  }
}
