package oracle.sysman.test;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import oracle.sysman.emSDK.conf.ConfigManager;

/**
 * Test support: a writable copy of the sample sysman/config as EMSTATE, connections to the
 * repository it names, and runs of command-line programs.
 */
public class Repository
{
  /** Copies sysman/config into a new directory, sets EMSTATE to it and returns the config dir. */
  public static File newState() throws Exception
  {
    File state = File.createTempFile("emstate", "");
    state.delete();
    File config = new File(state, "sysman" + File.separator + "config");
    config.mkdirs();
    File[] files = new File("sysman/config").listFiles();
    for (int i = 0; i < files.length; i++)
      copy(files[i], new File(config, files[i].getName()));
    System.setProperty("EMSTATE", state.getPath());
    return config;
  }

  public static void copy(File from, File to) throws Exception
  {
    InputStream in = new FileInputStream(from);
    OutputStream out = new FileOutputStream(to);
    in.transferTo(out);
    in.close();
    out.close();
  }

  /** The descriptor of the repository that the sample configuration names. */
  public static String descriptor() throws Exception
  {
    Properties p = sample();
    return p.getProperty("oracle.sysman.eml.mntr.emdRepServer") + ":"
      + p.getProperty("oracle.sysman.eml.mntr.emdRepPort") + ":"
      + p.getProperty("oracle.sysman.eml.mntr.emdRepSID");
  }

  public static Properties sample() throws Exception
  {
    Properties p = new Properties();
    FileInputStream in = new FileInputStream("sysman/config/emoms.properties");
    p.load(in);
    in.close();
    return p;
  }

  /** A new connection as the repository owner, auto-commit off. */
  public static Connection connect() throws Exception
  {
    Class.forName("oracle.jdbc.OracleDriver");
    Properties p = sample();
    Connection conn = DriverManager.getConnection("jdbc:oracle:thin:@" + descriptor(),
      p.getProperty("oracle.sysman.eml.mntr.emdRepUser"),
      p.getProperty("oracle.sysman.eml.mntr.emdRepPwd"));
    conn.setAutoCommit(false);
    return conn;
  }

  /** Runs the statements as the repository owner and commits. */
  public static void sql(String... statements) throws Exception
  {
    Connection conn = connect();
    java.sql.Statement stmt = conn.createStatement();
    for (int i = 0; i < statements.length; i++)
      stmt.execute(statements[i]);
    conn.commit();
    conn.close();
  }

  /**
   * A servlet context holding the services of the sample configuration's copy: ConfigManager
   * and, with the repository verified, ConnectionService.
   */
  public static javax.servlet.ServletContext services() throws Exception
  {
    javax.servlet.ServletContext ctx = Servlets.context();
    ConfigManager cm = new ConfigManager();
    cm.init(ctx);
    ctx.setAttribute(ConfigManager.class.getName(), cm);
    oracle.sysman.emSDK.svc.conn.ConnectionService connSvc =
      new oracle.sysman.emSDK.svc.conn.ConnectionService();
    connSvc.init(ctx);
    connSvc.blockUntilValid();
    ctx.setAttribute(connSvc.getClass().getName(), connSvc);
    return ctx;
  }

  /** Runs a main class in a new JVM; returns {exit code, stdout + stderr}. */
  public static Object[] run(String[] sysProps, String stdin, String mainClass, String[] args)
    throws Exception
  {
    List cmd = new ArrayList();
    cmd.add(System.getProperty("java.home") + "/bin/java");
    cmd.add("-cp");
    cmd.add(System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")));
    cmd.addAll(Arrays.asList(sysProps));
    cmd.add(mainClass);
    cmd.addAll(Arrays.asList(args));
    Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
    if (stdin != null)
      p.getOutputStream().write(stdin.getBytes());
    p.getOutputStream().close();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    p.getInputStream().transferTo(out);
    return new Object[] { Integer.valueOf(p.waitFor()), out.toString() };
  }
}
