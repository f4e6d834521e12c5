/*
 * Robolectric tests that drive MainActivity through its views, the way a person would, and check
 * what the screen shows. Each test first calls AppHost.installPhone, which declares the OMAPI UICC
 * feature and binds SecureElementStandIn, and only then builds the activity. A local ServerSocket
 * plays vpcd: connect() types its address, presses Connect and accepts the link, and send() writes
 * length-prefixed messages, reading an answer only where Vpcd sends one. Indicators and dialogs
 * change only when the main looper runs, so the tests idle it by hand, or poll it with idleUntil
 * while the link thread works.
 */
package org.quaverix.androidApduProxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.quaverix.androidApduProxy.stubs.AppHost;
import org.quaverix.androidApduProxy.stubs.SecureElementStandIn;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.function.BooleanSupplier;

// the app as it starts on a phone with the secure element stand-in; a local ServerSocket is vpcd
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  /**
   * Set only by connect(), so tearDown closes it only when a test created it.
   */
  private ServerSocket vpcd;
  private Socket link;
  private DataInputStream in;
  private DataOutputStream out;

  @After
  public void tearDown() throws Exception {
    // SecureElementStandIn reads this property in its constructor, so clearing it keeps a later
    // test from getting a reader without a card.
    System.clearProperty(SecureElementStandIn.NO_CARD);
    if (link != null) {
      link.close();
    }
    if (vpcd != null) {
      vpcd.close();
    }
  }

  /**
   * installPhone has to come first, so that the feature and the bound service are already in place
   * when the activity is built.
   */
  private MainActivity start() {
    AppHost.installPhone();
    return started();
  }

  private MainActivity started() {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    // setup() has run create, start and resume; idling then runs whatever those steps posted to
    // the main looper.
    shadowOf(Looper.getMainLooper()).idle();
    return activity;
  }

  /**
   * This waits at most 250 rounds of 20 ms, about 5 s, and gives up without an error, so each
   * caller asserts afterwards. The last idle also runs work posted after the condition turned
   * true.
   */
  private static void idleUntil(BooleanSupplier done) throws InterruptedException {
    for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(20);
    }
    shadowOf(Looper.getMainLooper()).idle();
  }

  /**
   * The result is "title: message", so an error dialog reads as "Error: ...". It is null when no
   * dialog has been shown.
   */
  private static String dialogText() {
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    return dialog == null ? null : shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage();
  }

  private static String text(MainActivity activity, int id) {
    return ((TextView) activity.findViewById(id)).getText().toString();
  }

  private static boolean on(MainActivity activity, int id) {
    return ((RadioButton) activity.findViewById(id)).isChecked();
  }

  private static boolean enabled(MainActivity activity, int id) {
    return activity.findViewById(id).isEnabled();
  }

  // connect to the local vpcd, as a user types its address and presses Connect
  private MainActivity connect() throws Exception {
    MainActivity activity = start();
    // Port 0 lets the system pick any free port.
    vpcd = new ServerSocket(0);
    ((EditText) activity.findViewById(R.id.txtRemoteHost)).setText("127.0.0.1");
    ((EditText) activity.findViewById(R.id.txtRemotePort)).setText(String.valueOf(vpcd.getLocalPort()));
    activity.findViewById(R.id.btnConnect).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    // The timeout is set before accept, so a connect that never arrives fails after 5 s instead of
    // hanging the test.
    vpcd.setSoTimeout(5000);
    link = vpcd.accept();
    in = new DataInputStream(link.getInputStream());
    out = new DataOutputStream(link.getOutputStream());
    return activity;
  }

  // vpcd's side: a message out, and the answer when one is due
  private String send(String hex) throws Exception {
    // The length is in bytes, half the hex digits: "00CA000002ABCD" goes out as 0007 followed by
    // seven bytes.
    out.writeShort(hex.length() / 2);
    out.write(Utils.h2b(hex));
    out.flush();
    // One-byte messages other than 04 are power or reset codes, and Vpcd answers none of them.
    // Reading here would block, so "01" returns null without a read.
    if (hex.length() == 2 && !hex.equals("04")) {
      return null;
    }
    byte[] rsp = new byte[in.readUnsignedShort()];
    in.readFully(rsp);
    return Utils.b2h(rsp);
  }

  @Test
  public void startShowsInfoAndListsTheSlotsWithACard() {
    MainActivity activity = start();
    // Each group of ids lines up by index with the class its views must have in types.
    int[][] views = {
        {R.id.linearLayout}, {R.id.lblInfo, R.id.lblRemoteHost, R.id.lblRemotePort, R.id.lblSlot},
        {R.id.txtRemoteHost, R.id.txtRemotePort}, {R.id.spnSlot},
        {R.id.indAtrTraffic, R.id.indApduTraffic, R.id.indChannel}, {R.id.btnConnect, R.id.btnDisconnect, R.id.btnExit}};
    Class<?>[] types = {LinearLayout.class, TextView.class, EditText.class, Spinner.class, RadioButton.class, Button.class};
    for (int i = 0; i < views.length; i++) {
      for (int id : views[i]) {
        View view = activity.findViewById(id);
        assertTrue(types[i].getSimpleName() + " " + id, types[i].isInstance(view));
      }
    }
    String info = text(activity, R.id.lblInfo);
    assertTrue(info, info.startsWith("Android APDU Proxy version 1.0"));
    assertTrue(info, info.contains("(API level 35)"));
    Spinner spnSlot = activity.findViewById(R.id.spnSlot);
    // SIM2 holds no card in SecureElementStandIn, so SIM1 is the only slot listed.
    assertEquals(1, spnSlot.getCount());
    assertEquals("SIM1", spnSlot.getSelectedItem());
    assertEquals("192.168.1.156", text(activity, R.id.txtRemoteHost));
    assertEquals("8000", text(activity, R.id.txtRemotePort));
    assertNull(dialogText());
  }

  @Test
  public void startWithoutOmapiFeatureOrCardShowsErrors() {
    // The property must be set before installPhone creates SecureElementStandIn, because the
    // constructor reads it.
    System.setProperty(SecureElementStandIn.NO_CARD, "true");
    AppHost.installPhone();
    // This overrides the feature that installPhone has just declared.
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
        .setSystemFeature("android.hardware.se.omapi.uicc", false);
    MainActivity activity = started();
    assertEquals("Error: No usable UICC/eUICC card found!", dialogText());
    // Two dialogs have been shown, and the latest one is the card error.
    assertEquals(2, ShadowAlertDialog.getShownDialogs().size());
    assertNull(((Spinner) activity.findViewById(R.id.spnSlot)).getSelectedItem());
    // no slot to connect to
    activity.findViewById(R.id.btnConnect).performClick();
    assertEquals("Error: no UICC/eUICC card selected!", dialogText());
  }

  @Test
  public void connectRelaysAtrPowerOnAndApdus() throws Exception {
    MainActivity activity = connect();
    // While the link is up, Connect is disabled and Disconnect is enabled.
    assertFalse(enabled(activity, R.id.btnConnect));
    assertTrue(enabled(activity, R.id.btnDisconnect));
    // the stand-in's ATR names T=15, so it gets its TCK
    assertEquals("3B9896801FC78031E073FE211357EF", send("04"));
    send("01");
    // Lc is 02, so the channel's data field is ABCD. INS CA is not a SELECT, so the data comes
    // back followed by 9000.
    assertEquals("ABCD9000", send("00CA000002ABCD"));
    // The indicators change through the main looper, after the link thread has answered.
    idleUntil(() -> on(activity, R.id.indApduTraffic));
    assertTrue(on(activity, R.id.indAtrTraffic));
    assertTrue(on(activity, R.id.indChannel));
    assertTrue(on(activity, R.id.indApduTraffic));
    // reset: off, then on again; power off: off
    send("02");
    send("00");
    // The ATR is still served after a power off.
    assertEquals("3B9896801FC78031E073FE211357EF", send("04"));
    idleUntil(() -> !on(activity, R.id.indChannel));
    assertFalse(on(activity, R.id.indChannel));
    assertFalse(on(activity, R.id.indAtrTraffic));
    assertNull(dialogText());
  }

  @Test
  public void connectWhereNothingListensShowsErrorAndGoesIdle() throws Exception {
    MainActivity activity = start();
    int port;
    // Closing the socket when the try block ends frees the port, leaving nothing that listens on
    // it.
    try (ServerSocket closed = new ServerSocket(0)) {
      port = closed.getLocalPort();
    }
    ((EditText) activity.findViewById(R.id.txtRemoteHost)).setText("127.0.0.1");
    // no port: refused, and still idle
    ((EditText) activity.findViewById(R.id.txtRemotePort)).setText("");
    activity.findViewById(R.id.btnConnect).performClick();
    // The empty port is rejected before any connection attempt, so Connect stays enabled.
    assertEquals("Error: invalid remote port!", dialogText());
    assertTrue(enabled(activity, R.id.btnConnect));
    ((EditText) activity.findViewById(R.id.txtRemotePort)).setText(String.valueOf(port));
    activity.findViewById(R.id.btnConnect).performClick();
    // The failure arrives from the link thread, so the test waits until Connect is enabled again.
    idleUntil(() -> enabled(activity, R.id.btnConnect));
    // Only the prefix is checked, because Vpcd appends the socket error's message in parentheses.
    assertTrue(dialogText(), dialogText().startsWith("Error: cannot connect to vpcd at 127.0.0.1:" + port));
    assertTrue(enabled(activity, R.id.btnConnect));
    assertFalse(enabled(activity, R.id.btnDisconnect));
  }

  @Test
  public void disconnectEndsTheLinkAndGoesIdle() throws Exception {
    MainActivity activity = connect();
    send("01");
    assertEquals("3B9896801FC78031E073FE211357EF", send("04"));
    idleUntil(() -> on(activity, R.id.indChannel));
    // Disconnect closes the socket, so the vpcd side reads end of stream (-1). The timeout keeps a
    // missing close from hanging the test.
    activity.findViewById(R.id.btnDisconnect).performClick();
    link.setSoTimeout(5000);
    assertEquals(-1, in.read());
    // With a condition that never holds, this always idles for the full ~5 s, which lets the
    // screen settle.
    idleUntil(() -> false);
    assertTrue(enabled(activity, R.id.btnConnect));
    assertFalse(enabled(activity, R.id.btnDisconnect));
    assertFalse(on(activity, R.id.indAtrTraffic) || on(activity, R.id.indApduTraffic) || on(activity, R.id.indChannel));
    assertNull(dialogText());
  }

  @Test
  public void exitSavesHostAndPortForTheNextStart() {
    // The controller is kept so that the first activity's lifecycle can be finished.
    ActivityController<MainActivity> controller;
    AppHost.installPhone();
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    shadowOf(Looper.getMainLooper()).idle();
    MainActivity activity = controller.get();
    ((EditText) activity.findViewById(R.id.txtRemoteHost)).setText("127.0.0.1");
    ((EditText) activity.findViewById(R.id.txtRemotePort)).setText("35963");
    activity.findViewById(R.id.btnExit).performClick();
    assertTrue(activity.isFinishing());
    // The rest of the lifecycle runs before a second activity is built in the same environment.
    // installPhone is not repeated, because its feature and binding remain in place for this test.
    controller.pause().stop().destroy();
    MainActivity next = started();
    assertEquals("127.0.0.1", text(next, R.id.txtRemoteHost));
    assertEquals("35963", text(next, R.id.txtRemotePort));
  }

  @Test
  public void selectAndManageChannelAreServedByTheProxy() throws Exception {
    connect();
    send("01");
    // the open AID: the proxy's own SELECT of 7FFF on the current channel
    assertEquals("9000", send("00A4040005A00000008700"));
    // without Le, the AID is all of the command data: one that the card doesn't have
    assertEquals("6A82", send("00A4040005A000000088"));
    // another AID on the card: a new channel answers
    assertEquals("9000", send("00A4040005A00000015100"));
    // The new channel echoes the data field 0102 and appends 9000.
    assertEquals("01029000", send("00CA0000020102"));
    // an AID that the card doesn't have
    assertEquals("6A82", send("00A404000311223300"));
    // MANAGE CHANNEL stays with the proxy
    assertEquals("6D00", send("0070000001"));
  }
}
