package oracle.sysman.eml.sec.util;

import java.io.BufferedReader;
import java.io.Console;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Collection;
import java.util.Properties;

import oracle.sysman.util.crypt.Verifier;

import org.apache.log4j.PropertyConfigurator;

/**
 * Helpers of the security command-line tools.
 */
public class SecUtil
{
  private static BufferedReader s_in;

  /**
   * Logs to the console: DEBUG when the system property debug is "true", else WARN.
   */
  public static void initLogging()
  {
    Properties props = new Properties();
    props.put("log4j.appender.STDOUT", "org.apache.log4j.ConsoleAppender");
    props.put("log4j.appender.STDOUT.layout", "org.apache.log4j.PatternLayout");
    props.put("log4j.appender.STDOUT.layout.ConversionPattern", "[%t] %-5p %c %x - %m%n");
    String debug = System.getProperty("debug");
    if (debug != null && debug.equalsIgnoreCase("true"))
      props.put("log4j.rootCategory", "DEBUG, STDOUT");
    else
      props.put("log4j.rootCategory", "WARN, STDOUT");
    PropertyConfigurator.configure(props);
  }

  /**
   * The MD5 digest of the text in lower-case hex, as Verifier.getMD5String gives it; null if the
   * digest is not available.
   */
  public static String getMD5Str(String text)
  {
    try
    {
      return Verifier.getMD5String(new String[] { text });
    }
    catch (Exception e)
    {
      return null;
    }
  }

  /**
   * Shows the prompt and reads one line, without echo on a terminal.
   */
  public static String passwdRead(String prompt) throws IOException
  {
    Console console = System.console();
    if (console != null)
    {
      char[] line = console.readPassword("%s", new Object[] { prompt });
      return line == null ? null : new String(line);
    }
    System.out.print(prompt);
    System.out.flush();
    if (s_in == null)
      s_in = new BufferedReader(new InputStreamReader(System.in));
    return s_in.readLine();
  }

  /**
   * Reads one line for each prompt.
   */
  public static String[] passwdRead(String[] prompts) throws IOException
  {
    String[] lines = new String[prompts.length];
    for (int i = 0; i < prompts.length; i++)
      lines[i] = passwdRead(prompts[i] + ": ");
    return lines;
  }

  /**
   * The certificates, PEM or DER, in the file.
   */
  public static Certificate[] getCertificateList(String file) throws Exception
  {
    InputStream in = new FileInputStream(file);
    try
    {
      Collection certs = CertificateFactory.getInstance("X.509").generateCertificates(in);
      return (Certificate[]) certs.toArray(new Certificate[certs.size()]);
    }
    finally
    {
      in.close();
    }
  }
}
