/*
 * Stand-in for AltBeacon's Identifier (org.altbeacon:android-beacon-library is not served as a
 * usable artifact here): one beacon identifier as bytes.
 */
package org.altbeacon.beacon;

import java.util.Arrays;

public class Identifier {

    private final byte[] value;

    Identifier(byte[] value) {
        this.value = value;
    }

    /**
     * A UUID with dashes, a hex string ("0x..."), or a decimal number up to 65535.
     */
    public static Identifier parse(String text) {
        String hex = text.replace("-", "");
        if (hex.startsWith("0x")) {
            hex = hex.substring(2);
        } else if (!text.contains("-")) {
            // A decimal number above 65535 keeps only its low 16 bits here, while AltBeacon throws
            // IllegalArgumentException for it.
            int number = Integer.parseInt(text);
            return new Identifier(new byte[]{(byte) (number >> 8), (byte) number});
        }
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return new Identifier(bytes);
    }

    byte[] toBytes() {
        return value;
    }

    /**
     * The bytes as a big-endian unsigned number.
     */
    public int toInt() {
        // Longer identifiers silently overflow here; AltBeacon throws
        // UnsupportedOperationException beyond two bytes.
        int result = 0;
        for (byte b : value) {
            result = (result << 8) | (b & 0xff);
        }
        return result;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Identifier && Arrays.equals(value, ((Identifier) other).value);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(value);
    }
}
