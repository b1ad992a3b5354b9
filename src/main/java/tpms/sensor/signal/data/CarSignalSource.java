package tpms.sensor.signal.data;

/**
 * One reading of a tire sensor.
 */
public class CarSignalSource {

    public class CarSignalData {
        public String serialNumber;
        public long receivedTime;
        public boolean lowBattery;
        public boolean decompressing;
        public long decompressionStartTime;
        public boolean alert;
        // kPa
        public float pressure;
        // Celsius
        public float temperature;
        public int rssi;
    }
}
