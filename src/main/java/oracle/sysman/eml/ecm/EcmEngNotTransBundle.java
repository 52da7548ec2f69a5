/*
 * A ListResourceBundle with one text that is not translated; its {0} placeholder is left for the
 * caller to fill in.
 */
package oracle.sysman.eml.ecm;

import java.util.ListResourceBundle;

/**
 * Texts that are not translated.
 */
public class EcmEngNotTransBundle extends ListResourceBundle
{
  public Object[][] getContents()
  {
    return contents;
  }

  static final Object[][] contents = {
    { "ECMMSG_INSTALLATIONS", "{0} installations" },
  };
}
