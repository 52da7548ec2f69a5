package oracle.sysman.util.crypt;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Seeded encryption of the passwords kept in configuration files. The encrypted text is hex,
 * so it fits on one line of a properties file.
 */
public class Crypt
{
  public Crypt()
  {
  }

  /**
   * Encrypts the text with a key made from the seed.
   */
  public String encrypt(String plain, String seed)
  {
    try
    {
      return Verifier.toHex(cipher(Cipher.ENCRYPT_MODE, seed).doFinal(plain.getBytes("UTF-8")));
    }
    catch (Exception e)
    {
      throw new IllegalStateException("Encryption failed: " + e);
    }
  }

  /**
   * Decrypts what encrypt gave for the same seed.
   */
  public String decrypt(String encrypted, String seed)
  {
    try
    {
      return new String(cipher(Cipher.DECRYPT_MODE, seed).doFinal(Verifier.fromHex(encrypted)),
                        "UTF-8");
    }
    catch (Exception e)
    {
      throw new IllegalStateException("Decryption failed: " + e);
    }
  }

  static Cipher cipher(int mode, String seed) throws Exception
  {
    byte[] key = MessageDigest.getInstance("SHA-256").digest(seed.getBytes("UTF-8"));
    Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
    cipher.init(mode, new SecretKeySpec(key, 0, 16, "AES"));
    return cipher;
  }
}
