package com.elsalia.tpms.utility;

import java.util.zip.Checksum;

/**
 * CRC-8 with polynomial 0x07 (x^8 + x^2 + x^1 + x^0).
 */
public class Crc8Checksum implements Checksum {

    private int crc;

    /**
     * Creates a new CRC8Checksum Object.
     */
    public Crc8Checksum() {
        reset();
    }

    /**
     * Updates the CRC8Checksum with the bytes taken from the array.
     *
     * @param buf buffer an array of bytes
     */
    public void updateAll(byte[] buf) {
        update(buf, 0, buf.length);
    }

    /**
     * Updates the CRC8Checksum with the specified array of bytes.
     *
     * @param buf    buffer the source of the data to update the CRC with.
     * @param offset offset of the data in the source array.
     * @param len    the number of bytes to take from the array.
     */
    @Override
    public void update(byte[] buf, int offset, int len) {
        // Bounds are checked only by the array access itself. Passing len 0 leaves the value
        // unchanged.
        for (int i = 0; i < len; i++) {
            updateByte(buf[offset + i]);
        }
    }

    /**
     * Updates the CRC8Checksum with the byte b.
     *
     * @param b the source of the data to update the CRC with.
     */
    private final void updateByte(byte b) {
        // A negative byte sign-extends into the high bits. Only the low 8 bits matter, and the
        // final mask clears the rest.
        crc ^= (int) b;

        for (int i = 0; i < 8; i++) {
            if ((crc & 0x80) != 0) {
                // 0x107 includes the x^8 term. That bit lands above the byte, and the mask removes
                // it.
                crc = (crc << 1) ^ 0x107;
            } else {
                crc <<= 1;
            }
        }
        crc &= 0xFF;
    }

    @Override
    public void update(int b) {
        updateByte((byte) b);
    }

    @Override
    public long getValue() {
        return crc & 0xff;
    }

    @Override
    public void reset() {
        // The initial value is 0, and getValue applies no final XOR.
        this.crc = 0;
    }
}
