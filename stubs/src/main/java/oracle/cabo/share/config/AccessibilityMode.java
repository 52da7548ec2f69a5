/*
 * Stand-in for the UI framework's accessibility setting. The stand-in renders plain HTML and
 * has no inaccessible mode.
 */
package oracle.cabo.share.config;

public class AccessibilityMode
{
  public static boolean isInaccessibleMode(Configuration config)
  {
    return false;
  }
}
