/*
 * Stand-in for AltBeacon's BeaconParser: reads a beacon out of manufacturer-specific data by a
 * layout such as "m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24" (byte offsets from the company id;
 * the power term is not read).
 */
package org.altbeacon.beacon;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BeaconParser {

    private final String identifier;
    private int[] matchRange;
    private byte[] matchValue;
    private final List<int[]> identifierRanges = new ArrayList<>();

    public BeaconParser(String identifier) {
        this.identifier = identifier;
    }

    public String getIdentifier() {
        return identifier;
    }

    /**
     * Terms other than m and i, including the power term, are skipped without error, whereas
     * AltBeacon reads the power term and rejects a term it can't parse with a
     * BeaconLayoutException.
     */
    public BeaconParser setBeaconLayout(String layout) {
        identifierRanges.clear();
        for (String term : layout.split(",")) {
            String[] parts = term.substring(2).split("=");
            String[] bounds = parts[0].split("-");
            int[] range = {Integer.parseInt(bounds[0]), Integer.parseInt(bounds[1])};
            switch (term.charAt(0)) {
                case 'm':
                    matchRange = range;
                    matchValue = Identifier.parse("0x" + parts[1]).toBytes();
                    break;
                case 'i':
                    identifierRanges.add(range);
                    break;
            }
        }
        return this;
    }

    /**
     * @return the beacon, or null when the data does not match the layout
     */
    Beacon fromManufacturerData(byte[] data, int rssi) {
        if (matchRange == null || data.length <= matchRange[1]
                || !Arrays.equals(matchValue, Arrays.copyOfRange(data, matchRange[0], matchRange[1] + 1))) {
            return null;
        }
        List<Identifier> identifiers = new ArrayList<>();
        for (int[] range : identifierRanges) {
            if (data.length <= range[1]) {
                return null;
            }
            identifiers.add(new Identifier(Arrays.copyOfRange(data, range[0], range[1] + 1)));
        }
        return new Beacon(identifiers, rssi);
    }
}
