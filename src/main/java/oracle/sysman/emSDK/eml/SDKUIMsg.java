/*
 * Supplies fixed English key and text pairs to ResourceBundle lookups. The login servlet and
 * LinkUtil load this bundle by its class name through NLSUtil, and read keys such as CONSOLE and
 * ABOUT_APPLICATION from it.
 */
package oracle.sysman.emSDK.eml;

import java.util.ListResourceBundle;

/**
 * English text of the console's messages: the base of the SDKUIMsg bundles.
 */
public class SDKUIMsg extends ListResourceBundle
{
  /**
   * ListResourceBundle calls this to build its lookup table. It returns the shared static array
   * itself, so the rows must not be changed through it.
   */
  public Object[][] getContents()
  {
    return contents;
  }

  /**
   * Each row is a key and its text. A locale bundle of the same base name falls back to these rows
   * for keys it lacks, and a key missing everywhere makes getString throw
   * MissingResourceException. Texts with {0} are MessageFormat patterns: LinkUtil fills
   * ABOUT_APPLICATION with the CONSOLE text, which gives "About Console".
   */
  static final Object[][] contents = {
    { "USER_NAME", "User Name" },
    { "PASSWORD", "Password" },
    { "LOGON", "Login" },
    { "BROWSER_INCOMPATIBLE", "The web browser you are using is not optimized for this release of the console. We recommend one of the following:" },
    { "COMPATIBLE_BROWSERS", "Microsoft Internet Explorer 5.5, 6.0 and later, Netscape Navigator 4.78, 4.79, 7 and later, Mozilla 1.3.1 and later." },
    { "INVALID_USERNAME_PASSWD", "Invalid username and/or password." },
    { "INVALID_EM_USER", "This user is not a valid console administrator." },
    { "UN_PRIVILEGED_USER", "The application requires more database privileges than you have currently been granted. Click Help for version-specific details." },
    { "CONSOLE", "Console" },
    { "ABOUT_APPLICATION", "About {0}" },
    { "ENABLED", "Enabled" },
    { "DISABLED", "Disabled" },
    { "ACCESS_MODE", "Accessibility Mode" },
    { "SUPPORTED_DB_LABEL", "Supported Target Databases" },
    { "SUPPORTED_IAS_LABEL", "Supported Target Application Servers" },
    { "ABOUT_IAS_APPLICATION", "Application Server Control" },
    { "COPYRIGHT", "Copyright (c) 1996, 2004. All rights reserved." },
    { "TRADEMARK_MSG", "Other names may be trademarks of their respective owners." },
    { "OEM_ON_OTN1", "You can also use {0} to centrally manage groups of hosts, databases, application servers and web applications, as well as targets you define." },
    { "OEM_ON_OTN_URL", "" },
    { "WARNING_MSG", "Warning: unauthorized reproduction or distribution of this program, or any portion of it, may result in civil and criminal penalties." },
  };
}
