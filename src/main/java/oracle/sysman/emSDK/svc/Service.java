package oracle.sysman.emSDK.svc;

import javax.servlet.ServletContext;

/**
 * A service of the web application, kept in the ServletContext under its class name.
 */
public interface Service
{
  /** Initializes the service when the application starts. */
  void init(ServletContext context) throws Exception;

  /** Releases what the service holds when the application stops. */
  void destroy();
}
