/*
 * Stand-in for AltBeacon's BeaconConsumer: told when the beacon manager is ready.
 */
package org.altbeacon.beacon;

public interface BeaconConsumer {
    void onBeaconServiceConnect();
}
