/*
 * Turns a list of raw tire-sensor packets into one CarElementDO that describes a vehicle layout
 * and its tires. parseRecords cuts the hex text of each packet into fixed fields, and
 * buildCarElement sorts the position codes into a layout number (2.0, 3.1, 3.2, 4.0, 6.1, 6.2 or
 * 38.0). buildCarInfo then fills in the limits and units, and buildTireElements maps each code to
 * a tire location for that layout. The pressure and temperature limits and both unit values live
 * in instance fields: parseRecords and buildCarElement overwrite them and buildCarInfo reads them,
 * so one instance carries state from call to call. createInitPackets stands apart and supplies the
 * request sent to the device.
 */
package com.elsalia.tpms.utility;

import android.content.Context;

import com.saicmotor.tpms.app.R;
import com.elsalia.tpms.utility.WebServiceDO.CarElementDO;
import com.elsalia.tpms.utility.WebServiceDO.TireElementDO;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class CarDataParser {
    private final Context context;
    /**
     * These hold the unit codes from the last parsed packet. The starting values 2 and 1 remain
     * when an empty list is parsed.
     */
    private int pressureUnit, temperatureUnit;
    /**
     * A value of -1 means no record has set that side yet, and buildCarInfo skips such fields.
     * They are set to -1 only in the constructor, so a later buildCarElement call on the same
     * instance keeps an earlier call's limits for any side it does not report.
     */
    private float frontMaxPressure, frontMinPressure, rearMaxPressure, rearMinPressure;
    private float frontTemperature, rearTemperature;
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

    public CarDataParser(Context context) {
        frontMaxPressure = -1;
        frontMinPressure = -1;
        rearMaxPressure = -1;
        rearMinPressure = -1;
        frontTemperature = -1;
        rearTemperature = -1;
        pressureUnit = 2;
        temperatureUnit = 1;
        this.context = context;
    }

    /**
     * One parsed packet: its position code, the five-character sensor id text, the pressure limits
     * already multiplied by 2.5 and the temperature already offset by -40.
     */
    private class TireRecord {
        int code;
        String serialNumber;
        float maxPressure, minPressure, temperature;

        TireRecord(int code, String serialNumber, float maxPressure, float minPressure, float temperature) {
            this.code = code;
            this.serialNumber = serialNumber;
            this.maxPressure = maxPressure;
            this.minPressure = minPressure;
            this.temperature = temperature;
        }
    }

    /**
     * Each packet must yield at least 24 hex characters, or substring throws
     * StringIndexOutOfBoundsException. A non-hex digit in a parsed field throws
     * NumberFormatException. The list keeps input order, which matters to buildCarElement, where
     * the last record for a side wins and the first six-wheel code fixes the count.
     */
    private List<TireRecord> parseRecords(List<byte[]> dataList) {
        List<TireRecord> recordList = new ArrayList<>();

        int code;
        String sensorId;
        float maxPressure, minPressure, temperature;
        for (byte[] packet : dataList) {
            // fixed hex layout: position code, sensor id, pressure limits, temperature, unit nibbles
            String hexString = HexUtils.bytesToHex(packet, false);
            // Example: characters 12-15 "0190" give 400 * 2.5 = 1000.0, characters 16-19 "0114"
            // give 276 * 2.5 = 690.0, and characters 20-21 "3C" give 60 - 40 = 20.
            code = Integer.parseInt(hexString.substring(2, 4), 16);
            sensorId = hexString.substring(7, 12);
            maxPressure = Integer.parseInt(hexString.substring(12, 16), 16) * 2.5f;
            minPressure = Integer.parseInt(hexString.substring(16, 20), 16) * 2.5f;
            temperature = Integer.parseInt(hexString.substring(20, 22), 16) - 40;
            // Both units are written to the shared fields for every packet, so the last packet in
            // the list decides the units for the whole car. Character 23 is the pressure nibble
            // and character 22 is the temperature nibble.
            pressureUnit = toPressureUnit(Integer.parseInt(hexString.substring(23, 24), 16));
            temperatureUnit = Integer.parseInt(hexString.substring(22, 23), 16);
            recordList.add(new TireRecord(code, sensorId, maxPressure, minPressure, temperature));
        }

        return recordList;
    }

    /**
     * @return the request packets sent to the device
     */
    public List<byte[]> createInitPackets() {
        // The request is a single packet built from a fixed hex string, and each call returns a
        // fresh list.
        List<byte[]> initPackets = new ArrayList<>();
        initPackets.add(new HexUtils().hexToBytes("FF537973"));
        return initPackets;
    }

    /**
     * Each matching record overwrites the front or rear limits, so when several records cover one
     * side, the last one wins. Codes that are neither in the switch nor above 128 set no flag but
     * still reach buildTireElements. An empty list, or one holding only such codes, returns null.
     */
    public CarElementDO buildCarElement(List<byte[]> dataList) {
        List<TireRecord> records = parseRecords(dataList);

        boolean isThirtyEightWheel = false;
        boolean isSixWheel = false;
        boolean hasFrontPair = false;
        boolean hasFrontSingle = false;
        boolean hasRearPair = false;
        boolean hasRearSingle = false;
        int sixWheelCount = 0;

        for (TireRecord record : records) {
            switch (record.code) {
                case 0:
                case 32:
                    frontMaxPressure = record.maxPressure;
                    frontMinPressure = record.minPressure;
                    frontTemperature = record.temperature;
                    hasFrontPair = true;
                    break;
                case 16:
                    frontMaxPressure = record.maxPressure;
                    frontMinPressure = record.minPressure;
                    frontTemperature = record.temperature;
                    hasFrontSingle = true;
                    break;
                case 64:
                case 96:
                    rearMaxPressure = record.maxPressure;
                    rearMinPressure = record.minPressure;
                    rearTemperature = record.temperature;
                    hasRearPair = true;
                    break;
                case 80:
                    rearMaxPressure = record.maxPressure;
                    rearMinPressure = record.minPressure;
                    rearTemperature = record.temperature;
                    hasRearSingle = true;
                    break;
                // Codes 65 and 98 add to the count only while it is still 0, so whichever comes
                // first fixes it. 65 first gives 2 and layout 6.2, while 98 first gives 1 and
                // layout 6.1, even if 65 follows. Codes 66 and 97 alone leave the count at 0,
                // which also gives 6.1.
                case 65:
                    if (sixWheelCount < 1) {
                        sixWheelCount += 2;
                    }
                    rearMaxPressure = record.maxPressure;
                    rearMinPressure = record.minPressure;
                    rearTemperature = record.temperature;
                    isSixWheel = true;
                    break;
                case 98:
                    if (sixWheelCount < 1) {
                        sixWheelCount++;
                    }
                    rearMaxPressure = record.maxPressure;
                    rearMinPressure = record.minPressure;
                    rearTemperature = record.temperature;
                    isSixWheel = true;
                    break;
                case 66:
                case 97:
                    rearMaxPressure = record.maxPressure;
                    rearMinPressure = record.minPressure;
                    rearTemperature = record.temperature;
                    isSixWheel = true;
                    break;
                default:
                    // Every code above 128 marks the 38 layout. Codes 129 and 130 set the front
                    // limits and all higher codes set the rear ones; code 128 itself and other
                    // unlisted codes change nothing.
                    if (record.code > 128) {
                        if (record.code == 129 || record.code == 130) {
                            frontMaxPressure = record.maxPressure;
                            frontMinPressure = record.minPressure;
                            frontTemperature = record.temperature;
                        } else {
                            rearMaxPressure = record.maxPressure;
                            rearMinPressure = record.minPressure;
                            rearTemperature = record.temperature;
                        }
                        isThirtyEightWheel = true;
                    }
                    break;
            }
        }

        // Layouts are tested in a fixed priority: 38, then 6.x, then the two mixed three-wheel
        // cases, then 4, then 2. Example: codes 0 and 80 set hasFrontPair and hasRearSingle,
        // giving 3.1; codes 0 and 64 give 4.0; codes 16 and 80 alone give 2.0.
        if (isThirtyEightWheel) {
            return buildCarInfo(38.0, records);
        }

        if (isSixWheel) {
            if (sixWheelCount < 2) {
                return buildCarInfo(6.1, records);
            } else {
                return buildCarInfo(6.2, records);
            }
        }

        if (hasFrontPair && hasRearSingle) {
            return buildCarInfo(3.1, records);
        }

        if (hasRearPair && hasFrontSingle) {
            return buildCarInfo(3.2, records);
        }

        if (hasFrontPair || hasRearPair) {
            return buildCarInfo(4.0, records);
        }

        if (hasFrontSingle || hasRearSingle) {
            return buildCarInfo(2.0, records);
        }

        return null;
    }

    /**
     * DeviceId is a localized label followed by today's date as yyyy-MM-dd, and CarId is a new
     * random UUID on each call.
     */
    private CarElementDO buildCarInfo(double carType, List<TireRecord> records) {
        CarElementDO carElement = new WebServiceDO().new CarElementDO();
        UUID id = UUID.randomUUID();
        carElement.DeviceId = context.getString(R.string.setting_ill_voice_dongle_learning) + " " + dateFormat.format(Calendar.getInstance().getTime());
        carElement.CarId = id.toString();
        carElement.CarType = carType;
        carElement.TirePressureUnit = pressureUnit;
        carElement.TemperatureUnit = temperatureUnit == 0 ? 1 : temperatureUnit;

        // Layouts above 4 (6.1, 6.2 and 38.0) start from fixed limits of 1034.0 and 690.0 with a
        // temperature of 100 for both sides. Smaller layouts keep whatever CarElementDO held when
        // constructed until parsed values replace it.
        if (carType > 4) {
            carElement.FrontTireMaxPressure = 1034.0f;
            carElement.FrontTireMinPressure = 690.0f;
            carElement.FrontTemperature = 100;

            carElement.RearTireMaxPressure = 1034.0f;
            carElement.RearTireMinPressure = 690.0f;
            carElement.RearTemperature = 100;
        }

        // -1 marks an unset limit, so a parsed value equal to -1 is skipped as well. This happens
        // for temperature when the raw byte is 39, since 39 - 40 = -1.
        if (frontMaxPressure != -1) {
            carElement.FrontTireMaxPressure = frontMaxPressure;
        }
        if (frontMinPressure != -1) {
            carElement.FrontTireMinPressure = frontMinPressure;
        }
        if (frontTemperature != -1) {
            carElement.FrontTemperature = frontTemperature;
        }
        if (rearMaxPressure != -1) {
            carElement.RearTireMaxPressure = rearMaxPressure;
        }
        if (rearMinPressure != -1) {
            carElement.RearTireMinPressure = rearMinPressure;
        }
        if (rearTemperature != -1) {
            carElement.RearTemperature = rearTemperature;
        }

        carElement.TireList = buildTireElements(carType, records);
        return carElement;
    }

    /**
     * Every record yields one TireElementDO in input order, including records whose code the
     * chosen layout does not list; those keep Location as constructed. The double comparisons hold
     * because buildCarElement passes these same literal values.
     */
    private List<TireElementDO> buildTireElements(double carType, List<TireRecord> records) {
        List<TireElementDO> tireElements = new ArrayList<>();

        if (carType == 2.0) {
            for (TireRecord record : records) {
                TireElementDO tireElement = new WebServiceDO().new TireElementDO();
                switch (record.code) {
                    case 16:
                        tireElement.Location = 1;
                        break;
                    case 80:
                        tireElement.Location = 2;
                        break;
                }
                tireElement.SerialNumber = record.serialNumber;
                tireElements.add(tireElement);
            }
        } else if (carType == 3.1) {
            for (TireRecord record : records) {
                TireElementDO tireElement = new WebServiceDO().new TireElementDO();
                switch (record.code) {
                    case 0:
                        tireElement.Location = 1;
                        break;
                    case 32:
                        tireElement.Location = 2;
                        break;
                    case 80:
                        tireElement.Location = 3;
                        break;
                }
                tireElement.SerialNumber = record.serialNumber;
                tireElements.add(tireElement);
            }
        } else if (carType == 3.2) {
            for (TireRecord record : records) {
                TireElementDO tireElement = new WebServiceDO().new TireElementDO();
                switch (record.code) {
                    case 16:
                        tireElement.Location = 1;
                        break;
                    case 64:
                        tireElement.Location = 3;
                        break;
                    case 96:
                        tireElement.Location = 2;
                        break;
                }
                tireElement.SerialNumber = record.serialNumber;
                tireElements.add(tireElement);
            }
        } else if (carType == 4.0) {
            for (TireRecord record : records) {
                TireElementDO tireElement = new WebServiceDO().new TireElementDO();
                switch (record.code) {
                    case 0:
                        tireElement.Location = 1;
                        break;
                    case 32:
                        tireElement.Location = 2;
                        break;
                    case 64:
                        tireElement.Location = 4;
                        break;
                    case 96:
                        tireElement.Location = 3;
                        break;
                }
                tireElement.SerialNumber = record.serialNumber;
                tireElements.add(tireElement);
            }
        } else if (carType == 6.1) {
            for (TireRecord record : records) {
                TireElementDO tireElement = new WebServiceDO().new TireElementDO();
                switch (record.code) {
                    case 0:
                        tireElement.Location = 1;
                        break;
                    case 32:
                        tireElement.Location = 2;
                        break;
                    case 97:
                        tireElement.Location = 3;
                        break;
                    case 98:
                        tireElement.Location = 4;
                        break;
                    case 66:
                        tireElement.Location = 5;
                        break;
                    case 65:
                        tireElement.Location = 6;
                        break;
                }
                tireElement.SerialNumber = record.serialNumber;
                tireElements.add(tireElement);
            }
        } else if (carType == 6.2) {
            for (TireRecord record : records) {
                TireElementDO tireElement = new WebServiceDO().new TireElementDO();
                switch (record.code) {
                    case 0:
                        tireElement.Location = 1;
                        break;
                    case 32:
                        tireElement.Location = 2;
                        break;
                    case 97:
                        tireElement.Location = 3;
                        break;
                    case 98:
                        tireElement.Location = 5;
                        break;
                    case 66:
                        tireElement.Location = 6;
                        break;
                    case 65:
                        tireElement.Location = 4;
                        break;
                }
                tireElement.SerialNumber = record.serialNumber;
                tireElements.add(tireElement);
            }
        } else {
            for (TireRecord record : records) {
                TireElementDO tireElement = new WebServiceDO().new TireElementDO();
                switch (record.code) {
                    case 129:
                        tireElement.Location = 1;
                        break;
                    case 130:
                        tireElement.Location = 2;
                        break;
                    default:
                        tireElement.Location = record.code - 128;
                }
                tireElement.SerialNumber = record.serialNumber;
                tireElements.add(tireElement);
            }
        }
        return tireElements;
    }

    /**
     * Maps the raw pressure nibble: 2 to 1, 4 to 3, 8 to 4, and any other value, 0 included, to 2,
     * which is the same as the constructor's starting unit.
     */
    private int toPressureUnit(int value) {
        switch (value) {
            case 2:
                return 1;
            case 4:
                return 3;
            case 8:
                return 4;
            default:
                return 2;
        }
    }

}
