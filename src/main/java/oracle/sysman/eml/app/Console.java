package oracle.sysman.eml.app;

import java.net.InetAddress;
import java.net.UnknownHostException;

import javax.servlet.ServletContext;

import oracle.sysman.emSDK.conf.ConfigManager;

/**
 * Facts about this console server.
 */
public class Console
{
  /**
   * The server's name: the property oracle.sysman.emSDK.svlt.ConsoleServerName, else the host
   * name.
   */
  public static String getOmsName(ServletContext ctx)
  {
    String name = ConfigManager.getInstance(ctx).getProperty("oracle.sysman.emSDK.svlt.ConsoleServerName");
    if (name != null)
      return name;
    try
    {
      return InetAddress.getLocalHost().getHostName();
    }
    catch (UnknownHostException e)
    {
      return "localhost";
    }
  }
}
