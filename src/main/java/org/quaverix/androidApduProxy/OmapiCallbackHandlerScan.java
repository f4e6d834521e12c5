/*
 * Runs one reader scan as soon as the SE service connects and posts the outcome to the UI handler.
 * The reader names are sent as IND_SLOT_SCAN_RESULT, or an IND_ERROR text if scan returned null or
 * an empty map.
 */
package org.quaverix.androidApduProxy;

import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/*
scanner to find usable OMAPI readers and their ATRs, then shutdown OMAPI
*/

class OmapiCallbackHandlerScan implements OmapiCallback {

  private Handler uiHandler;
  OmapiCallbackHandlerScan(Handler uiHandler) {
    this.uiHandler = uiHandler;
  }

  public void omapiConnected(Omapi omapi) {
    Map<String, byte[]> slots = omapi.scan();
    List<String> slotList = new ArrayList<>();
    if ((slots != null) && (!slots.isEmpty())) {
      // Names follow the HashMap's key order, so the spinner order is not the reader order.
      for (int i = 0; i < slots.keySet().toArray().length; i++) {
        slotList.add(slots.keySet().toArray()[i].toString());
      }
      uiHandler.obtainMessage(MainActivity.IND_SLOT_SCAN_RESULT, slotList).sendToTarget();
    } else {
      uiHandler.obtainMessage(MainActivity.IND_ERROR, "No usable UICC/eUICC card found!").sendToTarget();
    }
  }

  public void omapiDisconnected() {
    Log.i("PROXY", "Scanning is done, OMAPI layer is shutting down...");
  }
}
