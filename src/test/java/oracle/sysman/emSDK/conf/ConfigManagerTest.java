/*
 * Tests ConfigManager against a fresh repository state: password handling through its command-line
 * entry run by Repository.run, property-file processing, merging in singleNode mode, and the key
 * kept in files and in the repository. Each test starts from Repository.newState(), whose returned
 * directory holds emoms.properties and the key files, and opens a connection that tearDown rolls
 * back and then closes. A test that sets the console-mode system property clears it again in a
 * finally block.
 */
package oracle.sysman.emSDK.conf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.sql.Connection;
import java.util.Properties;

import oracle.sysman.test.Repository;
import oracle.sysman.test.Servlets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ConfigManagerTest
{
  private File m_config;
  private Connection m_conn;

  @Before
  public void setUp() throws Exception
  {
    m_config = Repository.newState();
    m_conn = Repository.connect();
  }

  @After
  public void tearDown() throws Exception
  {
    // Rollback runs first so anything the test left uncommitted on m_conn is discarded before the
    // connection closes.
    m_conn.rollback();
    m_conn.close();
  }

  private Object[] runMain(String stdin, String[] args) throws Exception
  {
    // EMSTATE is set to the directory two levels above the config directory; the assertions read
    // r[0] as the exit status and r[1] as the output text.
    return Repository.run(new String[] { "-DEMSTATE=" + m_config.getParentFile().getParent() },
                          stdin, ConfigManager.class.getName(), args);
  }

  private Properties fileProperties() throws Exception
  {
    Properties p = new Properties();
    // Reads the raw file so the tests see the stored, encrypted values, whereas processProperties
    // gives them back decrypted.
    java.io.FileInputStream in = new java.io.FileInputStream(new File(m_config, "emoms.properties"));
    p.load(in);
    in.close();
    return p;
  }

  @Test
  public void setPasswdStoresThePasswordEncrypted() throws Exception
  {
    Object[] r = runMain("n3wPass\n", new String[] { "-setPasswd" });
    // r[1] serves as the failure message, so a nonzero status shows what the tool printed.
    assertEquals(r[1].toString(), Integer.valueOf(0), r[0]);
    Properties p = fileProperties();
    assertEquals("TRUE", p.getProperty("oracle.sysman.eml.mntr.emdRepPwdEncrypted"));
    // The stored value must differ from the plain text, yet processProperties must return it
    // decrypted, which shows a round trip rather than plain storage.
    assertFalse("n3wPass".equals(p.getProperty("oracle.sysman.eml.mntr.emdRepPwd")));
    assertEquals("n3wPass", ConfigManager.processProperties(
      new File(m_config, "emoms.properties").getPath()).getProperty("oracle.sysman.eml.mntr.emdRepPwd"));
  }

  @Test
  public void encryptPasswdEncryptsThePlainPassword() throws Exception
  {
    // No stdin is given, so the password already in the file is the one encrypted in place; the
    // last assertion shows it is sysman.
    Object[] r = runMain(null, new String[] { "-encryptPasswd" });
    assertEquals(r[1].toString(), Integer.valueOf(0), r[0]);
    Properties p = fileProperties();
    assertEquals("TRUE", p.getProperty("oracle.sysman.eml.mntr.emdRepPwdEncrypted"));
    assertFalse("sysman".equals(p.getProperty("oracle.sysman.eml.mntr.emdRepPwd")));
    assertEquals("sysman", ConfigManager.processProperties(
      new File(m_config, "emoms.properties").getPath()).getProperty("oracle.sysman.eml.mntr.emdRepPwd"));
  }

  @Test
  public void singleNodeKeepsThePasswordAfterMergingEmdProperties() throws Exception
  {
    // Makes emiasconsole.properties a copy of emoms.properties and adds an emd.properties holding
    // EMD_URL; in singleNode mode the assertions expect one ConfigManager to give both the
    // decrypted password and that URL.
    Repository.copy(new File(m_config, "emoms.properties"), new File(m_config, "emiasconsole.properties"));
    FileOutputStream out = new FileOutputStream(new File(m_config, "emd.properties"));
    out.write("EMD_URL=http://localhost:3872/emd/main/\n".getBytes());
    out.close();
    System.setProperty("oracle.sysman.emSDK.svlt.ConsoleMode", "singleNode");
    try
    {
      ConfigManager cm = new ConfigManager();
      cm.init(Servlets.context());
      assertEquals("sysman", cm.getProperty("oracle.sysman.eml.mntr.emdRepPwd"));
      assertEquals("http://localhost:3872/emd/main/", cm.getProperty("EMD_URL"));
    }
    finally
    {
      System.clearProperty("oracle.sysman.emSDK.svlt.ConsoleMode");
    }
  }

  @Test
  public void proxyValuesWithoutRepositoryPasswordAreEncrypted() throws Exception
  {
    File file = new File(m_config, "proxy.properties");
    FileOutputStream out = new FileOutputStream(file);
    out.write("proxyUser=puser\nproxyPwd=ppwd\n".getBytes());
    out.close();
    // processProperties runs twice: first on a file with a plain proxyPwd and no repository
    // password, then on whatever the first call left in the file, and both must yield ppwd.
    Properties p = ConfigManager.processProperties(file.getPath());
    assertEquals("ppwd", p.getProperty("proxyPwd"));
    assertEquals("ppwd", ConfigManager.processProperties(file.getPath()).getProperty("proxyPwd"));
  }

  @Test
  public void mainRefusesMissingArgumentsAndEmptyPassword() throws Exception
  {
    // No arguments must give status 1 with the usage text, and a stdin holding only a newline must
    // give status 1 with the empty-password message.
    Object[] r = runMain(null, new String[0]);
    assertEquals(Integer.valueOf(1), r[0]);
    assertTrue(r[1].toString().indexOf("Usage is") >= 0);
    r = runMain("\n", new String[] { "-setPasswd" });
    assertEquals(Integer.valueOf(1), r[0]);
    assertTrue(r[1].toString().indexOf("Password may not be empty.") >= 0);
  }

  @Test
  public void keyFileRoundTripAndFileErrors() throws Exception
  {
    String key = ConfigManager.startupEmKey(m_conn, null);
    String path = new File(m_config, "other.ora").getPath();
    ConfigManager.writeEmKeyToFile(path, key);
    assertEquals(key, ConfigManager.readEmKeyFromFile(path));
    // Reading a file that does not exist gives code 4; writing a key one character short (63
    // instead of 64) gives code 6, as does reading a file whose KEY value is not in the stored
    // form.
    assertErrorCode(4, new File(m_config, "missing.ora").getPath(), null);
    assertErrorCode(6, path, key.substring(1));
    FileOutputStream out = new FileOutputStream(path);
    out.write("KEY=not-cyphered".getBytes());
    out.close();
    assertErrorCode(6, path, null);
  }

  private void assertErrorCode(int code, String path, String writeKey)
  {
    try
    {
      // A non-null writeKey selects a write and null selects a read; reaching fail means no
      // EmKeyException was thrown.
      if (writeKey != null)
        ConfigManager.writeEmKeyToFile(path, writeKey);
      else
        ConfigManager.readEmKeyFromFile(path);
      fail("no EmKeyException");
    }
    catch (EmKeyException e)
    {
      assertEquals(code, e.getErrorCode());
    }
  }

  @Test
  public void keyMovesBetweenRepositoryAndFile() throws Exception
  {
    String key = ConfigManager.startupEmKey(m_conn, null);
    // The key is 64 characters long, and passing it back to startupEmKey returns the same key.
    assertEquals(64, key.length());
    assertEquals(key, ConfigManager.startupEmKey(m_conn, key));
    ConfigManager.setEmKeyInConnection(m_conn, key);
    ConfigManager.writeEmKeyToFile(new File(m_config, "emkey.ora").getPath(), key);
    assertEquals(key, ConfigManager.readEmKeyFromProp());
    // With the key both in the repository and in emkey.ora, the file status is 0 and the
    // repository status 1. Removing the key from the repository turns the repository status to 2
    // while the file status stays 0, and copying it back from the files restores 1.
    assertEquals(0, ConfigManager.statusEmKeyInFile(m_conn));
    assertEquals(1, ConfigManager.statusEmKeyInRepos(m_conn));

    ConfigManager.removeEmKeyFromRepos(m_conn);
    assertEquals(2, ConfigManager.statusEmKeyInRepos(m_conn));
    assertEquals(0, ConfigManager.statusEmKeyInFile(m_conn));

    ConfigManager.copyEmKeyToReposFromFiles(m_conn);
    assertEquals(1, ConfigManager.statusEmKeyInRepos(m_conn));
    assertEquals(key, ConfigManager.startupEmKey(m_conn, null));
  }

  @Test
  public void wrongKeyIsRejectedWithCode3() throws Exception
  {
    String key = ConfigManager.startupEmKey(m_conn, null);
    // Swaps only the first character between A and B, so a key starting with A starts with B
    // instead; the length stays 64 and only the value is wrong.
    String wrong = (key.charAt(0) == 'A' ? "B" : "A") + key.substring(1);
    try
    {
      ConfigManager.setEmKeyInConnection(m_conn, wrong);
      fail("wrong key accepted");
    }
    catch (EmKeyException e)
    {
      assertEquals(3, e.getErrorCode());
    }
    try
    {
      ConfigManager.startupEmKey(m_conn, wrong);
      fail("wrong key accepted");
    }
    catch (EmKeyException e)
    {
      assertEquals(3, e.getErrorCode());
    }
    ConfigManager.writeEmKeyToFile(new File(m_config, "emkey.ora").getPath(), wrong);
    // A wrong key in emkey.ora gives file status 3, the same code the two exceptions carried.
    assertEquals(3, ConfigManager.statusEmKeyInFile(m_conn));
  }
}
