/*
 * Card side of vsmartcard's vpcd protocol, a TCP client of the vpcd driver that pcscd runs on the
 * PC. Every message either way is a 2-byte big-endian length and that many bytes; one-byte messages
 * from vpcd are control codes, longer ones are command APDUs. open blocks on the calling thread and
 * serves requests through the VpcdCallback until the link ends; close may be called from any other
 * thread and makes a running open return normally.
 */
package org.quaverix.androidApduProxy;

import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

class Vpcd {

  // vpcd control codes
  private static final byte VPCD_CTRL_OFF = 0x00;
  private static final byte VPCD_CTRL_ON = 0x01;
  private static final byte VPCD_CTRL_RESET = 0x02;
  private static final byte VPCD_CTRL_ATR = 0x04;

  private VpcdCallback callback;
  private Socket socket = new Socket();
  private volatile boolean closed = false;

  Vpcd(VpcdCallback callback) {
    this.callback = callback;
  }

  // connect to vpcd and serve its requests until the link ends
  public void open(String host, int port) throws Exception {
    try {
      Log.i("VPCD", String.format("connecting to vpcd at %s:%d ...\n", host, port));
      socket.connect(new InetSocketAddress(host, port));
    } catch (IOException e) {
      if (closed) {
        return;
      }
      throw new Exception(String.format("cannot connect to vpcd at %s:%d (%s)", host, port, e.getMessage()));
    }
    try {
      socket.setTcpNoDelay(true);
      DataInputStream in = new DataInputStream(socket.getInputStream());
      DataOutputStream out = new DataOutputStream(socket.getOutputStream());
      while (true) {
        byte[] msg = new byte[in.readUnsignedShort()];
        in.readFully(msg);
        byte[] rsp;
        if (msg.length == 1) {
          switch (msg[0]) {
            case VPCD_CTRL_OFF: callback.vpcdPwrOff(); continue;
            case VPCD_CTRL_ON: callback.vpcdPwrOn(); continue;
            case VPCD_CTRL_RESET: callback.vpcdReset(); continue;
            case VPCD_CTRL_ATR: rsp = callback.vpcdAtr(); break;
            default:
              Log.e("VPCD", String.format("unknown control code %02X ignored\n", msg[0]));
              continue;
          }
        } else {
          rsp = callback.vpcdTransact(msg);
        }
        // vpcd hangs on an empty answer, so the link is closed instead: the PC sees the card go
        if (rsp == null) {
          Log.e("VPCD", "no answer for vpcd, closing link...\n");
          return;
        }
        out.writeShort(rsp.length);
        out.write(rsp);
        out.flush();
      }
    } catch (EOFException e) {
      Log.i("VPCD", "vpcd has closed the link\n");
    } catch (IOException e) {
      if (!closed) {
        throw e;
      }
    } finally {
      socket.close();
      Log.i("VPCD", "link closed\n");
    }
  }

  // end the link, a running open returns normally
  public void close() {
    closed = true;
    try {
      socket.close();
    } catch (IOException e) {
      Log.e("VPCD", e.getMessage() + "\n");
    }
  }
}
