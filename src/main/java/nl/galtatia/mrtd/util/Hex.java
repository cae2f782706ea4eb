/*
 * Turns bytes into uppercase hex text, two characters per byte; a null array yields the text
 * "null".
 */
package nl.galtatia.mrtd.util;

@SuppressWarnings("unused")
public class Hex {
  private Hex() { }

  public static String bytesToHexString(byte[] bytes) {
    if (bytes == null) {
      return "null";
    }

    char[] hexChars = new char[bytes.length * 2];

    for ( int j = 0; j < bytes.length; j++ ) {
      // Masking turns byte -1 into 255, which prints as FF.
      int v = bytes[j] & 0xFF;
      hexChars[j * 2] = HEX_ARRAY[v >>> 4];
      hexChars[j * 2 + 1] = HEX_ARRAY[v & 0x0F];
    }
    return new String(hexChars);
  }
  protected static final char[] HEX_ARRAY = "0123456789ABCDEF".toCharArray();
}
