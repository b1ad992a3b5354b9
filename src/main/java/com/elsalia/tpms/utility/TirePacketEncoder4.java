/*
 * Encodes each tire of a four-wheel layout into a byte packet and builds a spoken alert text for a
 * wheel. buildPackets passes every tire to buildTirePacket. That method maps Location 1 to 4 onto
 * a wheel code and onto the front (1, 2) or rear (3, 4) limits. It then joins the hex fields in a
 * fixed order and appends a check value from Crc8Checksum, and the hex text is decoded to bytes.
 * buildVoiceMessage shares the 1-to-4 numbering but reads no car data.
 */
package com.elsalia.tpms.utility;

import android.content.Context;

import com.saicmotor.tpms.app.R;
import com.elsalia.tpms.app.GlobalParams;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

public class TirePacketEncoder4 {
	public WebServiceDO.CarElementDO carElement;
	
	public TirePacketEncoder4(WebServiceDO.CarElementDO carElement) {
		this.carElement = carElement;
	}
	
	public List<byte[]> buildPackets() {
		// Result order matches TireList order; an empty list gives an empty result and a null list
		// throws NullPointerException in the loop.
		List<byte[]> packets = new ArrayList<byte[]>();
		
    	// encode one packet per tire
    	for(WebServiceDO.TireElementDO tire : carElement.TireList) {
    		HexUtils utility = new HexUtils();
    		
    		packets.add(utility.hexToBytes(buildTirePacket(tire)));
    	}
		
		return packets;
	}
	
	private String buildTirePacket(WebServiceDO.TireElementDO tire) {
		String startCode = "55";
		String wheelNo = "";
		String serial;
		String maxPressure;
		String minPressure;
		String temperature;
		String pressureUnit;
		String checkCode;
		
		HexUtils utility = new HexUtils();
		
		// get wheel number, max./min. pressure & temperature
		int maxPressureValue = 0;
		int minPressureValue = 0;
		int temperatureValue = 0;
		// Location values outside 1 to 4 fall through every case, leaving wheelNo empty and the
		// limits and temperature at 0, which drops the wheel code from the packet.
		switch(tire.Location) {
			case 1:
				wheelNo = "00";
				// These casts drop any fraction of the car's limits before the later division.
				maxPressureValue = (int) carElement.FrontTireMaxPressure;
				minPressureValue = (int) carElement.FrontTireMinPressure;
				temperatureValue = (int) carElement.FrontTemperature;
				break;
			case 2:
				wheelNo = "20";
				maxPressureValue = (int) carElement.FrontTireMaxPressure;
				minPressureValue = (int) carElement.FrontTireMinPressure;
				temperatureValue = (int) carElement.FrontTemperature;
				break;
			case 3:
				wheelNo = "60";
				maxPressureValue = (int) carElement.RearTireMaxPressure;
				minPressureValue = (int) carElement.RearTireMinPressure;
				temperatureValue = (int) carElement.RearTemperature;
				break;
			case 4:
				wheelNo = "40";
				maxPressureValue = (int) carElement.RearTireMaxPressure;
				minPressureValue = (int) carElement.RearTireMinPressure;
				temperatureValue = (int) carElement.RearTemperature;
				break;
		}
		
		// serial
		serial = tire.SerialNumber;
		serial = utility.padLeft(serial, 8);
		
		// max. & min. pressure, in steps of 2.5
		maxPressure = Integer.toHexString((int) (maxPressureValue / 2.5F));
		// Division truncates toward zero: a limit of 250 gives exactly 100, hex 64; 252 gives
		// 100.8, still 64.
		maxPressure = utility.padLeft(maxPressure, 4);
		minPressure = Integer.toHexString((int) (minPressureValue / 2.5F));
		minPressure = utility.padLeft(minPressure, 4);
		
		// temperature, offset by 40
		temperature = Integer.toHexString(temperatureValue + 40);
		// The +40 offset maps -40 to 0 and 0 to 40 (hex 28); readings below -40 turn into an
		// eight-digit two's-complement string.
		temperature = utility.padLeft(temperature, 2);
		
		// get pressure unit
		int pressureUnitValue = 1;
	    // Codes 1, 2, 3 and 4 give unit values 2, 1, 4 and 8; unknown codes keep the default 1.
	    switch(carElement.TirePressureUnit) {
		    case 1:
		    	pressureUnitValue = 2;
		    	break;
		    case 2:
		    	pressureUnitValue = 1;
		    	break;
		    case 3:
		    	pressureUnitValue = 4;
		    	break;
		    case 4:
		    	pressureUnitValue = 8;
		    	break;
		}
		pressureUnit = Integer.toHexString(pressureUnitValue);
		pressureUnit = utility.padLeft(pressureUnit, 2);
		
		// The joined fields are both the checksum input and the packet body, so changing their
		// order also changes the check value.
		String checkSumString = MessageFormat.format("{0}{1}{2}{3}{4}{5}{6}", startCode, wheelNo, serial, maxPressure, minPressure, temperature, pressureUnit);
		Crc8Checksum checksum = new Crc8Checksum();
		checksum.updateAll(utility.hexToBytes(checkSumString));
		checkCode = utility.toHexString(checksum.getValue());
		// The check value is appended last, after padLeft with width 2.
		checkCode = utility.padLeft(checkCode, 2);

		return checkSumString + checkCode;
	}
	
	public String buildVoiceMessage(Context context, int location, GlobalParams.TireErrorType errorType) {
		// The four parts are appended in a fixed order; an unmatched location or error type adds
		// nothing of its own while both pattern strings are still added, and a null errorType
		// throws NullPointerException at the second switch.
		String message = "";
		
		// convert wheel location to message
		switch(location) {
			case 1:
				message += context.getString(R.string.wheel_4_left_front);
				break;
			case 2:
				message += context.getString(R.string.wheel_4_right_front);
				break;
			case 3:
				message += context.getString(R.string.wheel_4_left_rear);
				break;
			case 4:
				message += context.getString(R.string.wheel_4_right_rear);
				break;
		}
		message += context.getString(R.string.voice_pattern_wheel);
		
		// convert error type to message
		switch(errorType) {
			case BATTERY_ERROR:
				message += context.getString(R.string.voice_pattern_battery);
				break;
			case TEMPERATURE_ERROR:
				message += context.getString(R.string.voice_pattern_temperature);
				break;
			case PRESSURE_ERROR:
				message += context.getString(R.string.voice_pattern_pressure);
				break;
			case DECOMPRESSION_ERROR:
				message += context.getString(R.string.voice_pattern_decompression);
				break;
			default:
				break;
		}
		message += context.getString(R.string.voice_pattern_error);
		
		return message;
	}
}
