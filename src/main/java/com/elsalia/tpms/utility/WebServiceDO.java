package com.elsalia.tpms.utility;

import org.apache.http.NameValuePair;

import java.util.ArrayList;
import java.util.List;

/**
 * Data objects of the web service and of the stored car settings. Gson fills and writes them.
 */
public class WebServiceDO {

    public enum PARSER_TYPE {
        parser_Member_Login, parser_Member_Register, parser_Member_Reset_Password, parser_Car_List,
        parser_Car_Setting, parser_Upload_Image, parser_All_Car_Setting, parser_None
    }

    public class WebServiceFuncDO {
        public String FuncName;
        // 1 POST, 0 POST then GET
        public int WebServiceMethod;
        public PARSER_TYPE ParserType;
        public String WebServiceUrl;
        public List<NameValuePair> lstParams = new ArrayList<NameValuePair>();
    }

    public class BaseDO {
        public int ResponseCode;
        public String Message;
    }

    public class SubmitDO {
        public int ResponseCode;
        public String Message;
    }

    public class LoginDO {
        public int ResponseCode;
        public String Message;
        public ResponseData ResponseData;

        public class ResponseData {
            public String MemberId;
            public String Token;
        }
    }

    public class CarDO {
        public int ResponseCode;
        public String Message;
        public ResponseData ResponseData;

        public class ResponseData {
            public List<CarElementDO> CarList;
            public long DataVersion;
        }
    }

    public class CarElementDO {
        public String CarId;
        public String DeviceId;
        // a URL or Base64 bytes
        public String Picture;
        public String Ring;
        // 2, 3.1, 3.2, 4, 6.1, 6.2 or 38
        public double CarType;
        // 1 Celsius, 2 Fahrenheit
        public int TemperatureUnit = 1;
        // 1 kPa, 2 psi, 3 Bar, 4 kg/cm2
        public int TirePressureUnit = 2;
        public float FrontTemperature = 80;
        public float RearTemperature = 80;
        public float FrontTireMinPressure = 180;
        public float RearTireMinPressure = 180;
        public float FrontTireMaxPressure = 300;
        public float RearTireMaxPressure = 300;
        public List<TireElementDO> TireList = new ArrayList<TireElementDO>();
        public boolean AlertStatus;
    }

    public class TireElementDO {
        // 1-based wheel position
        public int Location;
        // the sensor id, five hex digits
        public String SerialNumber;
        public long TimeInMillion;
        public boolean IsStatusNormal;
    }
}
