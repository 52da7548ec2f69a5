package oracle.sysman.eml.sec.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Vector;

import com.phaos.utils.Utils;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PKCS8Generator;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8DecryptorProviderBuilder;
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8EncryptorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;
import org.bouncycastle.pkcs.jcajce.JcaPKCS8EncryptedPrivateKeyInfoBuilder;

/**
 * The root certificate authority: a key pair and self-signed certificate. The private key is
 * kept as PKCS#8, encrypted under the CA password.
 */
public class RootCert
{
  /** The CA certificate, PEM, in the CA directory. */
  public static final String CERT_FILE = "b64certificate.txt";
  /** The encrypted CA key, DER, in the CA directory. */
  public static final String KEY_FILE = "cakey.p8";

  private static final String CA_DN = "CN=Repository Root CA";
  private static final int CA_VALIDITY_DAYS = 3650;
  private static Provider s_provider = new BouncyCastleProvider();

  public RootCert()
  {
  }

  /**
   * Makes a CA and leaves its certificate and encrypted key in the directory.
   * @return element 0 the key encrypted under caPwd, element 1 the certificate (DER)
   */
  public Vector getKeyAndCertificate(String caPwd, String dir) throws Exception
  {
    KeyPair pair = newKeyPair();
    X509Certificate cert = sign(CA_DN, pair.getPublic(), CA_DN, pair.getPrivate(),
                                CA_VALIDITY_DAYS, true);
    byte[] key = encryptKey(pair.getPrivate(), caPwd);
    new File(dir).mkdirs();
    write(new File(dir, CERT_FILE), toPEM(cert.getEncoded()).getBytes());
    write(new File(dir, KEY_FILE), key);
    Vector keyAndCert = new Vector();
    keyAndCert.add(key);
    keyAndCert.add(cert.getEncoded());
    return keyAndCert;
  }

  static KeyPair newKeyPair() throws Exception
  {
    KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
    gen.initialize(2048);
    return gen.generateKeyPair();
  }

  /**
   * A certificate of the subject's key, signed by the issuer's key.
   */
  static X509Certificate sign(String subject, PublicKey key, String issuer,
                              PrivateKey issuerKey, int days, boolean ca) throws Exception
  {
    long now = System.currentTimeMillis();
    X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(
      new X500Name(issuer), new BigInteger(64, new SecureRandom()), new Date(now - 60000L),
      new Date(now + days * 86400000L), new X500Name(subject), key);
    builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(ca));
    if (ca)
      builder.addExtension(Extension.keyUsage, true,
                           new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign));
    return new JcaX509CertificateConverter().getCertificate(
      builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(issuerKey)));
  }

  /** The key as PKCS#8 encrypted under the password. */
  static byte[] encryptKey(PrivateKey key, String pwd) throws Exception
  {
    return new JcaPKCS8EncryptedPrivateKeyInfoBuilder(key).build(
      new JceOpenSSLPKCS8EncryptorBuilder(PKCS8Generator.AES_256_CBC).setProvider(s_provider)
        .setPassword(pwd.toCharArray()).build()).getEncoded();
  }

  /** The key that encryptKey encrypted under the password. */
  static PrivateKey decryptKey(byte[] encrypted, String pwd) throws Exception
  {
    return new JcaPEMKeyConverter().getPrivateKey(
      new PKCS8EncryptedPrivateKeyInfo(encrypted).decryptPrivateKeyInfo(
        new JceOpenSSLPKCS8DecryptorProviderBuilder().setProvider(s_provider)
          .build(pwd.toCharArray())));
  }

  /** The CA of a directory: {encrypted key, certificate DER}. */
  static byte[][] readCA(String dir) throws Exception
  {
    return new byte[][] { read(new File(dir, KEY_FILE)),
      SecUtil.getCertificateList(new File(dir, CERT_FILE).getPath())[0].getEncoded() };
  }

  static String toPEM(byte[] der)
  {
    return "-----BEGIN CERTIFICATE-----\n" + Utils.toBase64(der, true)
      + "-----END CERTIFICATE-----\n";
  }

  static void write(File file, byte[] data) throws Exception
  {
    FileOutputStream out = new FileOutputStream(file);
    out.write(data);
    out.close();
  }

  static byte[] read(File file) throws Exception
  {
    FileInputStream in = new FileInputStream(file);
    byte[] data = in.readAllBytes();
    in.close();
    return data;
  }
}
