/*
 * Turns a car record into the binary packets sent for its tires, and builds spoken alert text.
 * buildPackets walks carElement.TireList in order and, for each tire, has encodeTire compose a hex
 * string from the tire's location and serial number plus the car's front or rear pressure limits,
 * temperature and pressure unit, ending in a CRC-8 over the preceding bytes; that string is then
 * converted to bytes. buildVoiceMessage does not use the car record and joins localized strings
 * for a wheel position and an error type.
 */
package com.elsalia.tpms.utility;

import android.content.Context;

import com.saicmotor.tpms.app.R;
import com.elsalia.tpms.app.GlobalParams;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

public class TirePacketBuilder {

    /**
     * Public and read on each build, so a change to it affects later calls to buildPackets.
     */
    public WebServiceDO.CarElementDO carElement;

    public TirePacketBuilder(WebServiceDO.CarElementDO carElement) {
        this.carElement = carElement;
    }

    public List<byte[]> buildPackets() {

        List<byte[]> packets = new ArrayList<>();

        // One packet per tire, in list order; an empty TireList gives an empty list.
        for (WebServiceDO.TireElementDO tireElement : carElement.TireList) {
            String tirePacket = encodeTire(tireElement);
            byte[] bytes = new HexUtils().hexToBytes(tirePacket);
            packets.add(bytes);
        }

        return packets;
    }

    /**
     * Builds a tire packet as hex text:
     * "55", location code, serial number (8 digits), max and min pressure divided by 2.5
     * (4 digits each), temperature + 40 (2 digits), unit code (2 digits) and a CRC-8 checksum (2 digits).
     */
    private String encodeTire(WebServiceDO.TireElementDO tireElement) {

        String location = "";
        int highPressure = 0;
        int lowPressure = 0;
        int temperature = 0;

        // Locations 1 and 2 use the front limits, 3 to 6 the rear ones. Any other value leaves the
        // code empty and all three values at zero, so that packet is one byte shorter than the
        // others.
        switch (tireElement.Location) {
            case 1:
                location = "00";
                highPressure = (int) carElement.FrontTireMaxPressure;
                lowPressure = (int) carElement.FrontTireMinPressure;
                temperature = (int) carElement.FrontTemperature;
                break;
            case 2:
                location = "20";
                highPressure = (int) carElement.FrontTireMaxPressure;
                lowPressure = (int) carElement.FrontTireMinPressure;
                temperature = (int) carElement.FrontTemperature;
                break;
            case 3:
                location = "61";
                highPressure = (int) carElement.RearTireMaxPressure;
                lowPressure = (int) carElement.RearTireMinPressure;
                temperature = (int) carElement.RearTemperature;
                break;
            case 4:
                location = "41";
                highPressure = (int) carElement.RearTireMaxPressure;
                lowPressure = (int) carElement.RearTireMinPressure;
                temperature = (int) carElement.RearTemperature;
                break;
            case 5:
                location = "62";
                highPressure = (int) carElement.RearTireMaxPressure;
                lowPressure = (int) carElement.RearTireMinPressure;
                temperature = (int) carElement.RearTemperature;
                break;
            case 6:
                location = "42";
                highPressure = (int) carElement.RearTireMaxPressure;
                lowPressure = (int) carElement.RearTireMinPressure;
                temperature = (int) carElement.RearTemperature;
                break;
            default:
                break;
        }

        HexUtils hexUtils = new HexUtils();
        String serialNumber = hexUtils.padLeft(tireElement.SerialNumber, 8);
        // Pressures are cut to int before and after dividing by 2.5: a maximum of 251.0 becomes
        // 251, then 100.4, then 100, written as hex 64 and padded to four characters.
        String highPressureString = hexUtils.padLeft(Integer.toHexString((int) (highPressure / 2.5f)), 4);
        String lowPressureString = hexUtils.padLeft(Integer.toHexString((int) (lowPressure / 2.5f)), 4);
        // The temperature is offset by 40, so 25 becomes 65, hex 41, and -40 maps to 0.
        String temperatureString = hexUtils.padLeft(Integer.toHexString(40 + (temperature)), 2);

        int unit;
        // Maps the car's unit setting to the code sent in the packet: 1 to 2, 2 to 1, 3 to 4 and 4
        // to 8; any other setting falls back to 1.
        switch (carElement.TirePressureUnit) {
            case 1:
                unit = 2;
                break;
            case 2:
                unit = 1;
                break;
            case 3:
                unit = 4;
                break;
            case 4:
                unit = 8;
                break;
            default:
                unit = 1;
                break;
        }
        String unitString = hexUtils.padLeft(Integer.toHexString(unit), 2);

        // MessageFormat only joins the strings here; every argument is already a String, so no
        // number formatting is applied.
        String data = MessageFormat.format("55{0}{1}{2}{3}{4}{5}",
                location,
                serialNumber,
                highPressureString,
                lowPressureString,
                temperatureString,
                unitString
        );

        // The checksum covers every byte of data, including the leading 0x55, and is appended as
        // two more hex characters.
        Crc8Checksum crc8Checksum = new Crc8Checksum();
        crc8Checksum.updateAll(hexUtils.hexToBytes(data));

        String hexChecksum = hexUtils.padLeft(hexUtils.toHexString(crc8Checksum.getValue()), 2);

        return data + hexChecksum;
    }

    /**
     * Locations 1 and 2 name the left and right front wheels; 3 and 4 the left and right rear
     * wheel number 1, and 5 and 6 number 2. Any other location adds no wheel text, and an error
     * type outside the four listed adds no error text, leaving only the shared wheel and error
     * phrases.
     */
    public String buildVoiceMessage(Context context, int location, GlobalParams.TireErrorType tireErrorType) {

        String tireLocationText = "";

        switch (location) {
            case 6:
                tireLocationText += (context.getString(R.string.wheel_6_right_rear_wheel) + context.getString(R.string.wheel_6_no) + 2 + context.getString(R.string.wheel_6_unit));
                break;
            case 5:
                tireLocationText += (context.getString(R.string.wheel_6_left_rear_wheel) + context.getString(R.string.wheel_6_no) + 2 + context.getString(R.string.wheel_6_unit));
                break;
            case 4:
                tireLocationText += (context.getString(R.string.wheel_6_right_rear_wheel) + context.getString(R.string.wheel_6_no) + 1 + context.getString(R.string.wheel_6_unit));
                break;
            case 3:
                tireLocationText += (context.getString(R.string.wheel_6_left_rear_wheel) + context.getString(R.string.wheel_6_no) + 1 + context.getString(R.string.wheel_6_unit));
                break;
            case 2:
                tireLocationText += context.getString(R.string.wheel_6_right_front_wheel);
                break;
            case 1:
                tireLocationText += context.getString(R.string.wheel_6_left_front_wheel);
                break;
        }

        String text = tireLocationText + context.getString(R.string.voice_pattern_wheel);

        switch (tireErrorType) {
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
