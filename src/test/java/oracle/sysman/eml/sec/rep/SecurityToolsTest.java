/*
 * Runs the repository security command-line tools, each in a new JVM, and checks their exit codes,
 * their output and the files and rows they leave. The tools cover verifying and moving the emkey,
 * setting and checking install passwords, writing the HTTPS port, making the root certificate and
 * the wallets it signs, and storing an agent key. Before each test, setUp makes a fresh copy of
 * the sample configuration, writes an agent wallet directory and an emd.properties that names it,
 * and empties the IPW, CA and agent key tables. tool() passes the same system properties to every
 * run.
 */
package oracle.sysman.eml.sec.rep;

import static oracle.sysman.test.Repository.sql;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.sql.Connection;
import java.sql.ResultSet;

import oracle.sysman.emSDK.conf.ConfigManager;
import oracle.sysman.test.Repository;
import oracle.sysman.util.crypt.Verifier;

import org.junit.Before;
import org.junit.Test;

public class SecurityToolsTest
{
  /**
   * Config directory of this test's state copy; its parent's parent is the state directory.
   */
  private File m_config;
  private String m_emoms;
  private String m_rootPwd;

  @Before
  public void setUp() throws Exception
  {
    m_config = Repository.newState();
    m_emoms = new File(m_config, "emoms.properties").getPath();
    // Root password in cyphered form, the form the tools take both as an argument and in
    // -DrootPassword.
    m_rootPwd = Verifier.cypher("sysman");
    File wallet = new File(m_config, "agentwallet");
    wallet.mkdir();
    FileOutputStream out = new FileOutputStream(new File(m_config, "emd.properties"));
    out.write(("emdWalletDest=" + wallet.getPath() + "/ewallet.p12\n").getBytes());
    out.close();
    // These rows live in the shared repository rather than in the state copy, so they are emptied
    // here. Every test then starts with no install passwords, no CA and no agent keys.
    sql("delete from em_ipw_info; delete from em_ca; delete from em_agent_keys");
  }


  /** Runs a tool of this package; returns {exit code, output}. */
  private Object[] tool(String tool, String stdin, String[] args) throws Exception
  {
    // -DEMSTATE gets the state directory: for config ".../emstate1/sysman/config", getParentFile
    // gives ".../emstate1/sysman" and getParent gives ".../emstate1". ConfigDir is passed with a
    // trailing slash.
    return Repository.run(new String[] {
      "-DrepositoryPropertiesFile=" + m_emoms, "-DConfigDir=" + m_config.getPath() + "/",
      "-DEMSTATE=" + m_config.getParentFile().getParent(), "-DemConsoleMode=CENTRAL",
      "-DrootPassword=" + m_rootPwd, "-DrootKeyDir=" + new File(m_config, "ca").getPath(),
      "-DpropertiesFile=" + new File(m_config, "emd.properties").getPath() },
      stdin, "oracle.sysman.eml.sec.rep." + tool, args);
  }

  private int exit(String tool, String stdin, String[] args) throws Exception
  {
    return ((Integer) tool(tool, stdin, args)[0]).intValue();
  }

  private int verify() throws Exception
  {
    // The repository password is given on standard input, ended by a newline.
    return exit("EmKeyUtil", "sysman\n", new String[] { "-verify" });
  }

  @Test
  public void emKeyVerifyReportsEachState() throws Exception
  {
    Connection conn = Repository.connect();
    // Returns the repository's emkey in the hex form that the finally block decodes back into
    // mgmt_emkey.
    String key = ConfigManager.startupEmKey(conn, null);
    conn.close();
    String keyFile = new File(m_config, "emkey.ora").getPath();
    try
    {
      // Traces the verify exit codes through each state: 2 while the key is only in the
      // repository, 1 once it is both there and in the file, 0 when only the file holds it, 3 when
      // the file holds no key, and 4 when the file and the repository hold different keys.
      assertEquals("in repository only", 2, verify());
      assertEquals(0, exit("EmKeyUtil", "sysman\n", new String[] { "-config", "-repos", keyFile, "x" }));
      assertEquals(key, ConfigManager.readEmKeyFromFile(keyFile));
      assertEquals("unsecure", 1, verify());
      Object[] r = tool("EmKeyUtil", "sysman\n", new String[] { "-config", "-remove_from_repos" });
      assertEquals(Integer.valueOf(0), r[0]);
      assertTrue(r[1].toString().indexOf("removed from the repository") >= 0);
      assertEquals("ok", 0, verify());
      // Overwrites the key file with content that is not the key.
      Files.write(new File(keyFile).toPath(), "KEY=0".getBytes());
      assertEquals("error", 3, verify());
      ConfigManager.writeEmKeyToFile(keyFile, key);
      assertEquals(0, exit("EmKeyUtil", "sysman\n", new String[] { "-config", "-copy_to_repos" }));
      // Replaces the repository key with a different value while the file still holds the
      // original.
      sql("update mgmt_emkey set emkey = decode(repeat('ab', 32), 'hex')");
      assertEquals("fatal", 4, verify());
    }
    finally
    {
      // Puts the original key back even when an assertion fails, since setUp does not reset
      // mgmt_emkey.
      sql("update mgmt_emkey set emkey = decode('" + key + "', 'hex')");
    }
  }

  @Test
  public void emKeyConfigNeedsForceForAnotherFile() throws Exception
  {
    String keyFile = new File(m_config, "emkey.ora").getPath();
    String other = new File(m_config, "other.ora").getPath();
    assertEquals(0, exit("EmKeyUtil", "sysman\n", new String[] { "-config", "-repos", keyFile, "x" }));
    String cyphered = Verifier.cypher(ConfigManager.readEmKeyFromFile(keyFile));
    // Index 3 holds "x" at first. The tool then refuses to write the key to a second file, exits 1
    // and names -force; it only succeeds once that slot holds -force.
    String[] args = new String[] { "-config", "-emkey", other, "x", cyphered };
    Object[] r = tool("EmKeyUtil", "sysman\n", args);
    assertEquals(Integer.valueOf(1), r[0]);
    assertTrue(r[1].toString().indexOf("-force") >= 0);
    args[3] = "-force";
    assertEquals(0, exit("EmKeyUtil", "sysman\n", args));
    assertEquals(ConfigManager.readEmKeyFromFile(keyFile), ConfigManager.readEmKeyFromFile(other));
    // A wrong repository password on standard input makes verify exit 1.
    assertEquals("wrong password", 1, exit("EmKeyUtil", "wrong\n", new String[] { "-verify" }));
  }

  @Test
  public void installPasswordSetsAndChecksTheIpw() throws Exception
  {
    // Index 2 is the install password. The first run installs it and the second authenticates
    // against it.
    String[] noauth = new String[] { "-noauth", "-pwd", "ipw1", "-root_pwd", m_rootPwd };
    assertEquals("installs", 0, exit("InstallPassword", null, noauth));
    assertEquals("authenticates", 0, exit("InstallPassword", null, noauth));
    noauth[2] = "wrong";
    // A password other than the installed one exits 2.
    assertEquals(2, exit("InstallPassword", null, noauth));
    assertEquals(0, exit("InstallPassword", null, new String[] { "-auth", "-auth_pwd", "sysman" }));
    assertEquals("1017", 1, exit("InstallPassword", null, new String[] { "-auth", "-auth_pwd", "bad" }));
    // With a wrong repository password, setting a new IPW exits 2, whereas -auth alone exits 1.
    assertEquals(2, exit("InstallPassword", null,
                         new String[] { "-set_pwd", "-auth_pwd", "bad", "-new_pwd", "ipw2" }));
    // With no further arguments, the repository password and the new IPW are read from standard
    // input, one per line, in that order.
    assertEquals(0, exit("InstallPassword", "sysman\nipw2\n", new String[] { "-set_pwd" }));
    noauth[2] = "ipw2";
    assertEquals(0, exit("InstallPassword", null, noauth));
  }

  @Test
  public void insertedIpwRowsExpire() throws Exception
  {
    // The arguments are password, description, type and expiry date. A row with a future expiry
    // works at use; a row already expired is inserted but refused at use.
    assertEquals(0, exit("InsertIpwRow", null,
                         new String[] { "once1", "agent install", "one-time", "2030-01-01" }));
    assertEquals(0, exit("InsertIpwRow", null,
                         new String[] { "old1", "expired", "persistent", "2001-01-01" }));
    // Two arguments alone make the tool exit 1.
    assertEquals(1, exit("InsertIpwRow", null, new String[] { "x", "y" }));
    assertEquals(0, exit("InstallPassword", null,
                         new String[] { "-noauth", "-pwd", "once1", "-root_pwd", m_rootPwd }));
    assertEquals("expired", 2, exit("InstallPassword", null,
                         new String[] { "-noauth", "-pwd", "old1", "-root_pwd", m_rootPwd }));
  }

  @Test
  public void setPropertyReplacesTheHttpsPort() throws Exception
  {
    // The port is written to this test's copy of emoms.properties, not to the sample.
    assertEquals(0, exit("SetProperty", null, new String[] { "5443" }));
    assertEquals("5443", ConfigManager.processProperties(m_emoms)
                   .getProperty("oracle.sysman.emSDK.svlt.ConsoleServerHTTPSPort"));
    String text = new String(Files.readAllBytes(new File(m_emoms).toPath()));
    // ".*" does not cross line ends, so only the lines holding HTTPSPort are blanked. With the
    // property gone, the tool exits 1.
    Files.write(new File(m_emoms).toPath(), text.replaceAll(".*HTTPSPort.*", "").getBytes());
    assertEquals(1, exit("SetProperty", null, new String[] { "5443" }));
  }

  @Test
  public void rootCertificateSignsWallets() throws Exception
  {
    String caDir = new File(m_config, "ca").getPath();
    // Exits 1 while there is no root certificate, because setUp emptied em_ca.
    assertEquals(1, exit("RepRootCert", null, new String[] { "-displayCert" }));
    assertEquals(0, exit("RepRootCert", null,
                         new String[] { "-generateCert", "-dir", caDir, "-resetKey", "true", "-pwd", "capw" }));
    // The -displayCert output is parsed as the CA certificate. It is then compared with the saved
    // file and used to check the signatures below.
    Object[] r = tool("RepRootCert", null, new String[] { "-displayCert" });
    Certificate ca = CertificateFactory.getInstance("X.509").generateCertificate(
      new ByteArrayInputStream(r[1].toString().getBytes()));
    assertEquals(0, exit("RepRootCert", null, new String[] { "-checkRootKey", "-root_pwd", m_rootPwd }));
    assertEquals(1, exit("RepRootCert", null,
                         new String[] { "-checkRootKey", "-root_pwd", Verifier.cypher("bad") }));
    String saved = new File(m_config, "ca.pem").getPath();
    assertEquals(0, exit("RepRootCert", null,
                         new String[] { "-saveCert", "-cert_loc", saved, "-root_pwd", m_rootPwd }));
    assertEquals(ca, CertificateFactory.getInstance("X.509").generateCertificate(new FileInputStream(saved)));

    File wallet = new File(m_config, "wallet");
    wallet.mkdir();
    assertEquals(0, exit("RepWalletUtil", null, new String[] { "-generateWallet", "-dn", "CN=host1",
      "-wallet_loc", wallet.getPath(), "-root_loc", caDir, "-wallet_pwd", Verifier.cypher("wpw"),
      "-root_pwd", m_rootPwd, "-pwd", "" }));
    KeyStore store = KeyStore.getInstance("PKCS12");
    store.load(new FileInputStream(new File(wallet, "ewallet.p12")), "wpw".toCharArray());
    Certificate cert = store.getCertificate("wallet");
    // verify throws if the wallet certificate was not signed by the CA key, which fails the test.
    cert.verify(ca.getPublicKey());

    // gencert writes the new certificate to its output. It is signed by the same CA whether or not
    // the CA password is given as a fourth argument.
    r = tool("RepWalletUtil", null, new String[] { "-gencert", "CN=h2", "certpw" });
    CertificateFactory.getInstance("X.509").generateCertificate(
      new ByteArrayInputStream(r[1].toString().getBytes())).verify(ca.getPublicKey());
    r = tool("RepWalletUtil", null, new String[] { "-gencert", "CN=h3", "certpw", "capw" });
    CertificateFactory.getInstance("X.509").generateCertificate(
      new ByteArrayInputStream(r[1].toString().getBytes())).verify(ca.getPublicKey());
  }

  @Test
  public void agentKeyGoesToRepositoryAndAgent() throws Exception
  {
    File wallet = new File(m_config, "agentwallet");
    String cyphered = Verifier.cypher("agentkey1");
    // The key is passed in cyphered form, but the query below finds it stored in the repository in
    // plain form.
    assertEquals(0, exit("AgentKeyUtil", null, new String[] { "-storeinrep", "agent1", "host1", cyphered }));
    Connection conn = Repository.connect();
    ResultSet rs = conn.createStatement().executeQuery(
      "select agent_key from em_agent_keys where agent_name = 'agent1' and agent_address = 'host1'");
    assertTrue(rs.next());
    assertEquals("agentkey1", rs.getString(1));
    conn.close();
    // The agent-side copy goes to repoconn.ora in the directory of the wallet path that setUp
    // wrote to emd.properties. It is written as KEY= followed by the cyphered key.
    assertEquals(0, exit("AgentKeyUtil", null, new String[] { "-storetoagent", cyphered }));
    String stored = new String(Files.readAllBytes(new File(wallet, "repoconn.ora").toPath()));
    assertEquals("agentkey1", Verifier.decypher(stored.substring("KEY=".length())));
    assertEquals(1, exit("AgentKeyUtil", null, new String[0]));
  }
}
