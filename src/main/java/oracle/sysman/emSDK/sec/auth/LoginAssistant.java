package oracle.sysman.emSDK.sec.auth;

/**
 * A way of authenticating console users. Assistants are listed in MGMT_LOGIN_ASSISTANTS and
 * asked in turn.
 */
public interface LoginAssistant
{
  /**
   * Prepares the assistant once after it is loaded.
   * @return false if it cannot be used
   */
  boolean init();

  /**
   * Checks the user's password for the role (null for none).
   * @param failReason element 0 receives the reason when the check fails
   */
  boolean authenticate(String user, String password, String role, String[] failReason);
}
