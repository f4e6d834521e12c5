/*
 * Bridges a remote VPCD client to one OMAPI reader once the SE service connects. It builds a Vpcd
 * whose callbacks turn ATR, reset, power and APDU requests into Omapi calls, and runs vpcd.open on
 * a single worker thread. Reset and power requests close and reopen a logical channel, and SELECT
 * by DF name is served by opening a channel for the requested AID. omapiChannel and omapiAid hold
 * the current channel and are shared by all callbacks. Progress and errors reach the UI only as
 * uiHandler messages.
 */
package org.quaverix.androidApduProxy;

import android.os.Handler;
import android.util.Log;

import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/*
Vpcd connection is established and dispatches VPCD commands to the OMAPI
*/

class OmapiCallbackHandlerVpcd implements OmapiCallback {

  // VPCD target
  private static final byte[] DEFAULT_AID = Utils.h2b("a000000087");
  private Vpcd vpcd = null;
  private String remoteHost;
  private int remotePort = 0;
  private Handler uiHandler = null;

  // OMAPI target
  private String omapiReader;
  /**
   * Stays -1 until the first reset or power-on; Omapi never issues -1 or 0, so both mean no usable
   * channel.
   */
  private int omapiChannel = -1;
  private byte[] omapiAid = null; // currently open remote (ADF)AID

  OmapiCallbackHandlerVpcd(Handler uiHandler, String omapiReader, String remoteHost, Integer remotePort) {
    this.omapiReader = omapiReader;
    this.remoteHost = remoteHost;
    this.remotePort = remotePort;
    this.uiHandler = uiHandler;
  }

  public void omapiConnected(Omapi omapi) {
    // establish vpcd connection and forward VPCD callbacks to the omapi handler as needed
    final ExecutorService vpcd_executor = Executors.newSingleThreadExecutor();
    class VpcdCallbackHandler implements VpcdCallback {

      // push message to update indicator with id
      private void sendMessageInd(int id) {
        uiHandler.obtainMessage(id).sendToTarget();
      }

      // push error message which is visible in a msgBox() from Main context
      private void sendErrorMessage(Exception ex) {
        uiHandler.obtainMessage(MainActivity.IND_ERROR, ex.getMessage()).sendToTarget();
      }

      /* VPCD callbacks are being run and handled here */
      public byte[] vpcdAtr() {
        byte[] atr = null;
        // The ATR light toggles before the lookup, so it blinks even when the request fails.
        sendMessageInd(MainActivity.IND_ATR_TRAFFIC);
        try {
          atr = omapi.getAtr(omapiReader);
        } catch (Exception ex) {
          sendErrorMessage(ex);
        }
        if (atr != null) {
          // Only a non-null ATR goes through Utils.adjustATR; after any failure, null is returned
          // to the VPCD side.
          return Utils.adjustATR(atr);
        } else {
          Log.e("PROXY","No ATR!, unresponsive card?!\n");
          return null;
        }
      }

      public void vpcdReset() {
        Log.i("PROXY","Re-Opening OMAPI channel as an alternative to reset...\n");
        // Closing an ID Omapi does not know only logs, so the first reset, with omapiChannel still
        // -1, continues normally.
        omapi.close(omapiChannel);
        sendMessageInd(MainActivity.IND_CHANNEL_CLOSE);
        // Reset to 0 first, so if open throws, later transactions fail with no channel open
        // instead of reaching the closed ID.
        omapiChannel = 0;
        try {
          omapiChannel = omapi.open(omapiReader, DEFAULT_AID);
          // The default AID now counts as selected, so a later SELECT of a matching AID reuses
          // this channel.
          omapiAid = DEFAULT_AID;
        } catch (Exception ex) {
          // no exception here, only log and msgBox
          sendErrorMessage(ex);
          return;
        }
        sendMessageInd(MainActivity.IND_CHANNEL_OPEN);
      }

      public void vpcdPwrOn() {
        Log.i("PROXY","Re-Opening OMAPI channel as an alternative to power-on...\n");
        // Same steps as vpcdReset, except that no channel-close indicator message is sent.
        omapi.close(omapiChannel);
        omapiChannel = 0;
        try {
          omapiChannel = omapi.open(omapiReader, DEFAULT_AID);
          omapiAid = DEFAULT_AID;
        } catch (Exception ex) {
          // no further exception here, only log and msgBox
          sendErrorMessage(ex);
          return;
        }
        sendMessageInd(MainActivity.IND_CHANNEL_OPEN);
      }

      public void vpcdPwrOff() {
        Log.i("PROXY","Closing OMAPI channel as an alternative to power-off...\n");
        // close channel
        omapi.close(omapiChannel);
        sendMessageInd(MainActivity.IND_CHANNEL_CLOSE);
        // Clearing the AID makes the next SELECT by DF name open a new channel; omapiChannel keeps
        // the closed ID, which Omapi no longer maps.
        omapiAid = null;
      }

      public byte[] vpcdTransact(byte[] tpdu) {
        Log.i("PROXY","Exchanging TPDU...\n");
        // check for SELECT by DF Name (00 A4 04), then replace
        if ((tpdu.length >= 6) && Arrays.equals(Arrays.copyOf(tpdu, 3), Utils.h2b("00A404"))) {
          // AID from the command data, Lc bytes long, so a trailing Le byte is left out
          byte[] selisdaid = Arrays.copyOfRange(tpdu, 5, 5 + (tpdu[4] & 0xff));

          // Length of the shared prefix to compare, the shorter AID's length or 0 without a
          // current AID. Example: command 00 A4 04 00 03 11 22 33 00 gives AID 11 22 33, and with
          // a five-byte omapiAid only three bytes of each are compared.
          int selisdaid_omapi_len;
          if (omapiAid != null) {
            // try to compare the smallest common size of the ISD/ADF
            if (selisdaid.length < omapiAid.length) {
              selisdaid_omapi_len = selisdaid.length;
            } else {
              selisdaid_omapi_len = omapiAid.length;
            }
          } else {
            selisdaid_omapi_len = 0; // no channel open yet
          }
          // A command with Lc 00 gives an empty AID, which matches whenever omapiAid is set.
          if ((omapiAid != null) && (Arrays.equals(Arrays.copyOf(omapiAid, selisdaid_omapi_len), Arrays.copyOf(selisdaid, selisdaid_omapi_len)))) {
            // currently opened ISD/ADF, selected again
            Log.i("PROXY", String.format("Selecting the currently selected ADF (%s), as a replacement for SELECT by DF-Name...\n", Utils.b2h(selisdaid)));
            try {
              // The SELECT is replaced by a fixed command on the current channel; if it throws,
              // the error is posted and control falls through to forward the original command on
              // that channel.
              return omapi.transact(omapiChannel, Utils.h2b("00a40004027fff"));
            } catch (Exception ex) {
              sendErrorMessage(ex);
            }
          } else { //selecting new ISD/ADF from different channel
            Log.i("PROXY", String.format("Opening new channel for AID (%s) as a replacement for SELECT by DF-Name...\n", Utils.b2h(selisdaid)));
            try {
              // The new channel must open and answer the fixed command before the old one is
              // closed, so the previous channel stays current if either step throws.
              int omapiChannelNew = omapi.open(omapiReader, selisdaid);
              byte[] selectAdfRsp = omapi.transact(omapiChannelNew, Utils.h2b("00a40004027fff"));

              Log.i("PROXY",String.format("Opening new channel (%d) for AID (%s) was successful, now closing the old channel (%d)...\n",
                omapiChannelNew, Utils.b2h(selisdaid), omapiChannel));
              omapi.close(omapiChannel);

              // be aware of the now changed channel
              omapiAid = selisdaid;
              omapiChannel = omapiChannelNew;

              return selectAdfRsp;
            } catch (Exception ex) {
              Log.i("PROXY",String.format("Opening new channel for new AID (%s) was not successful, pretending that the file was not found...\n", Utils.b2h(selisdaid)));
              // Every failure on this path is answered with this status word, and no error message
              // is posted.
              return Utils.h2b("6A82"); //= file not found
            }
          }
        }

        // MANAGE CHANNEL is not passed on to the card
        if (Arrays.equals(Arrays.copyOf(tpdu, 2), Utils.h2b("0070"))) {
          return Utils.h2b("6D00"); //= instruction not supported
        }

        // The APDU light toggles only for forwarded commands, not for the emulated SELECT or
        // MANAGE CHANNEL.
        sendMessageInd(MainActivity.IND_APDU_TRAFFIC);
        try {
          return omapi.transact(omapiChannel, tpdu);
        } catch (Exception ex) {
          sendErrorMessage(ex);
          return null;
        }
      }
    }

    vpcd = new Vpcd(new VpcdCallbackHandler());
    // Once open returns or throws, IND_SHUTDOWN is posted, so the UI goes back to idle either way.
    vpcd_executor.execute(new Runnable() {
      public void run() {
        try {
          vpcd.open(remoteHost, remotePort);
        } catch (Exception ex)  {
          Log.e("PROXY",ex.getMessage()+"\n"); // show on the UI via MsgBox
          uiHandler.obtainMessage(MainActivity.IND_ERROR, ex.getMessage()).sendToTarget();
        }
        // notify when Vpcd has been closed
        uiHandler.post(new Runnable() {
          public void run() {
            uiHandler.obtainMessage(MainActivity.IND_SHUTDOWN).sendToTarget();
          }
        });
      }
    });
    // the worker thread ends once open has returned
    vpcd_executor.shutdown();
  }

  public void omapiDisconnected() {
    Log.i("PROXY", "OMAPI layer is shutting down, shutting down VPCD connection as well...");
    // Runs from Omapi.shutdown, before any OMAPI channel is closed.
    vpcd.close();
  }

}
