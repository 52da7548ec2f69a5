package oracle.sysman.util.jdk;

import java.io.IOException;
import java.net.InetAddress;

/**
 * Host names of this machine.
 */
public class HostNameResolution
{
  /** The fully qualified name of this host. */
  public static String GetCanonicalHostName() throws IOException
  {
    return InetAddress.getLocalHost().getCanonicalHostName();
  }
}
