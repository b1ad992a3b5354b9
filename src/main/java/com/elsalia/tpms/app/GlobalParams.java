package com.elsalia.tpms.app;

/**
 * Values shared by the whole app.
 */
public class GlobalParams {

    // msg.what of a live sensor reading
    public static int sDefaultMode = 1;
    // set once "all tires correct" has been spoken, or a sensor went stale
    public static boolean sAllCorrectBlocked;
    // screen width and height
    public static int sScreenWidth;
    public static int sScreenHeight;

    public enum TireErrorType {
        BATTERY_ERROR, TEMPERATURE_ERROR, PRESSURE_ERROR, DECOMPRESSION_ERROR, ALL_TIRE_CORRECT
    }
}
