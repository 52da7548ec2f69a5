package oracle.sysman.util.crypt;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.Cipher;

/**
 * Digests, seeds and keys of the security handshake, and the cyphered (obfuscated) form in
 * which keys and passwords are passed on command lines and kept in key files: one hex token.
 */
public class Verifier
{
  private static final String CYPHER_SEED = "oracle.sysman.util.crypt.Verifier";
  private static SecureRandom s_random = new SecureRandom();

  /**
   * The cyphered form of the text, a single token without white space.
   */
  public static String cypher(String text) throws Exception
  {
    return toHex(Crypt.cipher(Cipher.ENCRYPT_MODE, CYPHER_SEED).doFinal(text.getBytes("UTF-8")));
  }

  /**
   * The text whose cyphered form is given.
   */
  public static String decypher(String cyphered) throws Exception
  {
    return new String(Crypt.cipher(Cipher.DECRYPT_MODE, CYPHER_SEED).doFinal(fromHex(cyphered)),
                      "UTF-8");
  }

  /**
   * The MD5 digest of the strings joined, in lower-case hex.
   */
  public static String getMD5String(String[] parts) throws NoSuchAlgorithmException
  {
    MessageDigest md5 = MessageDigest.getInstance("MD5");
    for (int i = 0; i < parts.length; i++)
      md5.update(parts[i].getBytes());
    return toHex(md5.digest());
  }

  /**
   * A new random seed, as hex.
   */
  public static String generateSeedStr()
  {
    byte[] seed = new byte[16];
    s_random.nextBytes(seed);
    return toHex(seed);
  }

  /**
   * The agent key both sides of a handshake work out from the two seeds and the install
   * password digest.
   */
  public static String generateAgtKey(String agentSeed, String omsSeed, String ipw)
    throws NoSuchAlgorithmException
  {
    return getMD5String(new String[] { agentSeed, omsSeed, ipw });
  }

  static String toHex(byte[] bytes)
  {
    StringBuffer hex = new StringBuffer();
    for (int i = 0; i < bytes.length; i++)
    {
      hex.append(Character.forDigit((bytes[i] >> 4) & 0xF, 16));
      hex.append(Character.forDigit(bytes[i] & 0xF, 16));
    }
    return hex.toString();
  }

  static byte[] fromHex(String hex)
  {
    byte[] bytes = new byte[hex.length() / 2];
    for (int i = 0; i < bytes.length; i++)
      bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
    return bytes;
  }
}
