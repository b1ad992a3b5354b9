/*
 * Checks the frame encoders for each car type against fixed hex output, and checks that
 * CarDataParser rebuilds the car from those frames: its limits, units, serials and type. The car
 * helper fixes the limits, so frames differ only by type and tire. The hex helper turns frames
 * into upper-case strings for comparison. The readBack helper trims each frame to 12 bytes before
 * handing the list to the parser.
 */
package com.elsalia.tpms.utility;

import static org.junit.Assert.assertEquals;

import com.elsalia.tpms.utility.WebServiceDO.CarElementDO;
import com.elsalia.tpms.utility.WebServiceDO.TireElementDO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VoiceDongleFrameTest {

    // front 300/200 kPa 80 C, rear 350/250 kPa 75 C, in kPa; serial "A1B2" + Location
    public static CarElementDO car(double carType, int... locations) {
        CarElementDO car = new WebServiceDO().new CarElementDO();
        car.CarType = carType;
        car.TirePressureUnit = 1;
        car.FrontTireMaxPressure = 300;
        car.FrontTireMinPressure = 200;
        car.FrontTemperature = 80;
        car.RearTireMaxPressure = 350;
        car.RearTireMinPressure = 250;
        car.RearTemperature = 75;
        for (int location : locations) {
            TireElementDO tire = new WebServiceDO().new TireElementDO();
            tire.Location = location;
            tire.SerialNumber = "A1B2" + location;
            car.TireList.add(tire);
        }
        return car;
    }

    static List<String> hex(List<byte[]> frames) {
        List<String> list = new ArrayList<>();
        for (byte[] frame : frames) {
            // bytesToHex is called with false and its result is upper-cased, so the expected
            // strings do not depend on the case that helper produces.
            list.add(HexUtils.bytesToHex(frame, false).toUpperCase());
        }
        return list;
    }

    @Test
    public void eachCarTypeEncodesItsTiresIntoCheckedFrames() {
        // Each encoder gives one 13-byte frame per tire, in list order, so the count follows the
        // locations passed rather than the layout. For example, the 3.2 car with tires 2 and 3
        // gives two frames, and the 38 car with one tire gives one.
        assertEquals(Arrays.asList("5500000A1B21007800507802B0", "5520000A1B220078005078023F",
                "5560000A1B23008C006473026E", "5540000A1B24008C0064730294"),
                hex(new TirePacketEncoder4(car(4, 1, 2, 3, 4)).buildPackets()));
        assertEquals(Arrays.asList("5510000A1B2100780050780247", "55339FD1B7405567D64167C6E2"),
                hex(new TwoWheelFrameEncoder(car(2, 1, 2)).buildTireFrames()));
        assertEquals(Arrays.asList("5500000A1B21007800507802B0", "5520000A1B220078005078023F",
                "5550000A1B23008C0064730270"),
                hex(new ThreeWheelFrameEncoder(car(3.1, 1, 2, 3)).buildTireFrames()));
        assertEquals(Arrays.asList("5560000A1B22008C00647302B1", "55EC532C0A67FA75BF1A7D1142"),
                hex(new TirePacketEncoder3(car(3.2, 2, 3)).buildPackets()));
        assertEquals(Arrays.asList("5561000A1B23008C0064730271", "5562000A1B24008C0064730243",
                "5542000A1B25008C0064730275", "5541000A1B26008C0064730232"),
                hex(new TirePacketEncoder6(car(6.1, 3, 4, 5, 6)).buildPackets()));
        assertEquals(Arrays.asList("5541000A1B24008C006473028B", "5562000A1B25008C006473029C",
                "5542000A1B26008C0064730213"),
                hex(new TirePacketBuilder(car(6.2, 4, 5, 6)).buildPackets()));
        assertEquals(Arrays.asList("5581000A1B2100780050780202"),
                hex(new MultiWheelFrameEncoder(car(38, 1)).buildTireFrames()));
    }

    static CarElementDO readBack(List<byte[]> frames) {
        List<byte[]> received = new ArrayList<>();
        for (byte[] frame : frames) {
            // Every frame here is 13 bytes, so copying 12 drops the last byte, and the parser sees
            // only the first 12.
            received.add(Arrays.copyOf(frame, 12));
        }
        return new CarDataParser(RuntimeEnvironment.getApplication()).buildCarElement(received);
    }

    @Test
    public void framesReadFromTheDongleGiveBackTheCar() {
        CarElementDO car = readBack(new TirePacketEncoder4(car(4, 1, 2, 3, 4)).buildPackets());
        // The round trip returns the values the car helper set, and it reports TemperatureUnit 1
        // even though that helper leaves the field unset.
        assertEquals(4.0, car.CarType, 0);
        assertEquals(1, car.TirePressureUnit);
        assertEquals(1, car.TemperatureUnit);
        assertEquals(300f, car.FrontTireMaxPressure, 0);
        assertEquals(200f, car.FrontTireMinPressure, 0);
        assertEquals(80f, car.FrontTemperature, 0);
        assertEquals(350f, car.RearTireMaxPressure, 0);
        assertEquals(250f, car.RearTireMinPressure, 0);
        assertEquals(75f, car.RearTemperature, 0);
        for (TireElementDO tire : car.TireList) {
            // Each serial has to come back paired with its own location, and the size check after
            // the loop makes sure no tire was lost or added.
            assertEquals("A1B2" + tire.Location, tire.SerialNumber);
        }
        assertEquals(4, car.TireList.size());

        // Only the type is checked for the other layouts; 3.1 and 3.2 carry the same three tires
        // but must still come back as different types.
        assertEquals(3.1, readBack(new ThreeWheelFrameEncoder(car(3.1, 1, 2, 3)).buildTireFrames()).CarType, 0);
        assertEquals(3.2, readBack(new TirePacketEncoder3(car(3.2, 1, 2, 3)).buildPackets()).CarType, 0);
        assertEquals(2.0, readBack(new TwoWheelFrameEncoder(car(2, 1, 2)).buildTireFrames()).CarType, 0);
        assertEquals(38.0, readBack(new MultiWheelFrameEncoder(car(38, 1, 2, 3)).buildTireFrames()).CarType, 0);
    }

    @Test
    public void sixWheelLayoutIsToldByWhichInnerRearCodeComesFirst() {
        // Both six-wheel cars have the same six tires and limits; only the encoder differs, so the
        // parser has to tell 6.1 from 6.2 by the frames alone.
        CarElementDO first = readBack(new TirePacketEncoder6(car(6.1, 1, 2, 3, 4, 5, 6)).buildPackets());
        assertEquals(6.1, first.CarType, 0);
        CarElementDO second = readBack(new TirePacketBuilder(car(6.2, 1, 2, 3, 4, 5, 6)).buildPackets());
        assertEquals(6.2, second.CarType, 0);
        // Serials are checked for the 6.2 car too, so each one has to come back paired with its
        // own location.
        for (TireElementDO tire : second.TireList) {
            assertEquals("A1B2" + tire.Location, tire.SerialNumber);
        }
    }
}
