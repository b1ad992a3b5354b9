/*
 * Checks the text that UnitFormatter gives for pressure and temperature for each unit code stored
 * on a car.
 */
package com.elsalia.tpms.utility;

import static org.junit.Assert.assertEquals;

import com.elsalia.tpms.utility.WebServiceDO.CarElementDO;

import org.junit.Test;

public class UnitFormatterTest {

    /**
     * Builds a car with only its two unit codes set.
     */
    static CarElementDO car(int pressureUnit, int temperatureUnit) {
        CarElementDO car = new WebServiceDO().new CarElementDO();
        car.TirePressureUnit = pressureUnit;
        car.TemperatureUnit = temperatureUnit;
        return car;
    }

    @Test
    public void pressureIsShownInTheCarsUnit() {
        assertEquals("250.0", UnitFormatter.formatPressure(car(1, 1), 250f));
        assertEquals("36.2", UnitFormatter.formatPressure(car(2, 1), 250f));
        // Codes 3 and 4 both show 250 kPa as 2.5, and code 4's label is Kg/cm².
        assertEquals("2.5", UnitFormatter.formatPressure(car(3, 1), 250f));
        assertEquals("2.5", UnitFormatter.formatPressure(car(4, 1), 250f));
        assertEquals("36.0 psi", UnitFormatter.formatPressureWithUnit(0, car(2, 1), 250f));
        assertEquals("Kg/cm\u00B2", UnitFormatter.getPressureUnitLabel(car(4, 1)));
    }

    @Test
    public void temperatureIsRoundedInTheCarsUnit() {
        // 25.5 rounds up to 26 in Celsius, and 25 °C under code 2 gives 25 × 9 / 5 + 32 = 77.
        assertEquals("26 ˚C", UnitFormatter.formatTemperature(car(1, 1), 25.5f));
        assertEquals("77 ˚F", UnitFormatter.formatTemperature(car(1, 2), 25f));
    }
}
