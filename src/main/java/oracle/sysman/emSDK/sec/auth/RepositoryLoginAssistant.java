/*
 * Checks console logins through the ConnectionService registered in the application's
 * ServletContext; init succeeds only when that service is there, and authenticate succeeds when
 * validateCredential returns without a SQLException.
 */
package oracle.sysman.emSDK.sec.auth;

import java.sql.SQLException;

import oracle.sysman.emSDK.svc.ServiceUtil;
import oracle.sysman.emSDK.svc.conn.ConnectionService;

/**
 * Authenticates console users as login roles of the repository database.
 */
public class RepositoryLoginAssistant implements LoginAssistant
{
  private ConnectionService getConnectionService()
  {
    return (ConnectionService) ServiceUtil.getService(
      EMBaseLoginAdapterImpl.instance().getAppServletContext(),
      ConnectionService.class.getName());
  }

  public boolean init()
  {
    return getConnectionService() != null;
  }

  public boolean authenticate(String user, String password, String role, String[] failReason)
  {
    // A null or empty user or password fails at once, with failReason left untouched and no
    // repository call made.
    if (user == null || user.length() == 0 || password == null || password.length() == 0)
      return false;
    try
    {
      getConnectionService().validateCredential(user, password, role);
      return true;
    }
    catch (SQLException e)
    {
      failReason[0] = e.getMessage();
      return false;
    }
  }
}
