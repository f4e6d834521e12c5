/*
 * Static helpers shared by Omapi and the VPCD handler: hex conversion for logs and fixed APDUs, and
 * the ATR adjustment that makes a card's ATR acceptable to the PC side.
 */
package org.quaverix.androidApduProxy;

import java.util.Arrays;

class Utils {

  private static final char[] HEX = "0123456789ABCDEF".toCharArray();

  // bytes to hex string, e.g. {0x3B, 0x9F} gives "3B9F"
  public static String b2h(byte[] bytes) {
    StringBuilder sb = new StringBuilder();
    for (byte b : bytes) {
      sb.append(HEX[(b >> 4) & 0x0F]).append(HEX[b & 0x0F]);
    }
    return sb.toString();
  }

  // hex string (either case) to bytes, e.g. "a000000087" gives {0xA0, 0x00, 0x00, 0x00, 0x87}
  public static byte[] h2b(String hex) {
    byte[] bytes = new byte[hex.length() / 2];
    for (int i = 0; i < bytes.length; i++) {
      bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
    }
    return bytes;
  }

  // ATR for the PC side: after ISO/IEC 7816-3 a TCK must end the ATR as soon as any TDi names a
  // protocol other than T=0, so a missing TCK is appended and a wrong one replaced
  public static byte[] adjustATR(byte[] atr) {
    // TS, then T0 with Y1 in its high nibble and the number of historical bytes in its low nibble
    int pos = 1;
    int y = (atr[pos] >> 4) & 0x0F;
    int historical = atr[pos] & 0x0F;
    boolean tckNeeded = false;
    while (y != 0) {
      // TAi, TBi and TCi are skipped, TDi gives the next Y nibble and a protocol
      pos += Integer.bitCount(y & 0x07);
      if ((y & 0x08) == 0) {
        break;
      }
      pos += 1;
      y = (atr[pos] >> 4) & 0x0F;
      if ((atr[pos] & 0x0F) != 0) {
        tckNeeded = true;
      }
    }
    int tckPos = pos + 1 + historical;
    if (!tckNeeded) {
      return atr;
    }
    byte tck = 0;
    for (int i = 1; i < tckPos; i++) {
      tck ^= atr[i];
    }
    if ((atr.length > tckPos) && (atr[tckPos] == tck)) {
      return atr;
    }
    byte[] adjusted = Arrays.copyOf(atr, tckPos + 1);
    adjusted[tckPos] = tck;
    return adjusted;
  }
}
