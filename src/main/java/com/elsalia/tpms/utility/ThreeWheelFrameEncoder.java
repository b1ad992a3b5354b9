/*
 * Encodes a car's settings into one binary frame per tire for a three-wheel layout, and builds
 * spoken warning text. buildTireFrames sends each TireList entry through buildTireFrame and
 * converts the result to a byte array. buildTireFrame joins a hex string of the lead 55, a fixed
 * position byte, the serial, the scaled pressure limits, the offset temperature and the unit code,
 * then appends a CRC-8 of those bytes. Locations 1 and 2 share the front limits, and location 3
 * takes the rear limits. getWarningVoice names the wheel with a three-way switch instead of
 * speaking a number.
 */
package com.elsalia.tpms.utility;

import android.content.Context;

import com.saicmotor.tpms.app.R;
import com.elsalia.tpms.app.GlobalParams;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

public class ThreeWheelFrameEncoder {

    public WebServiceDO.CarElementDO carElement;

    public ThreeWheelFrameEncoder(WebServiceDO.CarElementDO carElement) {
        this.carElement = carElement;
    }

    /**
     * The output has the same order and count as TireList. Each entry is encoded on its own, so
     * one tire's fields never affect another tire's frame.
     */
    public List<byte[]> buildTireFrames() {
        List<byte[]> frames = new ArrayList<byte[]>();

        HexUtils util = new HexUtils();
        for (WebServiceDO.TireElementDO tire : carElement.TireList) {
            String raw = buildTireFrame(tire);
            byte[] data = util.hexToBytes(raw);
            frames.add(data);
        }

        return frames;
    }

    private String buildTireFrame(WebServiceDO.TireElementDO tire) {
        HexUtils util = new HexUtils();

        String head = "";
        int maxKpa = 0;
        int minKpa = 0;
        int temperature = 0;

        // Each location maps to a fixed two-digit position byte instead of one derived from the
        // location number.
        switch (tire.Location) {
            case 1:
                head = "00";
                maxKpa = (int) carElement.FrontTireMaxPressure;
                minKpa = (int) carElement.FrontTireMinPressure;
                temperature = (int) carElement.FrontTemperature;
                break;
            case 2:
                head = "20";
                maxKpa = (int) carElement.FrontTireMaxPressure;
                minKpa = (int) carElement.FrontTireMinPressure;
                temperature = (int) carElement.FrontTemperature;
                break;
            case 3:
                head = "50";
                maxKpa = (int) carElement.RearTireMaxPressure;
                minKpa = (int) carElement.RearTireMinPressure;
                temperature = (int) carElement.RearTemperature;
                break;
            default:
                break;
        }

        // padLeft brings the serial to 8 hex characters, which is four bytes once converted.
        String serial = util.padLeft(tire.SerialNumber, 8);
        // The limits are divided by 2.5 and truncated toward zero. For example, 250 kPa gives 100,
        // which is hex "64" padded to "0064", and 251 kPa gives 100.4, which also becomes 100.
        String maxPressure = util.padLeft(Integer.toHexString((int) (maxKpa / 2.5f)), 4);
        String minPressure = util.padLeft(Integer.toHexString((int) (minKpa / 2.5f)), 4);
        // Adding 40 keeps temperatures from -40 upward non-negative before encoding, so 25 is sent
        // as 65 ("41").
        String temp = util.padLeft(Integer.toHexString(temperature + 40), 2);
        int unitCode = 0;
        // Settings 1 to 4 map to codes 2, 1, 4 and 8, and any other setting is sent as code 1.
        switch (carElement.TirePressureUnit) {
            case 1:
                unitCode = 2;
                break;
            case 2:
                unitCode = 1;
                break;
            case 3:
                unitCode = 4;
                break;
            case 4:
                unitCode = 8;
                break;
            default:
                unitCode = 1;
                break;
        }
        String unit = util.padLeft(Integer.toHexString(unitCode), 2);
        String raw = MessageFormat.format("55{0}{1}{2}{3}{4}{5}", head, serial, maxPressure, minPressure, temp, unit);

        // The checksum is taken over the decoded bytes of everything assembled so far. It is then
        // appended as two hex characters to close the frame.
        Crc8Checksum crc = new Crc8Checksum();
        crc.updateAll(util.hexToBytes(raw));
        String checksum = util.padLeft(util.toHexString(crc.getValue()), 2);
        raw += checksum;

        return raw;
    }

    /**
     * @param wheelIndex
     *            1:左前, 2:右前, 3:後輪
     */
    public String getWarningVoice(Context context, int wheelIndex, GlobalParams.TireErrorType errorType) {
        // The label comes only from the three listed indexes. Any other index leaves the label
        // empty, and the sentence then starts with voice_pattern_wheel.
        String text = "";

        switch (wheelIndex) {
            case 1:
                text += context.getString(R.string.wheel_3_1_left_front_wheel);
                break;
            case 2:
                text += context.getString(R.string.wheel_3_1_right_front_wheel);
                break;
            case 3:
                text += context.getString(R.string.wheel_3_1_rear_wheel);
                break;
        }
        text += context.getString(R.string.voice_pattern_wheel);
        // A null errorType throws here. A value outside the four cases adds nothing between the
        // wheel phrase and the error phrase.
        switch (errorType) {
            case BATTERY_ERROR:
                text += context.getString(R.string.voice_pattern_battery);
                break;
            case TEMPERATURE_ERROR:
                text += context.getString(R.string.voice_pattern_temperature);
                break;
            case PRESSURE_ERROR:
                text += context.getString(R.string.voice_pattern_pressure);
                break;
            case DECOMPRESSION_ERROR:
                text += context.getString(R.string.voice_pattern_decompression);
                break;
        }
        text += context.getString(R.string.voice_pattern_error);

        return text;
    }
}
