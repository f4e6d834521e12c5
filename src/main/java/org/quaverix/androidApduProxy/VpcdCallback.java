/*
 * Vpcd calls these while it serves a vpcd link: one method for each control code and for APDUs.
 */
package org.quaverix.androidApduProxy;

/*
simple VPCD request interface, answers of null end the link
*/

interface VpcdCallback {
  public byte[] vpcdAtr();
  public void vpcdReset();
  public void vpcdPwrOn();
  public void vpcdPwrOff();
  public byte[] vpcdTransact(byte[] apdu);
}
