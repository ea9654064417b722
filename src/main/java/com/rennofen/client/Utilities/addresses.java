package com.rennofen.client.Utilities;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One saved address: its street and position, stored as JSON text with the keys newAddressStreet,
 * Lat and Lng.
 */
public class addresses {

    private String newAddressStreet;
    private String Lat;
    private String Lng;

    public addresses(String newAddressStreet, String Lat, String Lng) {
        this.newAddressStreet = newAddressStreet;
        this.Lat = Lat;
        this.Lng = Lng;
    }

    public String toJSON() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("newAddressStreet", newAddressStreet);
            jsonObject.put("Lat", Lat);
            jsonObject.put("Lng", Lng);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }
}
