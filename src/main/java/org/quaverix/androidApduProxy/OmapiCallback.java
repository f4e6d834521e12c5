/*
 * Omapi calls omapiConnected from its listener and omapiDisconnected first in shutdown.
 */
package org.quaverix.androidApduProxy;

/*
simple Omapi lifecycle interface, e.g. setup/shutdown of VPCD connection
*/

interface OmapiCallback {
  public void omapiConnected(Omapi omapi);
  public void omapiDisconnected();
}
