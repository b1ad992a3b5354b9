/*
 * Starts background web-service calls for password and token login, password reset, registration,
 * photo upload, car listing, and uploading or downloading all car settings. Each method fills one
 * WebServiceFuncDO with a function name, a method flag, a parser type, an endpoint and name/value
 * parameters. It wraps that object in a one-element array and runs a fresh WebServiceTask with the
 * caller's Context, Handler, dialog and a progress string. The methods return at once, and results
 * travel through the task and the Handler rather than through return values.
 */
package com.elsalia.tpms.utility;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

import androidx.appcompat.app.AlertDialog;

import com.saicmotor.tpms.app.R;

import org.apache.http.message.BasicNameValuePair;

public class WebServiceCaller {

    /**
     * Returns the AsyncTask from execute, so the caller can track or cancel this request. The
     * other methods return nothing.
     */
    public AsyncTask login(Context context, Handler mHandler, String EMail, String Password, final String RegisterFrom, final String Language, AlertDialog callback) {
        AsyncTask task = null;
        // A new task is made on every call because an AsyncTask instance can be executed only
        // once.
        WebServiceTask webServiceTask = new WebServiceTask(context, mHandler, callback, context.getString(R.string.get_data));
        // WebServiceFuncDO is an inner class, so an outer WebServiceDO instance is needed to
        // create it through webServiceDO.new.
        WebServiceDO webServiceDO = new WebServiceDO();
        // 建立以Web Method為單位的Web Service Function DO
        WebServiceDO.WebServiceFuncDO wsfdo = webServiceDO.new WebServiceFuncDO();
        wsfdo.FuncName = "MemberLogin";
        wsfdo.WebServiceMethod = 1;
        wsfdo.ParserType = WebServiceDO.PARSER_TYPE.parser_Member_Login;
        wsfdo.WebServiceUrl = "https://203.0.113.10/TPMS/Service/MemberLogin";
        // The parameters go in the order Email, Password, RegisterFrom, Language. All four values
        // pass through unchanged as strings.
        wsfdo.lstParams.add(new BasicNameValuePair("Email", EMail));
        wsfdo.lstParams.add(new BasicNameValuePair("Password", Password));
        wsfdo.lstParams.add(new BasicNameValuePair("RegisterFrom", RegisterFrom));
        wsfdo.lstParams.add(new BasicNameValuePair("Language", Language));
        WebServiceDO.WebServiceFuncDO[] arrTemp = new WebServiceDO.WebServiceFuncDO[1];
        arrTemp[0] = wsfdo;

        // 以Function DO的陣列，來呼叫WebServiceTask
        task = webServiceTask.execute(arrTemp);

        return task;
    }

    public void uploadPhoto(Context context, Handler mHandler, String CarId, String ImageBase64, final String Language, String Email, AlertDialog callback) {
        WebServiceTask webServiceTask = new WebServiceTask(context, mHandler, callback, context.getString(R.string.upload_photo));
        WebServiceDO webServiceDO = new WebServiceDO();
        // 建立以Web Method為單位的Web Service Function DO
        WebServiceDO.WebServiceFuncDO wsfdo = webServiceDO.new WebServiceFuncDO();
        wsfdo.FuncName = "UploadImage";
        wsfdo.WebServiceMethod = 1;
        wsfdo.ParserType = WebServiceDO.PARSER_TYPE.parser_Upload_Image;
        wsfdo.WebServiceUrl = "https://203.0.113.10/TPMS/Service/UploadImage";
        wsfdo.lstParams.add(new BasicNameValuePair("CarId", CarId));
        wsfdo.lstParams.add(new BasicNameValuePair("Email", Email));
        // The image is sent as one text parameter next to CarId, Email and Language. No encoding
        // happens here, so ImageBase64 must already be Base64 text.
        wsfdo.lstParams.add(new BasicNameValuePair("ImageBase64", ImageBase64));
        wsfdo.lstParams.add(new BasicNameValuePair("Language", Language));

        WebServiceDO.WebServiceFuncDO[] arrTemp = new WebServiceDO.WebServiceFuncDO[1];
        arrTemp[0] = wsfdo;
        // 以Function DO的陣列，來呼叫WebServiceTask
        webServiceTask.execute(arrTemp);
    }

    /**
     * 透過 Token 進行登入
     */
    public void loginWithToken(Context context, Handler mHandler, String memberId, String token, AlertDialog callback) {
        // This reuses the MemberLogin function name, endpoint and parser from the password login,
        // but sends MemberId and Token instead of Email and Password.
        WebServiceTask webServiceTask = new WebServiceTask(context, mHandler, callback, context.getString(R.string.get_data));
        WebServiceDO webServiceDO = new WebServiceDO();
        // 建立以Web Method為單位的Web Service Function DO
        WebServiceDO.WebServiceFuncDO wsfdo = webServiceDO.new WebServiceFuncDO();
        wsfdo.FuncName = "MemberLogin";
        wsfdo.WebServiceMethod = 1;
        wsfdo.ParserType = WebServiceDO.PARSER_TYPE.parser_Member_Login;
        wsfdo.WebServiceUrl = "https://203.0.113.10/TPMS/Service/MemberLogin";
        wsfdo.lstParams.add(new BasicNameValuePair("MemberId", memberId));
        wsfdo.lstParams.add(new BasicNameValuePair("Token", token));

        WebServiceDO.WebServiceFuncDO[] arrTemp = new WebServiceDO.WebServiceFuncDO[1];
        arrTemp[0] = wsfdo;
        // 以Function DO的陣列，來呼叫WebServiceTask
        webServiceTask.execute(arrTemp);
    }

    public void resetPassword(Context context, Handler mHandler, String Email, final String Language, AlertDialog callback) {
        WebServiceTask webServiceTask = new WebServiceTask(context, mHandler, callback, context.getString(R.string.upload_photo));
        WebServiceDO webServiceDO = new WebServiceDO();
        // 建立以Web Method為單位的Web Service Function DO
        WebServiceDO.WebServiceFuncDO wsfdo = webServiceDO.new WebServiceFuncDO();
        wsfdo.FuncName = "MemberResetPassord";
        wsfdo.WebServiceMethod = 1;
        wsfdo.ParserType = WebServiceDO.PARSER_TYPE.parser_Member_Reset_Password;
        wsfdo.WebServiceUrl = "https://203.0.113.10/TPMS/Service/MemberResetPassword";
        // Only Email and Language are sent.
        wsfdo.lstParams.add(new BasicNameValuePair("Email", Email));
        wsfdo.lstParams.add(new BasicNameValuePair("Language", Language));
        WebServiceDO.WebServiceFuncDO[] arrTemp = new WebServiceDO.WebServiceFuncDO[1];
        arrTemp[0] = wsfdo;
        // 以Function DO的陣列，來呼叫WebServiceTask
        webServiceTask.execute(arrTemp);
    }

    /**
     * Language arrives here as an int and String.valueOf turns it into decimal text, so 2 is sent
     * as "2".
     */
    public void getCarList(Context context, Handler mHandler, String Email, int Language, AlertDialog callback) {
        WebServiceTask webServiceTask = new WebServiceTask(context, mHandler, callback, context.getString(R.string.get_data));
        WebServiceDO webServiceDO = new WebServiceDO();
        // 建立以Web Method為單位的Web Service Function DO
        WebServiceDO.WebServiceFuncDO wsfdo = webServiceDO.new WebServiceFuncDO();
        wsfdo.FuncName = "CarList";
        wsfdo.WebServiceMethod = 1;
        wsfdo.ParserType = WebServiceDO.PARSER_TYPE.parser_Car_List;
        wsfdo.WebServiceUrl = "https://203.0.113.10/TPMS/Service/CarList";
        wsfdo.lstParams.add(new BasicNameValuePair("Email", Email));
        wsfdo.lstParams.add(new BasicNameValuePair("Language", String.valueOf(Language)));
        WebServiceDO.WebServiceFuncDO[] arrTemp = new WebServiceDO.WebServiceFuncDO[1];
        arrTemp[0] = wsfdo;
        // 以Function DO的陣列，來呼叫WebServiceTask
        webServiceTask.execute(arrTemp);
    }

    public void registerMember(Context context, Handler mHandler, String Email, String Password, String Language, AlertDialog callback) {
        WebServiceTask webServiceTask = new WebServiceTask(context, mHandler, callback, context.getString(R.string.upload_photo));
        WebServiceDO webServiceDO = new WebServiceDO();
        // 建立以Web Method為單位的Web Service Function DO
        WebServiceDO.WebServiceFuncDO wsfdo = webServiceDO.new WebServiceFuncDO();
        wsfdo.FuncName = "MemberRegister";
        wsfdo.WebServiceMethod = 1;
        wsfdo.ParserType = WebServiceDO.PARSER_TYPE.parser_Member_Register;
        wsfdo.WebServiceUrl = "https://203.0.113.10/TPMS/Service/MemberRegister";
        // Registration sends Email, Password and Language, without the RegisterFrom value that
        // login sends.
        wsfdo.lstParams.add(new BasicNameValuePair("Email", Email));
        wsfdo.lstParams.add(new BasicNameValuePair("Password", Password));
        wsfdo.lstParams.add(new BasicNameValuePair("Language", Language));
        WebServiceDO.WebServiceFuncDO[] arrTemp = new WebServiceDO.WebServiceFuncDO[1];
        arrTemp[0] = wsfdo;
        // 以Function DO的陣列，來呼叫WebServiceTask
        webServiceTask.execute(arrTemp);
    }

    public void syncAllCarSettings(Context context, Handler handler, String memberId, long dataVersion, String language, String carsData) {
        //設定車輛設定至主機做保存
        WebServiceTask webServiceTask = new WebServiceTask(context, handler, null, context.getString(R.string.upload_photo));
        WebServiceDO webServiceDO = new WebServiceDO();
        WebServiceDO.WebServiceFuncDO wsfdo = webServiceDO.new WebServiceFuncDO();
        wsfdo.FuncName = "AllCarSetting";
        wsfdo.WebServiceMethod = 1;
        wsfdo.ParserType = WebServiceDO.PARSER_TYPE.parser_All_Car_Setting;
        wsfdo.WebServiceUrl = "https://203.0.113.10/TPMS/Service/AllCarSetting";
        wsfdo.lstParams.add(new BasicNameValuePair("Email", memberId));
        // FormatVersion is sent as the literal text "0x01", not as a number, and DataVersion is
        // sent as the decimal text of the long.
        wsfdo.lstParams.add(new BasicNameValuePair("FormatVersion", "0x01"));
        wsfdo.lstParams.add(new BasicNameValuePair("DataVersion", String.valueOf(dataVersion)));
        wsfdo.lstParams.add(new BasicNameValuePair("Language", language));
        // carsData is sent unchanged as the AllCarJson value, so it must already be serialized.
        wsfdo.lstParams.add(new BasicNameValuePair("AllCarJson", carsData));
        WebServiceDO.WebServiceFuncDO[] arrTemp = new WebServiceDO.WebServiceFuncDO[1];
        arrTemp[0] = wsfdo;
        //以Function DO的陣列，來呼叫WebServiceTask
        webServiceTask.execute(arrTemp);
    }

    /**
     * Reads from a caller-supplied URL using WebServiceMethod 0, no parameters, parser_None and an
     * empty progress string. Every other call here uses a fixed endpoint with method 1.
     */
    public void fetchAllCarSettings(Context context, Handler handler, String url, AlertDialog callback) {

        WebServiceTask webServiceTask = new WebServiceTask(context, handler, callback, "");
        WebServiceDO webServiceDO = new WebServiceDO();
        WebServiceDO.WebServiceFuncDO wsfdo = webServiceDO.new WebServiceFuncDO();
        wsfdo.FuncName = "AllCarSetting";
        wsfdo.WebServiceMethod = 0;
        wsfdo.ParserType = WebServiceDO.PARSER_TYPE.parser_None;
        wsfdo.WebServiceUrl = url;

        WebServiceDO.WebServiceFuncDO[] arrTemp = new WebServiceDO.WebServiceFuncDO[1];
        arrTemp[0] = wsfdo;

        webServiceTask.execute(arrTemp);
    }
}
