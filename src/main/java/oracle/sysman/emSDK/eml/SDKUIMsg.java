package oracle.sysman.emSDK.eml;

import java.util.ListResourceBundle;

/**
 * English text of the console's messages: the base of the SDKUIMsg bundles.
 */
public class SDKUIMsg extends ListResourceBundle
{
  public Object[][] getContents()
  {
    return contents;
  }

  static final Object[][] contents = {
    { "USER_NAME", "User Name" },
    { "PASSWORD", "Password" },
    { "LOGON", "Login" },
    { "BROWSER_INCOMPATIBLE", "The web browser you are using is not optimized for this release of the console. We recommend one of the following:" },
    { "COMPATIBLE_BROWSERS", "Microsoft Internet Explorer 5.5, 6.0 and later, Netscape Navigator 4.78, 4.79, 7 and later, Mozilla 1.3.1 and later." },
    { "INVALID_USERNAME_PASSWD", "Invalid username and/or password." },
    { "INVALID_EM_USER", "This user is not a valid console administrator." },
    { "UN_PRIVILEGED_USER", "The application requires more database privileges than you have currently been granted. Click Help for version-specific details." },
  };
}
