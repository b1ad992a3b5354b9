/*
 * Turns pressures in kPa and temperatures in °C into display text in the car's chosen units, and
 * gives the pressure unit label; an unknown unit code returns the raw number unconverted, or an
 * empty label.
 */
package com.elsalia.tpms.utility;

import java.math.BigDecimal;
import java.math.RoundingMode;

// Pressure units: 1 = kPa, 2 = psi, 3 = Bar, 4 = Kg/cm²; temperature units: 1 = °C, 2 = °F
public class UnitFormatter {

    public static String getPressureUnitLabel(WebServiceDO.CarElementDO selectedCar) {
        switch (selectedCar.TirePressureUnit) {
            case 1:
                return "kPa";
            case 2:
                return "psi";
            case 3:
                return "Bar";
            case 4:
                return "Kg/cm\u00B2";
            default:
                return "";
        }
    }

    /**
     * Rounds to one decimal: half up for kPa, Bar and Kg/cm², but truncated for psi. For 220 kPa
     * that gives 31.9 psi (from 31.908), 2.2 Bar and 2.2 Kg/cm² (from 2.243). The result goes back
     * through float before printing, so 230 kPa shows as 230.0.
     */
    public static String formatPressure(WebServiceDO.CarElementDO selectedCar, float pressureKpa) {
        switch (selectedCar.TirePressureUnit) {
            case 1:
                return String.valueOf(new BigDecimal(pressureKpa).setScale(1, RoundingMode.HALF_UP).floatValue());
            case 2:
                return String.valueOf(new BigDecimal(pressureKpa * 0.145038f).setScale(1, BigDecimal.ROUND_DOWN).floatValue());
            case 3:
                return String.valueOf(new BigDecimal(pressureKpa * 0.01f).setScale(1, RoundingMode.HALF_UP).floatValue());
            case 4:
                return String.valueOf(new BigDecimal(pressureKpa * 0.0101972f).setScale(1, RoundingMode.HALF_UP).floatValue());
            default:
                return String.valueOf(pressureKpa);
        }
    }

    /**
     * Rounds half up to whole degrees, and °F uses F = C × 9/5 + 32, so 25 °C gives 77 ˚F and 36.5
     * °C gives 98 ˚F (from 97.7).
     */
    public static String formatTemperature(WebServiceDO.CarElementDO selectedCar, float temperature) {
        switch (selectedCar.TemperatureUnit) {
            case 1:
                return String.valueOf(new BigDecimal(temperature).setScale(0, RoundingMode.HALF_UP).intValue()) + " ˚C";
            case 2:
                return String.valueOf(new BigDecimal(temperature * 9.0f / 5.0f + 32.0f).setScale(0, RoundingMode.HALF_UP).intValue()) + " ˚F";
            default:
                return String.valueOf(temperature);
        }
    }

    /**
     * Uses the same conversions with a caller-chosen scale and the unit appended. The value still
     * passes through float, so scale 2 on 220 kPa in Bar gives 2.2 Bar rather than 2.20, and
     * unknown units get no suffix.
     */
    public static String formatPressureWithUnit(int scale, WebServiceDO.CarElementDO selectedCar, float pressureKpa) {
        switch (selectedCar.TirePressureUnit) {
            case 1:
                return String.valueOf(new BigDecimal(pressureKpa).setScale(scale, RoundingMode.HALF_UP).floatValue()) + " kPa";
            case 2:
                return String.valueOf(new BigDecimal(pressureKpa * 0.145038f).setScale(scale, BigDecimal.ROUND_DOWN).floatValue()) + " psi";
            case 3:
                return String.valueOf(new BigDecimal(pressureKpa * 0.01f).setScale(scale, RoundingMode.HALF_UP).floatValue()) + " Bar";
            case 4:
                return String.valueOf(new BigDecimal(pressureKpa * 0.0101972f).setScale(scale, RoundingMode.HALF_UP).floatValue()) + " Kg/cm\u00B2";
            default:
                return String.valueOf(pressureKpa);
        }
    }
}
