/*
 * Drives the proxy's single screen. At startup it connects OMAPI with a scanning handler, and that
 * handler's result fills the slot spinner. Connect creates a second Omapi whose handler relays a
 * remote VPCD link to the chosen slot. Background threads never touch views directly: they post
 * IND_* messages to uiHandler, which updates the indicator radio buttons, shows error dialogs or
 * restores the idle layout on the main thread. The omapi field holds the most recently created
 * Omapi, and Disconnect, Exit and the scan-result message shut down whichever one it holds. Remote
 * host and port are loaded from private preferences in onCreate and written back in onDestroy.
 */
package org.quaverix.androidApduProxy;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.List;

public class MainActivity extends AppCompatActivity {

  // indicator lights IDs (must match msgs from OmapiCallbackHandlerVpcd)
  public static final int IND_ATR_TRAFFIC = 1;
  public static final int IND_APDU_TRAFFIC = 2;
  public static final int IND_CHANNEL_OPEN = 3;
  public static final int IND_CHANNEL_CLOSE = 4;
  /**
   * IND_ERROR messages must carry a non-null obj, because handleMessage calls toString on it to
   * build the dialog text.
   */
  public static final int IND_ERROR = 5;
  public static final int IND_SHUTDOWN = 6;
  /**
   * The only message whose obj is a list of reader names; handleMessage casts it unchecked to
   * List<String>.
   */
  public static final int IND_SLOT_SCAN_RESULT = 7;

  // main UI thread handler: process update messages from non-UI concurrent threads
  // (used for touching UI from non UI-threads, e.g. OMAPI callback or concurrent Vpcd handler thread)
  Handler uiHandler = new Handler(Looper.getMainLooper()) {
    // Runs on the main thread because the handler is bound to the main looper; the views are
    // looked up again on every message rather than cached.
    @Override
    public void handleMessage(Message msg) {
      // re-get all ui elements
      RadioButton indAtrTraffic = findViewById(R.id.indAtrTraffic);
      RadioButton indApduTraffic = findViewById(R.id.indApduTraffic);
      RadioButton indChannel = findViewById(R.id.indChannel);
      Spinner spnSlot = findViewById(R.id.spnSlot);
      // process requests
      switch (msg.what) {
        // toggle LEDs on ATR or APDU, other LEDs on permanently until disconnect
        case IND_ATR_TRAFFIC: indAtrTraffic.setChecked(!indAtrTraffic.isChecked()); break;
        case IND_APDU_TRAFFIC: indApduTraffic.setChecked(!indApduTraffic.isChecked()); break;
        case IND_CHANNEL_OPEN: indChannel.setChecked(true); break;
        // Closing the channel also switches off the APDU light, which otherwise stays wherever the
        // last toggle left it.
        case IND_CHANNEL_CLOSE: indChannel.setChecked(false); indApduTraffic.setChecked(false); break;
        case IND_ERROR: msgBox(msg.obj.toString(), "Error"); break;
        // Sent once the VPCD worker's open call has returned or thrown; it clears the lights and
        // makes the connection settings and Connect button usable again.
        case IND_SHUTDOWN: resetIndicatorLights(); setUiConnected(false); break;
        case IND_SLOT_SCAN_RESULT:
          // Fills the spinner with the scanned reader names, then calls shutdown on whatever Omapi
          // the omapi field currently holds.
          ArrayAdapter<String> slotAdapter = new ArrayAdapter<String>(MainActivity.this.getBaseContext(),
                  android.R.layout.simple_spinner_item,
                  (List<String>) msg.obj);
          slotAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
          spnSlot.setAdapter(slotAdapter);
          omapi.shutdown();
      }
    }
  };

  // just show some message box with message and title
  public void msgBox(final String text, final String title) {
    // Also logs the text, so errors posted from background threads appear in the log too; every
    // caller here runs on the main thread, as building a dialog requires.
    Log.i("MAIN","message box: " + title + ": "+ text +"\n");
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setMessage(text);
    builder.setTitle(title);
    builder.create().show();
  }

  // switch off all traffic lights
  private void resetIndicatorLights() {
    RadioButton indAtrTraffic = findViewById(R.id.indAtrTraffic);
    RadioButton indApduTraffic = findViewById(R.id.indApduTraffic);
    RadioButton indChannel = findViewById(R.id.indChannel);
    indAtrTraffic.setChecked(false);
    indApduTraffic.setChecked(false);
    indChannel.setChecked(false);
  }

  // adjust UI to show connected (disable connect settings) or not (when idle)
  private void setUiConnected(boolean connected) {
    Spinner spnSlot = findViewById(R.id.spnSlot);
    TextView txtRemoteHost = findViewById(R.id.txtRemoteHost);
    TextView txtRemotePort = findViewById(R.id.txtRemotePort);
    Button btnConnect = findViewById(R.id.btnConnect);
    Button btnDisconnect = findViewById(R.id.btnDisconnect);
    // Connect and Disconnect are always enabled opposite to each other, and the slot and address
    // fields are editable only while idle.
    spnSlot.setEnabled(!connected);
    txtRemoteHost.setEnabled(!connected);
    txtRemotePort.setEnabled(!connected);
    btnConnect.setEnabled(!connected);
    btnDisconnect.setEnabled(connected);
  }

  // build the app version and platform information string
  private String getInfoString() {
    PackageManager pm = getPackageManager();
    // Shown if the package lookup throws; the exception itself is ignored.
    String version = "(unknown)";
    try {
      PackageInfo pi = pm.getPackageInfo(getBaseContext().getPackageName(), 0);
      version = pi.versionName;
    } catch (Exception e) {
    }

    // Combines the app name, version, Android release and SDK level into multi-line text that is
    // used both for the welcome log and for the info label.
    return getString(R.string.app_name) + " version " + version
            + "\n(C) 2024 by Example Labs Ltd"
            + "\nrunning on Android " + Build.VERSION.RELEASE
            + " (API level " + Build.VERSION.SDK_INT + ")";
  }

  /**
   * Private preferences holding REMOTE_HOST and REMOTE_PORT as strings; assigned in onCreate and
   * needed by onDestroy to save them.
   */
  SharedPreferences pref;
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.main);

    // default place-holders: get remote address and port, last used remember
    TextView txtRemoteHost = findViewById(R.id.txtRemoteHost);
    TextView txtRemotePort = findViewById(R.id.txtRemotePort);
    TextView lblInfo = findViewById(R.id.lblInfo);

    final PackageManager pm = getPackageManager();
    Log.i("MAIN","Welcome to " + getInfoString() + "\n");
    lblInfo.setText(getInfoString());

    // check for OMAPI UICC support
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      // The feature is checked only on API level 30 and later; if it is missing, an error dialog
      // appears but startup still continues to create the scanning Omapi.
      if (!pm.hasSystemFeature(PackageManager.FEATURE_SE_OMAPI_UICC)) {
        msgBox("Feature FEATURE_SE_OMAPI_UICC is not available on this device, APDU access to UICC/eUICC not possible!", "Error");
      }
    }

    // try to establish OMAPI connection
    omapi = new Omapi(this, new OmapiCallbackHandlerScan(uiHandler));

    // get ip/port from remember preferences
    pref = getSharedPreferences("pref", Context.MODE_PRIVATE);
    // Built-in defaults are used for host and port until a value has been saved once.
    txtRemoteHost.setText(pref.getString("REMOTE_HOST", "192.168.1.156"));
    pref = getSharedPreferences("pref", Context.MODE_PRIVATE);
    txtRemotePort.setText(pref.getString("REMOTE_PORT", "8000"));

    setUiConnected(false);
  }

  private Omapi omapi;
  /**
   * Needs a reader selected in the spinner, which gets entries only from IND_SLOT_SCAN_RESULT;
   * with none selected it shows an error and returns without creating an Omapi.
   */
  public void onClickBtnConnect(View src) {
    Log.i("MAIN","user has pressed connect button");

    Spinner spnSlot = findViewById(R.id.spnSlot);
    TextView txtRemoteHost = findViewById(R.id.txtRemoteHost);
    TextView txtRemotePort = findViewById(R.id.txtRemotePort);

    setUiConnected(true);
    resetIndicatorLights();

    String sel_reader = null;
    if (spnSlot.getSelectedItem() != null) {
      sel_reader =  spnSlot.getSelectedItem().toString();
    } else {
      msgBox("no UICC/eUICC card selected!", "Error");
      setUiConnected(false);
      return;
    }

    // The new Omapi replaces the field, so later Disconnect or Exit shut down this VPCD session;
    // its handler starts the VPCD link only after the SE service reports connected.
    String remoteHost = txtRemoteHost.getText().toString();
    Integer remotePort;
    try {
      remotePort = Integer.valueOf(txtRemotePort.getText().toString());
    } catch (NumberFormatException ex) {
      msgBox("invalid remote port!", "Error");
      setUiConnected(false);
      return;
    }

    // try to establish OMAPI connection
    omapi = new Omapi(this, new OmapiCallbackHandlerVpcd(uiHandler, sel_reader, remoteHost, remotePort));
  }

  public void onClickBtnDisconnect(View src) {
    Log.i("MAIN","user has pressed disconnect button");

    // shutdown first calls the handler's omapiDisconnected, which for a VPCD session closes the
    // remote link, and then closes the channels, the sessions and the service.
    omapi.shutdown();
    setUiConnected(false);
    resetIndicatorLights();
  }

  public void onClickBtnExit(View src) {
    Log.i("MAIN","user has pressed exit button");
    // Releases OMAPI before finishAffinity finishes this activity and those below it in the task.
    omapi.shutdown();
    finishAffinity();
  }

  // called when the application is exited to save/remember user-settings
  @Override
  protected void onDestroy() {
    super.onDestroy();
    TextView txtRemoteHost = findViewById(R.id.txtRemoteHost);
    TextView txtRemotePort = findViewById(R.id.txtRemotePort);
    // Saves whatever the fields hold at destruction, including text typed without connecting;
    // commit writes synchronously.
    SharedPreferences.Editor edit = pref.edit();
    edit.putString("REMOTE_HOST", txtRemoteHost.getText().toString());
    edit.putString("REMOTE_PORT", txtRemotePort.getText().toString());
    edit.commit();
  }
}
