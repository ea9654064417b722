/*
 * Holds process-wide session state in static fields behind getters and setters: the customer's
 * sign-in details, the current call's id, the payment amount and flags, the taxi number, and the
 * device and address coordinates. All callers share the same fields, so a value set anywhere is
 * seen everywhere until it is set again, and tests reset several of them before each run. Server
 * addresses are read once from system properties when the class loads, and fall back to ports on
 * localhost. Small helpers hide the keyboard, draw marker bitmaps and map English country names to
 * ISO codes.
 */
package com.rennofen.client.Utilities;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.core.content.ContextCompat;

import java.util.Locale;

/**
 * The app's shared state: the signed-in customer, the current call and the map positions, kept in
 * static fields, with the preferences that keep the profile between starts.
 */
public class GlobalObject {

    /**
     * The SharedPreferences file name; tests open it through getPREFS_NAME to read back saved keys
     * such as name, phone, uuid, pay_amount and to_pay.
     */
    private static final String PREFS_NAME = "RennofenPrefs";

    /**
     * Both start null, and nothing in this class assigns them.
     */
    public static SharedPreferences settings;
    public static SharedPreferences.Editor editor;

    /**
     * Tests set this to true before startMain when they expect the start-up wait for a location
     * fix.
     */
    private static boolean booting = false;
    private static boolean authenticated = false;
    private static String customerName = "";
    private static String customerPhone = "";
    private static String customerUUID = "";
    private static String callid = "";
    /**
     * The amount is kept as a String; after a completed card payment the tests expect it back at
     * "0".
     */
    private static String payAmount = "0";
    private static boolean toPay = false;
    private static String externalUserId = "";
    private static boolean waitAnswer = false;
    private static String taxiNumber = "";
    private static boolean taxiCall = false;
    /**
     * The coordinates default to 0.0 until set; the call tests set 37.975, 23.735 before the map
     * starts.
     */
    private static double currentLatitude, currentLongitude;
    private static double addressLatitude, addressLongitude;
    private static String pushServerSubscribitionChannel = "";

    // Settings: where the dispatch server, the push server and the payment pages are. They point
    // at this machine unless the system properties say otherwise.
    private static final String serverIP = System.getProperty("dispatch.host", "localhost");
    /**
     * Integer.getInteger returns the default 7070 when the property is absent or not an int; the
     * tests open their servers on 7070 and 7071 so the app reaches them without properties.
     */
    private static final int serverPort = Integer.getInteger("dispatch.port", 7070);
    private static final String pushHost = System.getProperty("push.host", "localhost");
    private static final int pushPort = Integer.getInteger("push.port", 7071);
    /**
     * The value ends with a slash because page names are appended directly, for example
     * "pay_android.php".
     */
    private static final String payments_address = System.getProperty("payments.address", "http://localhost:7072/");

    public static String getPREFS_NAME() { return PREFS_NAME; }

    public static boolean isBooting() { return booting; }
    public static void setBooting(boolean value) { booting = value; }

    public static boolean isAuthenticated() { return authenticated; }
    public static void setAuthenticated(boolean value) { authenticated = value; }

    public static String getCustomerName() { return customerName; }
    public static void setCustomerName(String value) { customerName = value; }

    public static String getCustomerPhone() { return customerPhone; }
    public static void setCustomerPhone(String value) { customerPhone = value; }

    public static String getCustomerUUID() { return customerUUID; }
    public static void setCustomerUUID(String value) { customerUUID = value; }

    public static String getCallid() { return callid; }
    public static void setCallID(String value) { callid = value; }

    public static String getPayAmount() { return payAmount; }
    public static void setPay_amount(String value) { payAmount = value; }

    public static boolean to_pay() { return toPay; }
    public static void set_to_pay(boolean value) { toPay = value; }

    public static String getexternalUserId() { return externalUserId; }
    public static void setexternalUserId(String value) { externalUserId = value; }

    public static boolean is_waitAnswer() { return waitAnswer; }
    public static void set_waitAnswer(boolean value) { waitAnswer = value; }

    public static String getTaxiNumber() { return taxiNumber; }
    public static void setTaxiNumber(String value) { taxiNumber = value; }

    public static boolean hasTaxiCallActive() { return taxiCall; }
    public static void setTaxiCall(boolean value) { taxiCall = value; }

    public static double getCurrentLatitude() { return currentLatitude; }
    public static void setCurrentLatitude(double value) { currentLatitude = value; }
    public static double getCurrentLongitude() { return currentLongitude; }
    public static void setCurrentLongitude(double value) { currentLongitude = value; }

    public static double getAddressLatitude() { return addressLatitude; }
    public static void setAddressLatitude(double value) { addressLatitude = value; }
    public static double getAddressLongitude() { return addressLongitude; }
    public static void setAddressLongitude(double value) { addressLongitude = value; }

    public static void setpushServerSubscribitionChannel(String value) { pushServerSubscribitionChannel = value; }

    public static String getServerIP() { return serverIP; }
    public static int getServerPort() { return serverPort; }
    public static String getPushHost() { return pushHost; }
    public static int getPushPort() { return pushPort; }
    public static String getPayments_address() { return payments_address; }

    public static void hideSoftKeyboard(Activity activity) {
        // The window token comes from the focused view, so with nothing focused the keyboard is
        // left as it is.
        View focus = activity.getCurrentFocus();
        if (focus != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }

    /** Draws the drawable (vector or bitmap) into a bitmap of its own size, for a map marker. */
    public static Bitmap bitmapDescriptorFromVector(Context context, int drawableId) {
        // The drawable id must resolve to a drawable, since the result is used below without a
        // null check.
        Drawable drawable = ContextCompat.getDrawable(context, drawableId);
        // Bounds must be set before draw; they match the bitmap, so the drawable fills the whole
        // canvas.
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        // ARGB_8888 keeps an alpha channel, so the area around the marker's shape stays
        // transparent on the map.
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        drawable.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** Rows of the country list that Locale names otherwise, with their ISO codes. */
    private static final String[][] OTHER_COUNTRY_NAMES = {
            {"Congo", "CG"}, {"Congo, Dem. Rep. of (Zaire)", "CD"}, {"Czech Republic", "CZ"}, {"French Antilles", "MQ"},
            {"Ivory Coast", "CI"}, {"Myanmar", "MM"}, {"Palestinian Territory", "PS"}, {"Reunion", "RE"},
            {"South Georgia and the South Sandwich Islands", "GS"}, {"Swaziland", "SZ"}, {"Timor", "TL"}};

    /** The ISO code of a country's English name, as the country list gives it ("Greece " gives "GR"); "" when none. */
    public static String getCountryCode(String countryName) {
        // Trimming first lets a list entry such as "Greece " match; countryName must not be null.
        String name = countryName.trim();
        // The override table is matched exactly and case-sensitively before the Locale scan,
        // because these list names differ from Locale's English names.
        for (String[] other : OTHER_COUNTRY_NAMES) {
            if (other[0].equals(name)) {
                return other[1];
            }
        }
        // Only " and " with spaces is replaced, so "Antigua and Barbuda" becomes "Antigua &
        // Barbuda" while a name like "Rwanda" is left untouched.
        name = name.replace(" and ", " & ");
        // Each two-letter ISO code is turned into its English display name and compared without
        // regard to case; the first match wins.
        for (String iso : Locale.getISOCountries()) {
            if (new Locale("", iso).getDisplayCountry(Locale.ENGLISH).equalsIgnoreCase(name)) {
                return iso;
            }
        }
        // Reached when neither the table nor any Locale name matches.
        return "";
    }
}
