/*
 * Turns a car's tire list into byte packets, one per tire, and builds a spoken alert text for a
 * wheel. buildPackets hands each tire to buildTirePacket. That method picks a wheel code and
 * limits from the tire's Location, joins the hex fields and appends a check value from
 * Crc8Checksum; the hex text is then decoded to bytes. Location 1 takes the front limits, and 2
 * and 3 take the rear ones. buildVoiceMessage uses only its arguments and string resources, never
 * carElement.
 */
package com.elsalia.tpms.utility;

import android.content.Context;

import com.saicmotor.tpms.app.R;
import com.elsalia.tpms.app.GlobalParams;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

public class TirePacketEncoder3 {
	public WebServiceDO.CarElementDO carElement;
	
	public TirePacketEncoder3(WebServiceDO.CarElementDO carElement) {
		this.carElement = carElement;
	}
	
	public List<byte[]> buildPackets() {
		// Packets follow TireList order; an empty list gives an empty result, and a null one makes
		// the for-each throw NullPointerException.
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
		// A Location other than 1, 2 or 3 matches no case, so wheelNo stays empty and all three
		// values stay 0; the packet then lacks the wheel code and carries temperature 28 (0 + 40).
		switch(tire.Location) {
			case 1:
				wheelNo = "10";
				maxPressureValue = (int) carElement.FrontTireMaxPressure;
				minPressureValue = (int) carElement.FrontTireMinPressure;
				temperatureValue = (int) carElement.FrontTemperature;
				break;
			case 2:
				wheelNo = "60";
				maxPressureValue = (int) carElement.RearTireMaxPressure;
				minPressureValue = (int) carElement.RearTireMinPressure;
				temperatureValue = (int) carElement.RearTemperature;
				break;
			case 3:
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
		// Both the cast of the limit and the division truncate: a limit of 301 gives 120.4, then
		// 120, hex 78, before padLeft with width 4.
		maxPressure = utility.padLeft(maxPressure, 4);
		minPressure = Integer.toHexString((int) (minPressureValue / 2.5F));
		minPressure = utility.padLeft(minPressure, 4);
		
		// temperature, offset by 40
		temperature = Integer.toHexString(temperatureValue + 40);
		// A reading of 25 becomes 65, hex 41; below -40 the sum is negative and its hex text has
		// eight digits.
		temperature = utility.padLeft(temperature, 2);
		
		// get pressure unit
		int pressureUnitValue = 1;
	    // Unit codes 1, 2, 3 and 4 become 2, 1, 4 and 8; any other code keeps 1.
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
		
		String checkSumString = MessageFormat.format("{0}{1}{2}{3}{4}{5}{6}", startCode, wheelNo, serial, maxPressure, minPressure, temperature, pressureUnit);
		Crc8Checksum checksum = new Crc8Checksum();
		// The check covers every byte before it, start code included, and is appended as two hex
		// digits.
		checksum.updateAll(utility.hexToBytes(checkSumString));
		checkCode = utility.toHexString(checksum.getValue());
		checkCode = utility.padLeft(checkCode, 2);

		return checkSumString + checkCode;
	}
	
	public String buildVoiceMessage(Context context, int location, GlobalParams.TireErrorType errorType) {
		// Built as wheel phrase, wheel pattern, error phrase, error pattern; an unmatched location
		// or error type drops only its phrase, and a null errorType makes the second switch throw
		// NullPointerException.
		String message = "";
		
		// convert wheel location to message
		switch(location) {
			case 1:
				message += context.getString(R.string.wheel_3_2_front_wheel);
				break;
			case 2:
				message += context.getString(R.string.wheel_3_2_left_rear_wheel);
				break;
			case 3:
				message += context.getString(R.string.wheel_3_2_right_rear_wheel);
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
