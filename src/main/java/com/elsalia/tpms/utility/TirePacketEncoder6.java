/*
 * Encodes each tire of a six-wheel layout into a byte packet and builds a spoken alert text for a
 * wheel. buildPackets feeds every tire to buildTirePacket. That method maps Location 1 to 6 onto a
 * wheel code, using the front limits for 1 and 2 and the rear limits for 3 to 6. It then joins the
 * hex fields and appends a check value from Crc8Checksum before the hex text is decoded to bytes.
 * buildVoiceMessage uses the same 1-to-6 numbering and adds a numbered suffix for the four rear
 * positions.
 */
package com.elsalia.tpms.utility;

import android.content.Context;

import com.saicmotor.tpms.app.R;
import com.elsalia.tpms.app.GlobalParams;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

public class TirePacketEncoder6 {
	public WebServiceDO.CarElementDO carElement;
	
	public TirePacketEncoder6(WebServiceDO.CarElementDO carElement) {
		this.carElement = carElement;
	}
	
	public List<byte[]> buildPackets() {
		// One packet per tire in list order; an empty TireList yields an empty list, and a null
		// one throws NullPointerException at the loop.
		List<byte[]> packets = new ArrayList<byte[]>();

    	for(WebServiceDO.TireElementDO tire : carElement.TireList) {
    		HexUtils utility = new HexUtils();
    		packets.add(utility.hexToBytes(buildTirePacket(tire)));
    	}
		
		return packets;
	}
	
	private String buildTirePacket(WebServiceDO.TireElementDO tire) {
		String startCode = "55";
		String wheelNo = "", serial;
		String maxPressure, minPressure;
		String temperature, pressureUnit;
		String checkCode;
		
		HexUtils utility = new HexUtils();
		
		// get wheel number, max./min. pressure & temperature
		int maxPressureValue = 0, minPressureValue = 0,
				temperatureValue = 0;
		// Any Location beyond 1 to 6 keeps wheelNo empty and all values at 0, so that packet lacks
		// the wheel code and its temperature field reads 28.
		switch(tire.Location) {
			case 1:
				wheelNo = "00";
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
				wheelNo = "61";
				// Locations 3 to 6 all share the rear limits and temperature; only wheelNo
				// differs.
				maxPressureValue = (int) carElement.RearTireMaxPressure;
				minPressureValue = (int) carElement.RearTireMinPressure;
				temperatureValue = (int) carElement.RearTemperature;
				break;
			case 4:
				wheelNo = "62";
				maxPressureValue = (int) carElement.RearTireMaxPressure;
				minPressureValue = (int) carElement.RearTireMinPressure;
				temperatureValue = (int) carElement.RearTemperature;
				break;
			case 5:
				wheelNo = "42";
				maxPressureValue = (int) carElement.RearTireMaxPressure;
				minPressureValue = (int) carElement.RearTireMinPressure;
				temperatureValue = (int) carElement.RearTemperature;
				break;
			case 6:
				wheelNo = "41";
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
		// The limit is truncated twice, by the cast and after dividing by 2.5: 280 gives 112, hex
		// 70; 281 gives 112.4, also 70.
		maxPressure = utility.padLeft(maxPressure, 4);
		minPressure = Integer.toHexString((int) (minPressureValue / 2.5F));
		minPressure = utility.padLeft(minPressure, 4);
		
		// temperature, offset by 40
		temperature = Integer.toHexString(temperatureValue + 40);
		// A reading of 90 becomes 130, hex 82; a reading under -40 gives a negative sum whose hex
		// text has eight digits.
		temperature = utility.padLeft(temperature, 2);
		
		// get pressure unit
		int pressureUnitValue = 1;
	    // Maps unit codes 1 to 4 onto 2, 1, 4 and 8; other codes leave 1.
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
		
		// This string is both the checksum input and the packet body, in the order start code,
		// wheel code, serial, max, min, temperature, unit.
		String checkSumString = MessageFormat.format("{0}{1}{2}{3}{4}{5}{6}", startCode, wheelNo, serial, maxPressure, minPressure, temperature, pressureUnit);
		Crc8Checksum checksum = new Crc8Checksum();
		checksum.updateAll(utility.hexToBytes(checkSumString));
		checkCode = utility.toHexString(checksum.getValue());
		// The check value goes last, as two hex digits.
		checkCode = utility.padLeft(checkCode, 2);

		return checkSumString + checkCode;
	}
	
	public String buildVoiceMessage(Context context, int location, GlobalParams.TireErrorType errorType) {
		// The message is wheel phrase, wheel pattern, error phrase, error pattern; an unmatched
		// location or error type contributes no phrase, and a null errorType makes the second
		// switch throw NullPointerException.
		String message = "";
		
		switch(location) {
			case 1:
				message += context.getString(R.string.wheel_6_left_front_wheel);
				break;
			case 2:
				message += context.getString(R.string.wheel_6_right_front_wheel);
				break;
			case 3:
				// Rear positions append the wheel_6_no text, a digit and the wheel_6_unit text.
				// Locations 3 and 6 say 1 and locations 4 and 5 say 2, so the right side counts in
				// the reverse of location order.
				message += context.getString(R.string.wheel_6_left_rear_wheel) + context.getString(R.string.wheel_6_no) + String.valueOf(1) + context.getString(R.string.wheel_6_unit);
				break;
			case 4:
				message += context.getString(R.string.wheel_6_left_rear_wheel) + context.getString(R.string.wheel_6_no) + String.valueOf(2) + context.getString(R.string.wheel_6_unit);
				break;
			case 5:
				message += context.getString(R.string.wheel_6_right_rear_wheel) + context.getString(R.string.wheel_6_no) + String.valueOf(2) + context.getString(R.string.wheel_6_unit);
				break;
			case 6:
				message += context.getString(R.string.wheel_6_right_rear_wheel) + context.getString(R.string.wheel_6_no) + String.valueOf(1) + context.getString(R.string.wheel_6_unit);
				break;
		}
		message += context.getString(R.string.voice_pattern_wheel);
		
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
