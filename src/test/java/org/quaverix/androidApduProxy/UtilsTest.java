package org.quaverix.androidApduProxy;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

  // TD1 names T=0, TD2 names T=15, eight historical bytes, no TCK
  private static final String ATR_T15 = "3B9896801FC78031E073FE211357";

  @Test
  public void adjustAtrAddsOrFixesTckOnlyBeyondT0() {
    // T=0 only (TD1 00): no TCK belongs to it, the ATR stays as it is
    byte[] t0 = Utils.h2b("3B9211004A42");
    assertArrayEquals(t0, Utils.adjustATR(t0));
    // T=15 named: the XOR of T0 through TCK must be zero
    byte tck = 0;
    for (byte b : Utils.h2b(ATR_T15.substring(2))) {
      tck ^= b;
    }
    String withTck = ATR_T15 + String.format("%02X", tck & 0xFF);
    assertArrayEquals(Utils.h2b(withTck), Utils.adjustATR(Utils.h2b(ATR_T15)));
    assertArrayEquals(Utils.h2b(withTck), Utils.adjustATR(Utils.h2b(withTck)));
    assertArrayEquals(Utils.h2b(withTck), Utils.adjustATR(Utils.h2b(ATR_T15 + String.format("%02X", ~tck & 0xFF))));
  }
}
