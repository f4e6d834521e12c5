/*
 * Tests Vpcd against a local ServerSocket. open blocks until the link ends, so it runs on a
 * single-thread executor while the test thread accepts the connection and speaks vpcd's side:
 * length-prefixed messages out, answers back. The card callback records each call in calls, so the
 * tests can check the order of callbacks and that none happen at all when the connection fails.
 */
package org.quaverix.androidApduProxy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

// a local ServerSocket plays vpcd's side of the protocol
@RunWith(RobolectricTestRunner.class)
public class VpcdTest {

  /**
   * JUnit builds a new instance for each test, so every test gets its own free port.
   */
  private final ServerSocket server = newServer();
  /**
   * shutdownNow in tearDown interrupts an open that is still running.
   */
  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  private final List<String> calls = new ArrayList<>();

  private static ServerSocket newServer() {
    try {
      return new ServerSocket(0);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  // the card: answers APDUs with their reverse, none for an empty APDU data field
  private final VpcdCallback card = new VpcdCallback() {
    public byte[] vpcdAtr() { calls.add("atr"); return Utils.h2b("3B00"); }
    public void vpcdReset() { calls.add("reset"); }
    public void vpcdPwrOn() { calls.add("on"); }
    public void vpcdPwrOff() { calls.add("off"); }
    public byte[] vpcdTransact(byte[] apdu) {
      calls.add("apdu " + Utils.b2h(apdu));
      // A 4-byte APDU such as 00B00000 gets null, which makes Vpcd end the link.
      if (apdu.length == 4) {
        return null;
      }
      byte[] rsp = new byte[apdu.length];
      for (int i = 0; i < apdu.length; i++) {
        rsp[i] = apdu[apdu.length - 1 - i];
      }
      return rsp;
    }
  };

  @After
  public void tearDown() throws Exception {
    server.close();
    worker.shutdownNow();
  }

  private Future<?> open(Vpcd vpcd, int port) {
    // The Callable form lets open's checked Exception reach the Future, where get rethrows it.
    return worker.submit(() -> {
      vpcd.open("127.0.0.1", port);
      return null;
    });
  }

  private static void send(DataOutputStream out, String hex) throws Exception {
    out.writeShort(hex.length() / 2);
    out.write(Utils.h2b(hex));
    out.flush();
  }

  private static String receive(DataInputStream in) throws Exception {
    byte[] msg = new byte[in.readUnsignedShort()];
    in.readFully(msg);
    return Utils.b2h(msg);
  }

  @Test
  public void servesControlsAtrAndApdusUntilAnAnswerIsMissing() throws Exception {
    Future<?> running = open(new Vpcd(card), server.getLocalPort());
    try (Socket link = server.accept()) {
      DataInputStream in = new DataInputStream(link.getInputStream());
      DataOutputStream out = new DataOutputStream(link.getOutputStream());
      // Control codes get no answer, so the first read waits for the ATR. By then all four
      // callbacks have run in order.
      send(out, "01");
      send(out, "02");
      send(out, "00");
      send(out, "04");
      assertEquals("3B00", receive(in));
      assertEquals(Arrays.asList("on", "reset", "off", "atr"), calls);
      send(out, "00B0000002");
      // The reversed APDU: 00B0000002 comes back as 020000B000.
      assertEquals("020000B000", receive(in));
      // no answer for this one: the link ends instead of an empty answer
      send(out, "00B00000");
      // Vpcd returns and closes its socket, so readUnsignedShort meets end of stream.
      try {
        receive(in);
        fail("an answer was sent");
      } catch (EOFException expected) {
      }
    }
    // This fails if open threw or is still blocked after 5 s.
    running.get(5, TimeUnit.SECONDS);
  }

  @Test
  public void closeFromAnotherThreadEndsOpenNormally() throws Exception {
    Vpcd vpcd = new Vpcd(card);
    Future<?> running = open(vpcd, server.getLocalPort());
    try (Socket link = server.accept()) {
      DataInputStream in = new DataInputStream(link.getInputStream());
      send(new DataOutputStream(link.getOutputStream()), "04");
      assertEquals("3B00", receive(in));
      // closed is set before the socket closes, so open swallows the IOException from its blocked
      // read and returns normally.
      vpcd.close();
      running.get(5, TimeUnit.SECONDS);
      assertEquals(-1, in.read());
    }
  }

  @Test
  public void openThrowsWhereNothingListens() throws Exception {
    int port = server.getLocalPort();
    server.close();
    try {
      // Called on the test thread: the refused connection surfaces as open's own Exception.
      new Vpcd(card).open("127.0.0.1", port);
      fail("open returned");
    } catch (Exception expected) {
      assertArrayEquals(new Object[0], calls.toArray());
    }
  }
}
