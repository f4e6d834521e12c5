/*
 * Stand-in for the phone's secure element, not a rebuild of it: the binder that SEService binds to
 * (com.android.se/.SecureElementService) when the app runs under Robolectric. It has a reader SIM1
 * holding a card and a reader SIM2 without one; the system property se.standin.noCard=true takes
 * the card out of SIM1. The card has a fixed ATR naming T=0 and T=15 without a TCK, opens logical
 * channels for AIDs that are a prefix of one of its applications, refuses any other AID as a real
 * card does, and answers commands by simple rules (see Channel.transmit). Robolectric's own shadow
 * of ISecureElementService.Stub hands out its mock service for any binder; Binding, registered in
 * robolectric.properties, takes its place so that SEService gets the binder that was bound.
 */
package org.quaverix.androidApduProxy.stubs;

import android.os.IBinder;
import android.os.ServiceSpecificException;
import android.se.omapi.ISecureElementChannel;
import android.se.omapi.ISecureElementListener;
import android.se.omapi.ISecureElementReader;
import android.se.omapi.ISecureElementService;
import android.se.omapi.ISecureElementSession;
import android.se.omapi.SEService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SecureElementStandIn extends ISecureElementService.Stub {

  public static final String NO_CARD = "se.standin.noCard";
  // TS 3B, T0 98: TA1 96, TD1 80 (T=0), TD2 1F (T=15), TA3 C7, eight historical bytes, no TCK
  static final byte[] ATR = hex("3B9896801FC78031E073FE211357");
  static final String[] APPLICATIONS = {"A0000000871002FF49FF0589", "A00000015141434C00"};

  @Implements(value = ISecureElementService.Stub.class, isInAndroidSdk = false)
  public static class Binding {
    @Implementation
    protected static ISecureElementService asInterface(IBinder binder) {
      return (ISecureElementService) binder;
    }
  }

  private final Map<String, Reader> readers = new LinkedHashMap<>();

  public SecureElementStandIn() {
    readers.put("SIM1", new Reader(!Boolean.getBoolean(NO_CARD)));
    readers.put("SIM2", new Reader(false));
  }

  static byte[] hex(String s) {
    byte[] b = new byte[s.length() / 2];
    for (int i = 0; i < b.length; i++) {
      b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
    }
    return b;
  }

  @Override public String[] getReaders() {
    return readers.keySet().toArray(new String[0]);
  }

  @Override public ISecureElementReader getReader(String name) {
    return readers.get(name);
  }

  @Override public boolean[] isNfcEventAllowed(String reader, byte[] aid, String[] packages, int userId) {
    return new boolean[packages.length];
  }

  @Override public int getInterfaceVersion() {
    return VERSION;
  }

  @Override public String getInterfaceHash() {
    return HASH;
  }

  static class Reader extends ISecureElementReader.Stub {
    private final boolean present;
    private final List<Session> sessions = new ArrayList<>();

    Reader(boolean present) {
      this.present = present;
    }

    @Override public boolean isSecureElementPresent() {
      return present;
    }

    @Override public synchronized ISecureElementSession openSession() {
      if (!present) {
        throw new ServiceSpecificException(SEService.IO_ERROR, "no card present");
      }
      Session session = new Session();
      sessions.add(session);
      return session;
    }

    @Override public synchronized void closeSessions() {
      for (Session session : sessions) {
        session.close();
      }
      sessions.clear();
    }

    @Override public boolean reset() {
      return false;
    }

    @Override public int getInterfaceVersion() {
      return VERSION;
    }

    @Override public String getInterfaceHash() {
      return HASH;
    }
  }

  static class Session extends ISecureElementSession.Stub {
    private boolean closed = false;
    private final List<Channel> channels = new ArrayList<>();

    @Override public byte[] getAtr() {
      return ATR.clone();
    }

    @Override public synchronized void close() {
      closeChannels();
      closed = true;
    }

    @Override public synchronized void closeChannels() {
      for (Channel channel : channels) {
        channel.close();
      }
      channels.clear();
    }

    @Override public boolean isClosed() {
      return closed;
    }

    @Override public ISecureElementChannel openBasicChannel(byte[] aid, byte p2, ISecureElementListener listener) {
      return null;
    }

    // a logical channel for the first application whose AID starts with the given one
    @Override public synchronized ISecureElementChannel openLogicalChannel(byte[] aid, byte p2, ISecureElementListener listener) {
      for (String application : APPLICATIONS) {
        byte[] appAid = hex(application);
        if ((aid != null) && (aid.length <= appAid.length) && Arrays.equals(Arrays.copyOf(appAid, aid.length), aid)) {
          Channel channel = new Channel();
          channels.add(channel);
          return channel;
        }
      }
      throw new ServiceSpecificException(SEService.NO_SUCH_ELEMENT_ERROR, "AID not found on the card");
    }

    @Override public int getInterfaceVersion() {
      return VERSION;
    }

    @Override public String getInterfaceHash() {
      return HASH;
    }
  }

  static class Channel extends ISecureElementChannel.Stub {
    private boolean closed = false;

    @Override public void close() {
      closed = true;
    }

    @Override public boolean isClosed() {
      return closed;
    }

    @Override public boolean isBasicChannel() {
      return false;
    }

    @Override public byte[] getSelectResponse() {
      return hex("9000");
    }

    // SELECT (INS A4) of 7FFF or 3F00 gives 90 00, other SELECTs 6A 82; any other command its own
    // data field back followed by 90 00
    @Override public byte[] transmit(byte[] command) {
      if (closed) {
        throw new IllegalStateException("channel is closed");
      }
      byte[] data = new byte[0];
      if (command.length > 5) {
        data = Arrays.copyOfRange(command, 5, Math.min(command.length, 5 + (command[4] & 0xFF)));
      }
      if (command[1] == (byte) 0xA4) {
        return (Arrays.equals(data, hex("7FFF")) || Arrays.equals(data, hex("3F00"))) ? hex("9000") : hex("6A82");
      }
      byte[] response = Arrays.copyOf(data, data.length + 2);
      response[data.length] = (byte) 0x90;
      return response;
    }

    @Override public boolean selectNext() {
      return false;
    }

    @Override public int getInterfaceVersion() {
      return VERSION;
    }

    @Override public String getInterfaceHash() {
      return HASH;
    }
  }
}
