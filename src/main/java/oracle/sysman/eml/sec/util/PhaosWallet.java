package oracle.sysman.eml.sec.util;

import java.io.FileOutputStream;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.io.ByteArrayInputStream;
import java.util.Base64;

import org.apache.log4j.Category;

/**
 * A wallet: a key pair with a certificate for a DN, signed by a certificate authority, written
 * as a PKCS#12 file under the wallet password.
 */
public class PhaosWallet
{
  private static Category s_log = Category.getInstance(PhaosWallet.class.getName());

  private boolean m_debug = false;
  private String m_dn;
  private String m_walletPassword;
  private int m_validDays = 365;
  private PrivateKey m_key;
  private X509Certificate m_cert;
  private X509Certificate m_caCert;

  public PhaosWallet()
  {
  }

  public void setDebug(boolean debug)
  {
    m_debug = debug;
  }

  public void setDN(String dn)
  {
    m_dn = dn;
  }

  public void setWalletPassword(String pwd)
  {
    m_walletPassword = pwd;
  }

  public void setValidDays(int days)
  {
    m_validDays = days;
  }

  /** Logs the wallet's settings. */
  public void printAttributes()
  {
    s_log.info("Wallet DN = [" + m_dn + "], validity = [" + m_validDays + " days]");
  }

  /**
   * Makes the key pair and certificate of the DN. The CA is {encrypted key, password,
   * certificate DER}; without a key, the CA of rootKeyDir is used with that password.
   */
  public void createWallet(Object[] ca, String rootKeyDir) throws Exception
  {
    byte[] caKey = (byte[]) ca[0];
    byte[] caCert = (byte[]) ca[2];
    if (caKey == null)
    {
      byte[][] dirCA = RootCert.readCA(rootKeyDir);
      caKey = dirCA[0];
      caCert = dirCA[1];
    }
    issue(caKey, (String) ca[1], caCert, m_dn, m_validDays);
  }

  private void issue(byte[] caKey, String caPwd, byte[] caCert, String dn, int days)
    throws Exception
  {
    m_caCert = (X509Certificate) CertificateFactory.getInstance("X.509")
      .generateCertificate(new ByteArrayInputStream(caCert));
    KeyPair pair = RootCert.newKeyPair();
    m_key = pair.getPrivate();
    m_cert = RootCert.sign(dn, pair.getPublic(), m_caCert.getSubjectX500Principal().getName(),
                           RootCert.decryptKey(caKey, caPwd), days, false);
    if (m_debug)
      s_log.debug("Issued certificate for " + dn + " by " + m_caCert.getSubjectX500Principal());
  }

  /**
   * Writes the key, certificate and CA certificate as PKCS#12 under the wallet password.
   */
  public void createPKCS12File(String path) throws Exception
  {
    KeyStore store = KeyStore.getInstance("PKCS12");
    store.load(null, null);
    store.setKeyEntry("wallet", m_key, m_walletPassword.toCharArray(),
                      new Certificate[] { m_cert, m_caCert });
    FileOutputStream out = new FileOutputStream(path);
    try
    {
      store.store(out, m_walletPassword.toCharArray());
    }
    finally
    {
      out.close();
    }
  }

  /**
   * Issues a certificate for the DN, signed by the CA of rootKeyDir, and prints it with its key
   * encrypted under pwd.
   */
  public void createCertificate(String dn, String pwd, String rootKeyDir, String rootKeyPwd)
    throws Exception
  {
    byte[][] ca = RootCert.readCA(rootKeyDir);
    createCertificate(new Object[] { ca[0], rootKeyPwd, ca[1] }, dn, pwd);
  }

  /**
   * Issues a certificate for the DN, signed by the CA {encrypted key, password, certificate},
   * and prints it with its key encrypted under pwd.
   */
  public void createCertificate(Object[] ca, String dn, String pwd) throws Exception
  {
    if (ca[0] == null)
      throw new Exception("No certificate authority");
    issue((byte[]) ca[0], (String) ca[1], (byte[]) ca[2], dn, m_validDays);
    System.out.print(RootCert.toPEM(m_cert.getEncoded()));
    System.out.print("-----BEGIN ENCRYPTED PRIVATE KEY-----\n"
      + Base64.getMimeEncoder(64, new byte[] { '\n' }).encodeToString(
          RootCert.encryptKey(m_key, pwd))
      + "\n-----END ENCRYPTED PRIVATE KEY-----\n");
  }
}
