/*
 * Stand-in for AltBeacon's Beacon: the identifiers, power and signal strength of one
 * advertisement.
 */
package org.altbeacon.beacon;

import java.util.List;

public class Beacon {

    final List<Identifier> identifiers;
    private final int rssi;

    Beacon(List<Identifier> identifiers, int rssi) {
        this.identifiers = identifiers;
        this.rssi = rssi;
    }

    Identifier getId(int index) {
        // A missing identifier gives null in this stub; the library's getId2 and getId3 read the
        // list directly and throw when it is too short.
        return index < identifiers.size() ? identifiers.get(index) : null;
    }

    public Identifier getId2() {
        return getId(1);
    }

    public Identifier getId3() {
        return getId(2);
    }

    public int getRssi() {
        return rssi;
    }
}
