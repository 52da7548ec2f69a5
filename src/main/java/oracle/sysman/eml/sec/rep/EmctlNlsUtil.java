/*
 * Builds the Locale for emctl messages from the oracle.sysman.emctl.nls properties and loads
 * resource bundles in it. The properties come from a given Properties object, else a named file,
 * else emoms.properties under the ConfigDir system property. getBundle retries with the JVM
 * default locale if the configured one fails, and keeps that default afterward.
 */
package oracle.sysman.eml.sec.rep;

import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;

import oracle.sysman.emSDK.conf.ConfigManager;
import oracle.sysman.eml.sec.util.SecConstants;

class EmctlNlsUtil implements SecConstants
{
  Locale m_locale = null;

  public EmctlNlsUtil (Properties prop) throws Exception
  {
     m_locale = readLocale(null, prop);
  }

  public EmctlNlsUtil (String propFileName) throws Exception
  {
     m_locale = readLocale(propFileName, null);
  }

  public EmctlNlsUtil () throws Exception
  {
     m_locale = readLocale(null, null);
  }

  /**
   * A non-null prop is used as is, and propFileName is then ignored.
   */
  public static Locale readLocale (String propFileName, Properties prop) throws Exception
  {
    if (prop == null)
    {
      if (propFileName == null)
      {
        String configDir = (String)System.getProperties().get("ConfigDir");
        if (configDir != null && configDir.length() > 0)
        {
          prop =  ConfigManager.processProperties(configDir+"emoms.properties");
        }
        else
        {
          throw new Exception("ConfigDir property not set");
        }
      }
      else
      {
         prop =  ConfigManager.processProperties(propFileName);
      }

    }

    String language = prop.getProperty("oracle.sysman.emctl.nls.language");
    String country  = prop.getProperty("oracle.sysman.emctl.nls.country");
    String variant  = prop.getProperty("oracle.sysman.emctl.nls.variant");

    // Missing parts become empty strings, e.g. only language ja set gives Locale("ja", "", "").
    if (language == null)
      language = "";

    if (country == null)
      country = "";

    if (variant == null)
      variant = "";

    return new Locale(language, country, variant);
  }

  public Locale getLocale()
  {
    return m_locale;
  }

  public ResourceBundle getBundle(String name)
  {
      ResourceBundle bundle = null;
      // fall back to the default locale if the configured one fails
      try
      {
          bundle =  ResourceBundle.getBundle(name, m_locale);
      }
      catch (Exception e)
      {
          // m_locale is replaced, so getLocale then reports the fallback. If the default locale
          // also fails, the exception propagates.
          m_locale = Locale.getDefault();
          bundle =  ResourceBundle.getBundle(name, m_locale);
      }
      return bundle;
  }
}
