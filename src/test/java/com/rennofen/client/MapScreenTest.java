/*
 * Checks the map screen's behaviour that needs no taxi call: the dispatch connections being
 * closed, the first location fix and its timeouts, the GPS-off alert, picking a pickup, the
 * options menu, the payment prompt with its POST to the pay page, and Back. The class runs with
 * PostingWebView as the WebView shadow, so postUrl bodies can be read back. CallJobsTest reuses
 * pick to choose a destination. Tests set GlobalObject flags before startMain, because the screens
 * shown at start follow them.
 */
package com.rennofen.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.widget.AutocompleteActivity;
import com.rennofen.client.Controllers.MainActivity;
import com.rennofen.client.Fragments.ContactFragment;
import com.rennofen.client.Fragments.MapFragment;
import com.rennofen.client.Fragments.PayFragment;
import com.rennofen.client.Utilities.GlobalObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

/** The map screen: location, pickup search, options, the payment prompt and Back. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MapScreenTest.PostingWebView.class)
public class MapScreenTest extends AppTestBase {

    /** Robolectric's WebView keeps loadUrl only; this one also keeps what postUrl sends ("url body"). */
    @Implements(WebView.class)
    public static class PostingWebView extends ShadowWebView {
        /**
         * Each postUrl call adds one entry, with the url and body joined by a space, in call
         * order.
         */
        final List<String> posts = new ArrayList<>();

        @Implementation
        protected void postUrl(String url, byte[] postData) {
            // The body bytes are decoded with the platform default charset, which is enough for
            // the ASCII form body used here.
            posts.add(url + " " + new String(postData));
        }
    }

    static List<String> posts(View webView) {
        // Shadow.extract returns a PostingWebView because @Config installs it as the WebView
        // shadow.
        return ((PostingWebView) Shadow.extract(webView)).posts;
    }

    static void grantLocation() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    static LatLng camera() {
        // The target is the point at the camera's centre.
        return MapFragment.mMap.getCameraPosition().target;
    }

    static int px(Context context, int dp) {
        // Converts dp to pixels with the test display's density, so sizes the app set in dp can be
        // compared, for example 450 dp for the open menu.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /** The next activity started with action, past the others (permission requests); null if none. */
    static Intent nextStarted(MainActivity main, String action) {
        Intent next;
        do {
            // getNextStartedActivity removes each intent it returns, so the permission screens
            // skipped here are gone for later calls.
            next = shadowOf(main).getNextStartedActivity();
        } while (next != null && !action.equals(next.getAction()));
        return next;
    }

    /** Types name on the Places stand-in's screen started by the last tap, picks the row and hands it back. */
    static void pick(MainActivity main, String name, double lat, double lng) throws ReflectiveOperationException {
        // The intent that the last tap started for a result.
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        AutocompleteActivity screen = Robolectric.buildActivity(AutocompleteActivity.class, request).setup().get();
        // The Places screen's Geocoder is private; its shadow is told to return the one Address
        // built here.
        Field field = AutocompleteActivity.class.getDeclaredField("geocoder");
        field.setAccessible(true);
        Address place = new Address(Locale.ROOT);
        place.setFeatureName(name);
        place.setLatitude(lat);
        place.setLongitude(lng);
        shadowOf((Geocoder) field.get(screen)).setFromLocation(List.of(place));
        ViewGroup box = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) box.getChildAt(0)).setText(name.substring(0, 4));
        // Runs the lookup triggered by typing the first four letters of the name.
        idle(0);
        StartTest.clickRow((ListView) box.getChildAt(1), 0);
        // Hands the screen's result code and intent back to MainActivity as if the screen had
        // finished.
        shadowOf(main).receiveResult(request, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        idle(0);
    }

    /** A dispatch port that answers each request with an empty list, then notes its type once the app hangs up. */
    @Test
    public void everyRequestHangsUpOnceItsAnswerIsRead() throws Exception {
        // A CopyOnWriteArrayList, because the handler threads add to it while the test thread
        // reads it.
        List<String> hungUp = new CopyOnWriteArrayList<>();
        // Binds the port the app dials; leaving the try closes the socket, so accept throws and
        // the accept loop ends.
        try (ServerSocket server = new ServerSocket(GlobalObject.getServerPort())) {
            new Thread(() -> {
                try {
                    while (true) {
                        Socket request = server.accept();
                        // One thread per request, so a connection left open cannot hold up the
                        // next one.
                        new Thread(() -> {
                            try (request) {
                                byte[] b = new byte[4096];
                                // The request type is the text before the first comma of the first
                                // chunk read.
                                String type = new String(b, 0, request.getInputStream().read(b)).split(",")[0];
                                request.getOutputStream().write("[]\n".getBytes());
                                // The app is given 3 s to hang up; read returns -1 on close, while
                                // a timeout throws and the type is not noted.
                                request.setSoTimeout(3000);
                                if (request.getInputStream().read() == -1) {
                                    hungUp.add(type);
                                }
                            } catch (IOException leftOpen) {
                            }
                        }).start();
                    }
                } catch (IOException closed) {
                }
            }).start();
            MainActivity main = startMain(); // the camera settles: requests 6 and 18 (MapFragment's)
            // With a call active, TimerPosition sends request 3.
            GlobalObject.setTaxiCall(true);
            main.TimerPosition(); // request 3 (MainActivity's)
            // Passes only when all three request types were seen closed by the app.
            waitUntil(() -> hungUp.containsAll(List.of("6", "18", "3")));
        }
    }

    @Test
    public void firstFixMovesTheCameraAndClosesTheWaitDialog() {
        // booting makes the start show the dialog that waits for a first fix.
        GlobalObject.setBooting(true);
        grantLocation();
        startMain();
        Dialog wait = ShadowDialog.getLatestDialog();
        assertTrue(wait.isShowing());

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(37.9755);
        fix.setLongitude(23.7348);
        // simulateLocation delivers the fix to the registered location listeners.
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        idle(0);
        assertEquals(37.9755, camera().latitude, 1e-9);
        assertEquals(23.7348, camera().longitude, 1e-9);
        assertFalse(wait.isShowing());
        // The fix came in time, so no alert appears after 30 s.
        idle(30000);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void grantOnTheFirstStartMovesTheCameraToTheLastFix() {
        GlobalObject.setBooting(true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(37.9755);
        fix.setLongitude(23.7348);
        // The last known fix is set before start, so granting permission can use it at once.
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        // notifications allowed (or Android 12 and before): the location request is the start's only one
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        MainActivity main = startMain();
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        // With notifications already allowed, fine location is the only permission requested.
        assertEquals(List.of(Manifest.permission.ACCESS_FINE_LOCATION), List.of(request.requestedPermissions));

        grantLocation();
        // Simulates the user granting the request; the camera then moves to the last known fix.
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        idle(0);
        assertEquals(37.9755, camera().latitude, 1e-9);
        assertEquals(23.7348, camera().longitude, 1e-9);
    }

    @Test
    public void noFixIn30sOrGpsOffGiveTheirAlerts() {
        GlobalObject.setBooting(true);
        grantLocation();
        startMain();
        // With no fix in 30 s, the gps_not_locked alert appears.
        idle(30000);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.gps_not_locked),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        MainActivity main = controller.get();
        // GPS is switched off after create and before start and resume, so the check on resume
        // finds it disabled.
        shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        controller.start().resume().visible();
        idle(0);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.gps_disabled), shadowOf(alert).getMessage());
        // The positive button opens the system's location source settings.
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        assertNotNull(nextStarted(main, Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }

    @Test
    public void pickedPickupFillsTheFieldAndMovesTheCamera() throws Exception {
        MainActivity main = startMain();
        main.findViewById(R.id.search_address_edit).performClick();
        pick(main, "Syntagma Square", 37.9755, 23.7348);

        // The picked place fills the pickup field and becomes the current position, and the camera
        // follows it.
        assertEquals("Syntagma Square", MapFragment.searchAddressEdit.getText().toString());
        assertEquals(37.9755, GlobalObject.getCurrentLatitude(), 1e-9);
        assertEquals(23.7348, camera().longitude, 1e-9);
    }

    @Test
    public void optionsMenuOpensClosesAndTogglesTheOptions() {
        MainActivity main = startMain();
        View menu = main.findViewById(R.id.options_menu_view);
        main.findViewById(R.id.options_btn).performClick();
        // 2 s lets the menu's opening animation finish before sizes are checked.
        idle(2000);
        assertEquals(px(main, 450), menu.getLayoutParams().height);
        assertEquals(View.VISIBLE, main.findViewById(R.id.taxi_now_btn).getVisibility());
        assertEquals(View.INVISIBLE, MapFragment.searchAddressLinear.getVisibility());

        int[][] options = {{R.id.pet_option_btn, R.drawable.ic_pet, R.drawable.ic_pet_selected},
                {R.id.credit_option_btn, R.drawable.ic_credit, R.drawable.ic_credit_selected},
                {R.id.garage_option_btn, R.drawable.ic_garage, R.drawable.ic_garage_selected}};
        // Each option toggles its selected state and switches between its plain and selected
        // background drawable.
        for (int[] option : options) {
            View button = main.findViewById(option[0]);
            button.performClick();
            assertTrue(button.isSelected());
            assertEquals(option[2], shadowOf(button.getBackground()).getCreatedFromResId());
            button.performClick();
            assertFalse(button.isSelected());
            assertEquals(option[1], shadowOf(button.getBackground()).getCreatedFromResId());
        }

        main.findViewById(R.id.close_menu_btn).performClick();
        idle(2000);
        assertEquals(0, menu.getLayoutParams().height);
        assertEquals(View.VISIBLE, MapFragment.optionsBtn.getVisibility());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.taxi_now_btn).getVisibility());
        // Closing restores the options button to its 140 dp width.
        assertEquals(px(main, 140), MapFragment.optionsBtn.getLayoutParams().width);
    }

    @Test
    public void amountToPayShowsOnTheMapAndPayOpensThePayPage() {
        // The phone is posted as its digits without the plus sign, "306900000001".
        GlobalObject.setCustomerPhone("+306900000001");
        GlobalObject.setCallID("c1");
        GlobalObject.setPay_amount("50");
        GlobalObject.set_to_pay(true);
        // The taxi in the POST comes from the taxi_to_pay preference, not from GlobalObject.
        RuntimeEnvironment.getApplication().getSharedPreferences(GlobalObject.getPREFS_NAME(), 0).edit()
                .putString("taxi_to_pay", "12-ABC").commit();
        MainActivity main = startMain();
        Dialog pay = ShadowDialog.getLatestDialog();
        assertTrue(pay.isShowing());
        assertEquals("Ποσό πληρωμής: 50 €", ((TextView) pay.findViewById(R.id.pay_amount)).getText().toString());

        pay.findViewById(R.id.pay).performClick();
        idle(0);
        assertFalse(pay.isShowing());
        assertTrue(shown(main) instanceof PayFragment);
        WebView page = (WebView) shown(main).getView();
        // The form body carries the taxi, the phone digits, the amount and the call id as order.
        String post = GlobalObject.getPayments_address() + "pay_android.php taxi=12-ABC&phone=306900000001&amount=50&order=c1";
        assertEquals(List.of(post), posts(page));
        ((PayFragment.JSInterface) shadowOf(page).getJavascriptInterface("jsinterface")).specialClick("false");
        // specialClick("false") makes the page post the same form again.
        idle(0);
        assertEquals(List.of(post, post), posts(page));
    }

    @Test
    public void backReturnsToTheMapThenWarnsBeforeLeaving() {
        MainActivity main = startMain();
        StartTest.clickRow(main.findViewById(R.id.menu_List), 3);
        assertTrue(shown(main) instanceof ContactFragment);
        // Back from Contact returns to the map; a second Back stays on the map and shows the
        // close_app toast.
        main.onBackPressed();
        idle(0);
        assertTrue(shown(main) instanceof MapFragment);
        main.onBackPressed();
        idle(0);
        assertTrue(shown(main) instanceof MapFragment);
        assertEquals(main.getString(R.string.close_app), ShadowToast.getTextOfLatestToast());
    }
}
