package oracle.sysman.eml.sec.util;

import java.io.FileOutputStream;

import oracle.sysman.util.crypt.Verifier;

/**
 * Keeps keys in files in cyphered form.
 */
public class Obfuscate
{
  /**
   * Writes "KEY=" and the cyphered key to the file.
   * @return true when the file is written
   */
  public static boolean storeObfuscatedKey(String file, String key) throws Exception
  {
    FileOutputStream out = new FileOutputStream(file);
    try
    {
      out.write(("KEY=" + Verifier.cypher(key)).getBytes());
    }
    finally
    {
      out.close();
    }
    return true;
  }
}
