package com.elsalia.tpms.utility;

import android.content.Context;

import com.saicmotor.tpms.app.R;
import com.elsalia.tpms.app.GlobalParams;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

public class TwoWheelFrameEncoder {

    public WebServiceDO.CarElementDO carElement;

    public TwoWheelFrameEncoder(WebServiceDO.CarElementDO carElement) {
        this.carElement = carElement;
    }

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
        int maxBar = 0;
        int minBar = 0;
        int temperature = 0;

        switch (tire.Location) {
            case 1:
                head = "10";
                maxBar = (int) (carElement.FrontTireMaxPressure);
                minBar = (int) (carElement.FrontTireMinPressure);
                temperature = (int) (carElement.FrontTemperature);
                break;
            case 2:
                head = "50";
                maxBar = (int) (carElement.RearTireMaxPressure);
                minBar = (int) (carElement.RearTireMinPressure);
                temperature = (int) (carElement.RearTemperature);
                break;
            default:
                break;
        }

        String serial = util.padLeft(tire.SerialNumber, 8);
        String maxPressure = util.padLeft(Integer.toHexString((int) (maxBar / 2.5f)), 4);
        String minPressure = util.padLeft(Integer.toHexString((int) (minBar / 2.5f)), 4);
        String temp = util.padLeft(Integer.toHexString(temperature + 40), 2);
        int c = 0;
        switch (carElement.TirePressureUnit) {
            case 1:
                c = 2;
                break;
            case 2:
                c = 1;
                break;
            case 3:
                c = 4;
                break;
            case 4:
                c = 8;
                break;
            default:
                c = 1;
                break;
        }
        String unit = util.padLeft(Integer.toHexString(c), 2);
        String raw = MessageFormat.format("55{0}{1}{2}{3}{4}{5}", head, serial, maxPressure, minPressure, temp, unit);

        Crc8Checksum crc = new Crc8Checksum();
        crc.updateAll(util.hexToBytes(raw));
        String checksum = util.padLeft(util.toHexString(crc.getValue()), 2);
        raw += checksum;

        return raw;
    }

    /**
     * @param wheelIndex
     *            1:前輪, 2:後輪
     */
    public String getWarningVoice(Context context, int wheelIndex, GlobalParams.TireErrorType errorType) {
        String text = "";

        switch (wheelIndex) {
            case 1:
                text += context.getString(R.string.wheel_2_front_wheel);
                break;
            case 2:
                text += context.getString(R.string.wheel_2_rear_wheel);
                break;
        }
        text += context.getString(R.string.voice_pattern_wheel);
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
