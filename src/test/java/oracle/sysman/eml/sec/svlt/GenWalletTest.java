/*
 * Exercises the GenWallet servlet's agent handshake. An init request returns an OMS seed, and an
 * auth request proves the agent knows an install password against that seed. On success the
 * servlet stores the derived agent key and writes a wallet protected by it. setUp builds the state
 * under the environment's EMSTATE directory, generates a root certificate there in a separate JVM
 * and clears the IPW and agent key tables; each test then installs its own IPW rows with ipw().
 */
package oracle.sysman.eml.sec.svlt;

import static oracle.sysman.test.Repository.sql;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;

import oracle.sysman.emSDK.svc.conn.ConnectionService;
import oracle.sysman.test.Repository;
import oracle.sysman.test.Servlets;
import oracle.sysman.util.crypt.Verifier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class GenWalletTest
{
  private File m_state;
  private ConnectionService m_connSvc;
  private GenWallet m_servlet;

  @Before
  public void setUp() throws Exception
  {
    // bin/emctl finds the state directory in the environment that surefire sets
    m_state = new File(System.getenv("EMSTATE"));
    File config = new File(m_state, "sysman/config");
    config.mkdirs();
    Repository.copy(new File("sysman/config/emoms.properties"), new File(config, "emoms.properties"));
    // Removes any emkey.ora left behind in that directory.
    new File(config, "emkey.ora").delete();
    System.setProperty("EMSTATE", m_state.getPath());
    System.setProperty("ORACLE_HOME", new File("").getAbsolutePath());
    sql("delete from em_ipw_info; delete from em_agent_keys");
    Object[] r = Repository.run(new String[] { "-DemConsoleMode=CENTRAL",
      "-DrepositoryPropertiesFile=" + new File(config, "emoms.properties") }, null,
      "oracle.sysman.eml.sec.rep.RepRootCert",
      new String[] { "-generateCert", "-dir", new File(m_state, "ca").getPath(), "-resetKey", "true", "-pwd", "capw" });
    // The tool's output is the failure message, so a failed certificate run shows why it failed.
    assertEquals(r[1].toString(), Integer.valueOf(0), r[0]);

    ServletContext ctx = Repository.services();
    m_connSvc = (ConnectionService) ctx.getAttribute(ConnectionService.class.getName());
    m_servlet = new GenWallet();
    m_servlet.init(Servlets.config(ctx));
  }

  @After
  public void tearDown()
  {
    m_connSvc.destroy();
  }


  private static String md5(String text)
  {
    return oracle.sysman.eml.sec.util.SecUtil.getMD5Str(text);
  }

  /** Installs an IPW row of the password. */
  private static void ipw(String pwd, String type, String expires) throws Exception
  {
    // The first column holds md5(md5(pwd)), which matches the pwdSelect the agent sends. expires
    // is placed unquoted, so callers pass null or a quoted literal.
    sql("call em_sec.set_ipw('" + md5(md5(pwd)) + "', '" + md5(pwd) + "', 'test', '" + type
        + "', " + expires + ")");
  }

  private String get(String[] params) throws Exception
  {
    Map values = new HashMap();
    for (int i = 0; i < params.length; i += 2)
      values.put("getParameter:" + params[i], params[i + 1]);
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    // The request has no session.
    m_servlet.doGet(Servlets.request(null, values), Servlets.response(body));
    return body.toString();
  }

  /** Runs init and auth as an agent would with the password; returns {omsSeed, reply}. */
  private String[] handshake(String agentSeed, String pwd, String authPwd, String host)
    throws Exception
  {
    // The init reply is the OMS seed, trimmed to drop its trailing newline.
    String omsSeed = get(new String[] { "reqstatus", "init", "agentseed", agentSeed }).trim();
    // agentAuth is the md5 of md5(authPwd) joined with the OMS seed. It therefore matches only
    // when authPwd is the password of the IPW row that pwdSelect picks.
    String reply = get(new String[] { "reqstatus", "auth", "agentseed", agentSeed,
      "agentAuth", md5(md5(authPwd) + omsSeed), "pwdSelect", md5(md5(pwd)), "host", host,
      "port", "3872" });
    return new String[] { omsSeed, reply };
  }

  @Test
  public void authStageIssuesWalletAndUsesUpOneTimeIpw() throws Exception
  {
    ipw("agentpw", "one-time", "null");
    String[] r = handshake("seed1", "agentpw", "agentpw", "host1.example.com");
    assertEquals("AUTHOK\n", r[1]);
    // The expected key is derived from both seeds and the md5 of the password. The query below
    // finds the port stored as agent_address.
    String key = Verifier.generateAgtKey("seed1", r[0], md5("agentpw"));
    Connection conn = Repository.connect();
    ResultSet rs = conn.createStatement().executeQuery(
      "select agent_key from em_agent_keys where agent_name = 'host1.example.com' and agent_address = '3872'");
    assertTrue(rs.next());
    assertEquals(key, rs.getString(1));
    assertFalse("one-time IPW is used up",
                conn.createStatement().executeQuery("select 1 from em_ipw_info").next());
    conn.close();
    KeyStore wallet = KeyStore.getInstance("PKCS12");
    // The wallet is written under sysman/wallets/<host> in the state directory and opens with the
    // agent key as its password.
    wallet.load(new FileInputStream(new File(m_state, "sysman/wallets/host1.example.com/ewallet.p12")),
                key.toCharArray());
    assertTrue(wallet.containsAlias("wallet"));
  }

  @Test
  public void wrongAuthExpiredIpwAndBadHostAreRefused() throws Exception
  {
    ipw("agentpw", "persistent", "null");
    ipw("oldpw", "persistent", "'2001-01-01'");
    assertEquals("AUTHERROR\n", handshake("seed2", "agentpw", "wrong", "host2")[1]);
    // A well-formed handshake is also refused when its IPW's expiry has passed.
    assertEquals("AUTHERROR\n", handshake("seed3", "oldpw", "oldpw", "host3")[1]);
    assertEquals("Invalid character found in hostname/port\n",
                 handshake("seed4", "agentpw", "agentpw", "host;4")[1]);
  }

  @Test
  public void queryAnswersTheHttpsPortOnlyWithAnIpw() throws Exception
  {
    // Without an IPW row, the query answers -1 rather than the port.
    assertEquals("-1\n", get(new String[] { "reqstatus", "query" }));
    ipw("agentpw", "persistent", "null");
    assertEquals("4443\n", get(new String[] { "reqstatus", "query" }));
    // A request with no reqstatus returns the servlet's activation text.
    assertTrue(get(new String[0]).indexOf("GenWallet Servlet activated") >= 0);
  }
}
