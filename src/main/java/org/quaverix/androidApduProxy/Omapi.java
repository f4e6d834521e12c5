/*
 * Wraps Android's OMAPI SE service for one proxy run. The constructor binds the service, and its
 * connected listener hands this object to the OmapiCallback, which then drives scan, getAtr, open,
 * transact and close. Sessions are cached per reader name and shared by channels, while channels
 * are kept under integer IDs issued here, so callers never hold Channel objects. getAtr, open and
 * transact log failures and rethrow them, scan returns null instead, and close only logs.
 */
package org.quaverix.androidApduProxy;

import android.content.Context;
import android.se.omapi.Channel;
import android.se.omapi.Reader;
import android.se.omapi.SEService;
import android.se.omapi.Session;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

class Omapi {

  // OMAPI handles
  private SEService seService = null;
  private boolean seServiceConnected = false;

  private OmapiCallback callback = null;
  
  // handle multiple sessions and channels
  Map<String, Session> sessions = new HashMap<>();
  /**
   * channelIdCounter is incremented before use, so the first ID is 1 and neither 0 nor -1 ever
   * matches; IDs are not reused after close.
   */
  Map<Integer, Channel> channels = new HashMap<>();
  Integer channelIdCounter = 0;
  /**
   * Self reference so the anonymous listener can pass this Omapi to the callback.
   */
  Omapi omapi =this;

  // OMAPI connection callbacks
  private final SEService.OnConnectedListener mListener = new SEService.OnConnectedListener() {
    // Delivered through syncExec, so the callback runs directly on the thread the service reports
    // the connection on.
    public void onConnected() {
      Log.d("OMAPI", "SE-Service connection successful!\n");
      callback.omapiConnected(omapi);
    }
  };

  Omapi(Context context, OmapiCallback callback) {
    // Binding is asynchronous; other methods are usable only once onConnected has passed this
    // object to the callback.
    seService = new SEService(context, new syncExec(), mListener);
    this.callback = callback;
    Log.d("OMAPI","Connecting SE-Service...\n");
  }

  // setup/terminate omapi layer
  // ---------------------------

  // make sure the SE-Service is present and connected
  private void ensureSeService() throws Exception {
    String error = null;
    // Throws with a message naming the failed check, either a missing or a disconnected service,
    // and returns normally only when both checks pass.
    if (seService == null) {
      error = "cannot get channel, SE-Service not present!";
    } else if (!seService.isConnected()) {
      error = "cannot get channel, SE-Service not connected!";
    } else {
      return;
    }
    throw new Exception(error);
  }

  // get the cached session for a reader or open a new one
  private Session getOrCreateSession(String reader_name) throws Exception {
    // A reader qualifies only if its name matches and a secure element is present; its cached
    // session is returned if one exists, otherwise a new one is opened and cached. If no reader
    // qualifies, it throws.
    for (Reader reader : seService.getReaders()) {
      if (reader.getName().equals(reader_name) && reader.isSecureElementPresent()) {
        Session session;
        if (sessions.containsKey(reader_name)) {
          session = sessions.get(reader_name);
        } else {
          session = reader.openSession();
          sessions.put(reader_name, session);
        }
        return session;
      }
    }
    throw new Exception("reader " + reader_name + " not found!\n");
  }

  // scan for usable readers/slots
  public Map<String, byte[]> scan() {
    try {
      Map<String, byte[]> slots = new HashMap<>();
      ensureSeService();
      Reader[] readers = seService.getReaders();
      // An empty reader list is turned into an exception, so the caller gets null, not an empty
      // map.
      if (readers.length == 0) {
        throw new Exception("no reader available!");
      }
      for (Reader reader : readers) {
        byte[] atr = null;
        // Each present element gets a short-lived session that is closed again and never cached;
        // only readers with a non-null ATR enter the map, so the map can still be empty.
        if (reader.isSecureElementPresent()) {
          Session session = reader.openSession();
          atr = session.getATR();
          if (atr != null) {
            Log.d("OMAPI", "found reader: " + reader.getName() + " (ATR=" + Utils.b2h(atr) + ")\n");
            slots.put(reader.getName(), atr);
          } else {
            Log.d("OMAPI", "found reader: " + reader.getName() + " (no ATR, unresponsive?)\n");
          }
          session.close();
        } else {
          Log.d("OMAPI", "found reader: " + reader.getName() + " (empty)\n");
        }
      }
      return slots;
    } catch (Exception e) {
      Log.e("OMAPI", e.getMessage() +"\n");
      return null;
    }
  }

  // OMAPI transactions
  // ------------------

  // supply ATR of an inserted readable UICC card
  public byte[] getAtr(String reader_name) throws Exception {
    try {
      ensureSeService();
      Session session = getOrCreateSession(reader_name);
      // Uses the cached session, so repeated ATR requests reuse one open session per reader.
      byte[] atr = session.getATR();
      if (atr == null) {
        throw new Exception("ATR request failed!\n");
      }
      Log.d("OMAPI", "ATR: " + Utils.b2h(atr) + "\n");
      return atr;
    } catch (Exception e) {
      Log.e("OMAPI", e.getMessage() +"\n");
      throw e;
    }
  }
  
  // open channel, return channel ID
  public int open(String reader_name, byte[] aid) throws Exception {
    try {
      ensureSeService();
      Session session = getOrCreateSession(reader_name);
      Channel channel = session.openLogicalChannel(aid);
      if (channel == null) {
        throw new Exception(String.format("could not open channel for AID (%s) on reader: %s!\n", Utils.b2h(aid), reader_name));
      }
      Log.d("OMAPI", String.format("sucessfully opend channel for AID (%s) on reader: %s\n", Utils.b2h(aid), reader_name));
      // Example: after two successful opens the counter is 2, so a third open returns 3 even if
      // channel 1 was closed meanwhile.
      channelIdCounter += 1;
      channels.put(channelIdCounter, channel);
      return channelIdCounter;
    } catch (Exception e) {
      Log.e("OMAPI", e.getMessage() +"\n");
      throw e;
    }
  }

  // TX APDU, returns RX if available (otherwise NULL)
  public byte[] transact(int channelId, byte[] apdu) throws Exception {
    try {
      ensureSeService();
      byte[] rsp;
      // An unknown ID, including one already closed, throws before anything is transmitted.
      if (!channels.containsKey(channelId)) {
        throw new Exception(String.format("no channel open under channelId = %d", channelId));
      }
      Channel channel = channels.get(channelId);
      Log.d("OMAPI", "APDU TX: " + Utils.b2h(apdu) + "\n");

      rsp = channel.transmit(apdu);
      // A null response is reported as an unresponsive card instead of being returned.
      if (rsp == null) {
        throw new Exception("unresponsive card!");
      }
      Log.d("OMAPI", "APDU RX: " + Utils.b2h(rsp) + "\n");
      return rsp;
    } catch (Exception e) {
      Log.e("OMAPI", e.getMessage() +"\n");
      throw e;
    }
  }

  // close a single channel
  public void close(int channelId) {
    try {
      ensureSeService();
      Channel channel;
      // Failures are only logged, so closing an unknown ID returns normally to the caller.
      if (!channels.containsKey(channelId)) {
        throw new Exception(String.format("no channel open under channelId = %d", channelId));
      }
      channel = channels.get(channelId);
      Log.d("OMAPI", String.format("closing reader channel %d ...\n", channelId));
      channel.close();
      Log.d("OMAPI", String.format("channel %d closed.\n", channelId));
      // The entry is removed only after close returns, so a throwing close leaves the ID mapped.
      channels.remove(channelId);
    } catch (Exception e) {
      Log.e("OMAPI", e.getMessage() +"\n");
    }
  }

  // close all channels as well as seService
  public void shutdown() {
    // The callback is notified before anything is closed, so a VPCD handler closes its remote link
    // first.
    callback.omapiDisconnected();
    // close all channels first
    for (Channel channel: channels.values()) {
      channel.close();
    }
    // close all sessions
    for (Session session: sessions.values()) {
      session.close();
    }
    // Fresh maps drop the closed handles; channelIdCounter is not reset.
    sessions = new HashMap<>();
    channels = new HashMap<>();
    // close seService
    seService.shutdown();
  }
  
  // synchronous executor for seService, runs commands on the calling thread
  private class syncExec implements Executor {
    /**
     * Runs each task on the caller's thread.
     */
    public void execute(Runnable r) {
      r.run();
    }
  }
}
