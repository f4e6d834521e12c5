/*
 * The start: plays the phone's part for the app under its host, Robolectric, and nothing of the
 * app's own logic. It declares the OMAPI UICC feature, registers SecureElementStandIn for
 * bindService, creates the real MainActivity with buildActivity(...).setup(), and lets a person use
 * the screen from the terminal, one command a line, showing the screen after each step. While it
 * waits for the next line it keeps the main looper running, as a phone's main thread does.
 */
package org.quaverix.androidApduProxy.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.os.Looper;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.quaverix.androidApduProxy.MainActivity;
import org.quaverix.androidApduProxy.R;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AppHost {

  private static final String HELP = "commands: host TEXT | port TEXT | connect | disconnect | exit | start | show | help | quit";

  private final BlockingQueue<String> lines = new LinkedBlockingQueue<>();
  private ActivityController<MainActivity> controller;
  private int dialogsShown = 0;

  public static void main(String[] args) {
    Result result = JUnitCore.runClasses(AppHost.class);
    for (Failure failure : result.getFailures()) {
      System.out.println(failure.getTrace());
    }
    System.exit(result.wasSuccessful() ? 0 : 1);
  }

  // what a phone with OMAPI access to its UICC has: the feature and the SE service to bind to
  public static void installPhone() {
    Application app = RuntimeEnvironment.getApplication();
    shadowOf(app.getPackageManager()).setSystemFeature("android.hardware.se.omapi.uicc", true);
    // Under Robolectric, binding to the system's secure element service component hands over this
    // SecureElementStandIn binder, where on a phone the com.android.se service itself answers.
    shadowOf(app).setComponentNameAndServiceForBindService(
        new ComponentName("com.android.se", "com.android.se.SecureElementService"), new SecureElementStandIn());
  }

  @Test
  public void run() throws Exception {
    installPhone();
    Thread stdin = new Thread(() -> {
      try {
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
          lines.put(line.trim());
        }
        lines.put("quit");
      } catch (Exception e) {
        lines.add("quit");
      }
    });
    stdin.setDaemon(true);
    stdin.start();

    System.out.println(HELP);
    start();
    while (true) {
      System.out.print("> ");
      System.out.flush();
      String line = waitForLine();
      String[] words = line.split("\\s+", 2);
      String arg = words.length > 1 ? words[1] : "";
      MainActivity activity = controller == null ? null : controller.get();
      switch (words[0]) {
        case "": continue;
        case "quit": return;
        case "help": System.out.println(HELP); continue;
        case "start": start(); continue;
        case "show": break;
        default:
          if (activity == null) {
            System.out.println("the app is not running, type start");
            continue;
          }
          if (!use(activity, words[0], arg)) {
            System.out.println(HELP);
            continue;
          }
          // what the app does next (the VPCD thread's messages) shows in the next half second
          idleFor(500);
          if (activity.isFinishing()) {
            controller.pause().stop().destroy();
            controller = null;
            System.out.println("the app has finished");
          }
      }
      show();
    }
  }

  private void start() {
    if (controller != null) {
      System.out.println("the app is running already");
      return;
    }
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    idleFor(500);
    show();
  }

  // type into a field or press a button, as a person does on the screen
  private boolean use(MainActivity activity, String command, String arg) {
    switch (command) {
      case "host": ((TextView) activity.findViewById(R.id.txtRemoteHost)).setText(arg); return true;
      case "port": ((TextView) activity.findViewById(R.id.txtRemotePort)).setText(arg); return true;
      case "connect": return press(activity, R.id.btnConnect);
      case "disconnect": return press(activity, R.id.btnDisconnect);
      case "exit": return press(activity, R.id.btnExit);
      default: return false;
    }
  }

  private boolean press(MainActivity activity, int id) {
    Button button = activity.findViewById(id);
    if (!button.isEnabled()) {
      System.out.println(button.getText() + " is disabled");
    } else {
      button.performClick();
    }
    return true;
  }

  // keeps the main looper running while it waits for the next line
  private String waitForLine() throws InterruptedException {
    String line;
    do {
      shadowOf(Looper.getMainLooper()).idle();
      line = lines.poll(20, TimeUnit.MILLISECONDS);
    } while (line == null);
    return line;
  }

  private void idleFor(long millis) {
    long end = System.currentTimeMillis() + millis;
    do {
      shadowOf(Looper.getMainLooper()).idle();
      try {
        Thread.sleep(20);
      } catch (InterruptedException e) {
        return;
      }
    } while (System.currentTimeMillis() < end);
  }

  private void show() {
    shadowOf(Looper.getMainLooper()).idle();
    List<Dialog> dialogs = ShadowDialog.getShownDialogs();
    for (; dialogsShown < dialogs.size(); dialogsShown++) {
      ShadowAlertDialog dialog = shadowOf((AlertDialog) dialogs.get(dialogsShown));
      System.out.println("dialog: " + dialog.getTitle() + ": " + dialog.getMessage());
    }
    if (controller == null) {
      return;
    }
    MainActivity activity = controller.get();
    Spinner spnSlot = activity.findViewById(R.id.spnSlot);
    StringBuilder slots = new StringBuilder();
    for (int i = 0; spnSlot.getAdapter() != null && i < spnSlot.getAdapter().getCount(); i++) {
      slots.append(i == spnSlot.getSelectedItemPosition() ? " [" : " ").append(spnSlot.getAdapter().getItem(i))
          .append(i == spnSlot.getSelectedItemPosition() ? "]" : "");
    }
    StringBuilder enabled = new StringBuilder();
    for (int id : new int[] {R.id.btnConnect, R.id.btnDisconnect, R.id.btnExit}) {
      Button button = activity.findViewById(id);
      if (button.isEnabled()) {
        enabled.append(" ").append(button.getText());
      }
    }
    System.out.println("lblInfo: " + text(activity, R.id.lblInfo).replace("\n", "\n         "));
    System.out.println("slots:" + slots);
    System.out.println("host: " + text(activity, R.id.txtRemoteHost) + "  port: " + text(activity, R.id.txtRemotePort));
    System.out.println("enabled:" + enabled);
    System.out.println("lights: ATR " + light(activity, R.id.indAtrTraffic) + ", APDU " + light(activity, R.id.indApduTraffic)
        + ", channel " + light(activity, R.id.indChannel));
  }

  private static String text(MainActivity activity, int id) {
    return ((TextView) activity.findViewById(id)).getText().toString();
  }

  private static String light(MainActivity activity, int id) {
    return ((RadioButton) activity.findViewById(id)).isChecked() ? "on" : "off";
  }
}
