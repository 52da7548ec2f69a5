/*
 * Creates certificates and PKCS#12 user wallets signed by a CA, either taken from the repository
 * or held on the file system, with PhaosWallet doing the key work. getCA loads connection settings
 * through getDatabaseProperties, calls EM_SEC.GET_CA and returns key bytes, password string and
 * certificate bytes as a three-element array. createUserWallet passes that array, optionally with
 * a replacement password, to createLocalWallet, which builds the wallet and writes ewallet.p12.
 * main may set m_password before any repository read, and the static isDebug flag, set from the
 * debug system property, adds logging and turns on PhaosWallet debug mode.
 */
package oracle.sysman.eml.sec.rep;

import java.sql.Blob;
import java.text.MessageFormat;
import java.util.Properties;

import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OracleConnection;
import oracle.sysman.emSDK.conf.ConfigManager;
import oracle.sysman.eml.sec.util.PhaosWallet;
import oracle.sysman.eml.sec.util.SecConstants;
import oracle.sysman.eml.sec.util.SecUtil;
import oracle.sysman.util.crypt.Verifier;
import oracle.sysman.util.jdbc.ConnectionHelper;
import oracle.sysman.util.jdbc.JDBCUtil;

import org.apache.log4j.Category;

public class RepWalletUtil implements SecConstants {

  /**
   * Rebuilt by getDatabaseProperties on each getCA call.
   */
  private String m_connectDescriptor = null;

  private String m_username = null; // oracle.sysman.eml.mntr.emdRepUser
  private String m_password = null; // oracle.sysman.eml.mntr.emdRepPwd
  /**
   * Stays null when the emkey file cannot be read; the connection is then used without setting a
   * key.
   */
  private String m_emKey = null;
  private Properties m_repProp = null;


  public static boolean isDebug = false;
  /**
   * Validity in days for user wallets, passed to setValidDays: 3650 is ten 365-day years. It is
   * public, static and not final, so other code can change it.
   */
  public static int CERT_VALIDITY_DAYS = 3650;
  public static final Category m_log = Category.getInstance("sec.RepWalletUtil");
  /**
   * m_password is read from the file only when still null, so a value that main set from -root_pwd
   * takes precedence. A missing or empty repositoryPropertiesFile throws before any field is set.
   */
  private void getDatabaseProperties() throws Exception {
    String repPropName = null;

    // get the repository properties file name
    repPropName = (String) System.getProperties().get("repositoryPropertiesFile");

    if (repPropName != null && repPropName.length() > 0) {
      // get repository properties from repository properties file
      m_repProp = ConfigManager.processProperties(repPropName);

      m_connectDescriptor = m_repProp.getProperty("oracle.sysman.eml.mntr.emdRepConnectDescriptor");


      if (m_connectDescriptor == null || m_connectDescriptor.length() < 1) {
        String server = m_repProp.getProperty("oracle.sysman.eml.mntr.emdRepServer");
        String port = m_repProp.getProperty("oracle.sysman.eml.mntr.emdRepPort");
        String sid = m_repProp.getProperty("oracle.sysman.eml.mntr.emdRepSID");
        m_connectDescriptor = MessageFormat.format(
            "(DESCRIPTION=(ADDRESS_LIST=(ADDRESS=(PROTOCOL=TCP)(HOST={0})(PORT={1})))(CONNECT_DATA=(SID={2})))",
            new Object[] {server, port, sid});
      }

      m_username = m_repProp.getProperty("oracle.sysman.eml.mntr.emdRepUser");
      if (m_password == null)
        m_password = m_repProp.getProperty("oracle.sysman.eml.mntr.emdRepPwd");
      try {
        m_emKey = ConfigManager.readEmKeyFromFile(m_repProp.getProperty(
            "oracle.sysman.emkeyfile"));
      } catch (Exception e) {
        m_log.debug("emkey not found in file system , key should be present in repository " +
                    e.toString());
        m_emKey = null;
      }
    } else {
      throw new Exception("no property repositoryPropertiesFile");
    }
  }


  /**
   * Only STANDALONE mode is rejected; an unset emConsoleMode continues here. The result stays null
   * when no connection or statement is obtained, and callers check for a length of 3.
   */
  private Object[] getCA() throws Exception {
    Object[] rten = null;

    // check property to see if OMS is running in config console mode
    String consoleMode = System.getProperty("emConsoleMode");

    m_log.info("getCA: Entry");

    if (consoleMode != null) {
      if (!consoleMode.equalsIgnoreCase("STANDALONE")) {
        m_log.debug("RepWalletUtil emConsoleMode Mode");
      } else
       throw new Exception("RepWalletUtil Error: " + consoleMode + " Mode");

    }

    if (isDebug) {
      m_log.debug("getCA: emConsoleMode = " + consoleMode);
    }

    getDatabaseProperties();

    String url = "jdbc:oracle:thin:@" + m_connectDescriptor;
    OracleConnection conn = null;
    OracleCallableStatement cstmt = null;

    try {

      byte[] key = null;
      String pwd = null;
      byte[] cert = null;

      Class.forName("oracle.jdbc.OracleDriver");

      String str = "BEGIN EM_SEC.GET_CA(?,?,?); END;";

      conn = (OracleConnection)ConnectionHelper.getConnection(url,
          m_username, m_password);
      if (conn != null) {

        //  set emkey in connection
        if (m_emKey != null) {
          ConfigManager.setEmKeyInConnection(conn, m_emKey);
        }

        cstmt = (OracleCallableStatement)conn.prepareCall(str);
        if (cstmt != null) {
          cstmt.clearParameters();
          cstmt.registerOutParameter(1, java.sql.Types.BLOB);
          cstmt.registerOutParameter(2, java.sql.Types.VARCHAR);
          cstmt.registerOutParameter(3, java.sql.Types.BLOB);
          cstmt.execute();

          // Out parameters 1, 2 and 3 hold the CA key, its password and the certificate; the array
          // keeps that order, as [key, pwd, cert], and a null blob leaves its slot null.
          Blob keyBlob = cstmt.getBlob(1);
          if (keyBlob != null) {
            key = keyBlob.getBytes(1L, (int)keyBlob.length());
            if (isDebug) {
              m_log.debug("getCA: ca key bytes = [" + key.length + " bytes]");
            }
          }
          pwd = cstmt.getString(2);
          Blob certBlob = cstmt.getBlob(3);
          if (certBlob != null) {
            cert = certBlob.getBytes(1L, (int)certBlob.length());
            if (isDebug) {
              // In debug mode the certificate bytes are logged as text decoded with the default
              // charset.
              m_log.debug("getCA: ca cert bytes = " +
                          new String(cert));
            }
          }

          rten = new Object[3];
          rten[0] = key;
          rten[1] = pwd;
          rten[2] = cert;

        }
      }
    } catch (Exception e) {
      e.printStackTrace();
      throw e;
    } finally {
      JDBCUtil.close(conn, cstmt);
    }
    return rten;
  }


  /**
   * Any failure is rethrown as a plain Exception that carries only the message text.
   */
  public void createCertificateByFilesystem(String dn, String pwd,
                                            String rootKeyDir,
                                            String rootKeyPwd) throws
      Exception {
    try {
      //Create PhaosWallet instance
      PhaosWallet wallet = new PhaosWallet();
      wallet.setDebug(isDebug);
      wallet.createCertificate(dn, pwd, rootKeyDir, rootKeyPwd);

    } catch (Exception e) {
      throw new Exception(e.toString());
    }
  }

  /**
   * Needs a three-element array from getCA; anything else fails with "failed to get CA".
   */
  private void createCertificateByRepository(String dn, String pwd) throws
      Exception {
    try {
      //Create PhaosWallet instance
      PhaosWallet wallet = new PhaosWallet();
      wallet.setDebug(isDebug);

      Object[] cas_keycert = getCA();

      if (cas_keycert != null && cas_keycert.length == 3) {
        //Create certificate
        wallet.createCertificate(cas_keycert, dn, pwd);
      } else
        throw new Exception("createCertificateByRepository: failed to get CA");


    } catch (Exception e) {
      throw e;
    }
  }

  /**
   * DN, password and validity are set on the wallet before createWallet runs, and the result is
   * then written to wallet_loc plus the platform file separator plus ewallet.p12.
   */
  public void createLocalWallet(String dn, String wallet_loc, String pwd,
                                int validity, Object[] cas_keycert,
                                String rootKeyDir) throws Exception {
    // ewallet.p12 is stored in wallet_loc
    try {
      m_log.info("createLocalWallet : Entry");
      if (isDebug) {
        m_log.debug("creatLocalWallet : Params DN = [" + dn +
                     "], walletPwd = [***], " +
                    "walletLoc = [" + wallet_loc +
                    "], caLoc = [" + rootKeyDir + "], validity = [" +
                    validity + "]");
      }
      //Create PhaosWallet instance
      PhaosWallet wallet = new PhaosWallet();
      wallet.setDebug(isDebug);
      wallet.setDN(dn);
      wallet.setWalletPassword(pwd);
      wallet.setValidDays(validity);
      wallet.printAttributes();

      //Create ewallet
      wallet.createWallet(cas_keycert, rootKeyDir);

      String filesep = (String) System.getProperties().get("file.separator");
      //Convert ewallet to PKCS12 format and store to File in wallet location
      wallet.createPKCS12File(wallet_loc + filesep + "ewallet.p12");

    } catch (Exception e) {
      throw e;
    }
  }

  /**
   * When rootKeyPwd is non-null it replaces ck[1], the password that came from the repository,
   * before the wallet is built. The validity is always CERT_VALIDITY_DAYS.
   */
  public void createUserWallet(String dn, String pwd, String wallet_loc,
                               String rootKeyDir,
                               String rootKeyPwd) throws Exception {
    int cert_validity_days = CERT_VALIDITY_DAYS;
    Object[] ck = getCA();
    m_log.info("createUserWallet : Entry");
    if (isDebug) {
      m_log.debug("createUserWallet : Params DN = [" + dn +
                  "], walletPwd = [***], " +
                  "walletLoc = [" + wallet_loc + "], caLoc = [" +
                  rootKeyDir + "], rootKeyPwd = [***]");
    }

    if (ck != null && ck.length == 3) {
      if (rootKeyPwd != null) {
        ck[1] = rootKeyPwd;
      }
      createLocalWallet(dn, wallet_loc, pwd, cert_validity_days, ck, rootKeyDir);
    } else
      throw new Exception("createUserWallet: failed to get CA");
  }

  /**
   * Exits with 1 when there are no arguments; every other failure surfaces as an exception thrown
   * from main.
   */
  public static void main(String[] args) throws Exception {
    String dn = null;
    String pwd1 = null;
    String pwd2 = null;
    String walletloc = null;

    SecUtil.initLogging();
    String debugStr = (String) System.getProperties().get("debug");
    if (debugStr != null && debugStr.equalsIgnoreCase("true")) {
      isDebug = true;
    }

    if (args == null || args.length == 0) {
      m_log.info("RepWalletUtil: missing args");
      System.exit(1);
    }
    RepWalletUtil wu = new RepWalletUtil();

    // Exactly three arguments use the repository CA. Four use the file-system CA with args[3] as
    // its password. Any other count above one leaves dn and the passwords null and still takes the
    // file-system path, which needs the rootKeyDir system property.
    if (args.length > 1 && args[0].equalsIgnoreCase("-gencert")) {
      if (args.length == 3) {
        dn = args[1];
        pwd1 = args[2];
        wu.createCertificateByRepository(dn, pwd1);
        return;
      } else if (args.length == 4) {
        dn = args[1];
        pwd1 = args[2];
        pwd2 = args[3];
      }
      String rootKeyDir = System.getProperty("rootKeyDir");
      if (rootKeyDir == null) {
        throw new Exception("missing property: rootKeyDir");
      }
      wu.createCertificateByFilesystem(dn, pwd1, rootKeyDir, pwd2);
    } else if (args[0].equalsIgnoreCase("-generateWallet")) {
      String[] filter = new String[6];

      // Needs twelve or more arguments, in the order -dn, -wallet_loc, -root_loc, -wallet_pwd,
      // -root_pwd, each followed by its value, and then an optional -pwd value; otherwise all six
      // values are prompted for.
      if (args.length > 11 && args[1].equalsIgnoreCase("-dn")) {
        filter[0] = args[2];
        if (args[3].equalsIgnoreCase("-wallet_loc")) {
          filter[1] = args[4];
          if (args[5].equalsIgnoreCase("-root_loc")) {
            filter[2] = args[6];
            if (args[7].equalsIgnoreCase("-wallet_pwd")) {
              filter[3] = args[8];
              if (args[9].equalsIgnoreCase("-root_pwd")) {
                filter[4] = args[10];
                if (args.length > 12 && args[11].equalsIgnoreCase("-pwd")) {
                  filter[5] = args[12];
                }
              }
            }
          }
        }

      } else {
        String[] filterPhrases = new String[] {
            "Enter dn",
            "Enter wallet location",
            "Enter root key dir",
            "Enter wallet pwd ",
            "Enter obfuscated root password",
            "Enter root password"};
        filter = SecUtil.passwdRead(filterPhrases);
      }
      dn = filter[0];
      walletloc = filter[1];
      String rootKeyLoc = filter[2];
      // The wallet password is always passed through Verifier.decypher, the repository password
      // only when it is non-empty, and pwd2 is passed on as given.
      pwd1 = Verifier.decypher(filter[3]);
      if (filter[4] != null && filter[4].length() > 0) {
        wu.m_password = Verifier.decypher(filter[4]);
      }
      if (filter[5] != null && filter[5].length() > 0)
        pwd2 = filter[5];
      wu.createUserWallet(dn, pwd1, walletloc, rootKeyLoc, pwd2);
    } else
      throw new Exception("RepWalletUtil:missing arguments");
  }

  public void debug(String msg) {
    m_log.info("RepWalletUtil:: " + msg);
  }
}
