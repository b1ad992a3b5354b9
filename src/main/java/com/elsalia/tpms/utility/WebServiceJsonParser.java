/*
 * Turns JSON response text into WebServiceDO result objects with Gson, with one method per result
 * type. Each call builds a new Gson and maps the text by field name onto the requested class. The
 * methods share no state, so they can be called in any order.
 */
package com.elsalia.tpms.utility;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class WebServiceJsonParser {

    public WebServiceDO.BaseDO parseBaseDO(String JSON) {
        Gson gson = new GsonBuilder().create();

        WebServiceDO webServiceDO = new WebServiceDO();
        WebServiceDO.BaseDO baseDO = webServiceDO.new BaseDO();

        // Gson returns null for null or empty input and throws JsonSyntaxException on malformed
        // JSON, so callers must handle both cases.
        baseDO = gson.fromJson(JSON, WebServiceDO.BaseDO.class);
        return baseDO;
    }

    public WebServiceDO.CarElementDO parseCarElementDO(String JSON) {
        Gson gson = new GsonBuilder().create();

        WebServiceDO webServiceDO = new WebServiceDO();
        WebServiceDO.CarElementDO carElementDO = webServiceDO.new CarElementDO();

        carElementDO = gson.fromJson(JSON, WebServiceDO.CarElementDO.class);
        return carElementDO;
    }

    public WebServiceDO.CarDO parseCarDO(String JSON) {
        Gson gson = new GsonBuilder().create();

        WebServiceDO webServiceDO = new WebServiceDO();
        WebServiceDO.CarDO carDO = webServiceDO.new CarDO();

        carDO = gson.fromJson(JSON, WebServiceDO.CarDO.class);
        return carDO;
    }

    public WebServiceDO.LoginDO parseLoginDO(String JSON) {
        Gson gson = new GsonBuilder().create();

        WebServiceDO webServiceDO = new WebServiceDO();
        WebServiceDO.LoginDO loginDO = webServiceDO.new LoginDO();

        // JSON keys must match the LoginDO field names exactly. Keys with no matching field are
        // ignored, and fields with no matching key are not set from the JSON.
        loginDO = gson.fromJson(JSON, WebServiceDO.LoginDO.class);

        return loginDO;
    }

    public WebServiceDO.SubmitDO parseSubmitDO(String JSON) {
        Gson gson = new GsonBuilder().create();

        WebServiceDO webServiceDO = new WebServiceDO();
        WebServiceDO.SubmitDO submitDO = webServiceDO.new SubmitDO();

        submitDO = gson.fromJson(JSON, WebServiceDO.SubmitDO.class);

        return submitDO;
    }
}
