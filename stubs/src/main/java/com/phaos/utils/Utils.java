/*
 * Stand-in for the crypto toolkit's utilities: Base64 through the JDK.
 */
package com.phaos.utils;

import java.util.Base64;

public class Utils
{
  /**
   * The Base64 text of the data; with wrap, in lines of 64 characters, each ending in a newline.
   */
  public static String toBase64(byte[] data, boolean wrap)
  {
    if (!wrap)
      return Base64.getEncoder().encodeToString(data);
    return Base64.getMimeEncoder(64, new byte[] { '\n' }).encodeToString(data) + "\n";
  }
}
