/*
 * Converts between hex text and bytes and pads strings with leading zeros. Only bytesToHex is
 * static, so the other helpers need an instance.
 */
package com.elsalia.tpms.utility;

public class HexUtils {

    /**
     * Reads two hex digits per byte, high nibble first: "1F" gives (1 << 4) + 15 = 31. The input
     * must have even length, because an odd one fails on charAt(i + 1) for the last digit.
     */
    public byte[] hexToBytes(String hex_string) {
        int len = hex_string.length();
        byte[] bytes = new byte[len / 2];

        for (int i = 0; i < len; i += 2) {
            bytes[i / 2] = (byte) ((Character.digit(hex_string.charAt(i), 16) << 4) + Character.digit(hex_string.charAt(i + 1), 16));
        }

        return bytes;
    }

    public static String bytesToHex(byte[] bytes, boolean hasSpace) {
        final char[] HEX_CHAR_ARRAY = "0123456789ABCDEF".toCharArray();

        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte aByte : bytes) {
            // Masking after the byte widens to int drops the sign extension, so byte -1 yields
            // indices 15 and 15 and is written "FF".
            sb.append(HEX_CHAR_ARRAY[(aByte & 0xf0) >> 4]);
            sb.append(HEX_CHAR_ARRAY[(aByte & 0x0f)]);
            if (hasSpace) {
                // With hasSpace set, a tab follows every byte, the last one included.
                sb.append("\t");
            }
        }

        return sb.toString();
    }

    /**
     * Pads with zeros up to n characters, then keeps the first n: ("AB", 4) gives "00AB", and
     * ("ABCDE", 3) gives "ABC".
     */
    public String padLeft(String s, int n) {
        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < n - s.length(); ++i) {
            sb.insert(0, "0");
        }

        s = sb + s;

        return s.substring(0, n);
    }

    public String toHexString(long l) {
        return Long.toHexString(l);
    }
}
