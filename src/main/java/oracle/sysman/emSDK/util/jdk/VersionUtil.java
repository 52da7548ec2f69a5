package oracle.sysman.emSDK.util.jdk;

import java.io.InputStream;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Versions of the application's components, from version.properties beside this class.
 */
public class VersionUtil
{
  private static Properties s_versions = new Properties();

  static
  {
    try
    {
      InputStream in = VersionUtil.class.getResourceAsStream("version.properties");
      s_versions.load(in);
      in.close();
    }
    catch (Exception e)
    {
      throw new ExceptionInInitializerError(e);
    }
  }

  /**
   * The version of the component, or null when it is unknown.
   */
  public static String getVersion(String component)
  {
    return s_versions.getProperty(component);
  }

  /**
   * Compares dotted version numbers part by part, missing parts counting as 0; a null version
   * is lower than any other.
   * @return negative, 0 or positive as a is lower than, equal to or higher than b
   */
  public static int compareVersions(String a, String b)
  {
    if (a == null || b == null)
      return (a == null ? 0 : 1) - (b == null ? 0 : 1);
    StringTokenizer ta = new StringTokenizer(a, ".");
    StringTokenizer tb = new StringTokenizer(b, ".");
    while (ta.hasMoreTokens() || tb.hasMoreTokens())
    {
      int pa = ta.hasMoreTokens() ? Integer.parseInt(ta.nextToken().trim()) : 0;
      int pb = tb.hasMoreTokens() ? Integer.parseInt(tb.nextToken().trim()) : 0;
      if (pa != pb)
        return pa < pb ? -1 : 1;
    }
    return 0;
  }
}
