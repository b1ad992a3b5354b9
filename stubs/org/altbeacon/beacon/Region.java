/*
 * Stand-in for AltBeacon's Region: beacons whose identifiers match the given ones (null matches
 * any).
 */
package org.altbeacon.beacon;

import java.util.Arrays;
import java.util.List;

/**
 * Regions compare by identity here, since there is no equals; AltBeacon's Region equals by unique
 * id.
 */
public class Region {

    private final String uniqueId;
    private final List<Identifier> identifiers;

    public Region(String uniqueId, Identifier id1, Identifier id2, Identifier id3) {
        this.uniqueId = uniqueId;
        this.identifiers = Arrays.asList(id1, id2, id3);
    }

    public String getUniqueId() {
        return uniqueId;
    }

    boolean matches(Beacon beacon) {
        for (int i = 0; i < identifiers.size(); i++) {
            if (identifiers.get(i) != null && !identifiers.get(i).equals(beacon.getId(i))) {
                return false;
            }
        }
        return true;
    }
}
