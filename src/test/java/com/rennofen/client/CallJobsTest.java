/*
 * Exercises the map screen's taxi call end to end under Robolectric: the pickup and nearby taxis
 * on camera idle, the cost estimate, confirming a call, the assigned taxi's modal and its
 * tracking, cancelling, resuming an open call, boarding and card payment. Before each test,
 * StandInServers start, location and notification permission are granted, and the position is
 * fixed at 37.975, 23.735. Each test then starts MainActivity through map or signedIn. After each
 * test, MainActivity's timers are cancelled before the servers stop, so no timer fires into a
 * later test. Server answers arrive on other threads, so steps wait with waitUntil while idle
 * advances the main looper.
 */
package com.rennofen.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;
import com.rennofen.client.Controllers.MainActivity;
import com.rennofen.client.Fragments.ContactFragment;
import com.rennofen.client.Fragments.MapFragment;
import com.rennofen.client.Utilities.GlobalObject;

import dispatch.PushServer;
import dispatch.StandInServers;

import org.java_websocket.WebSocket;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Set;

/** The map and the call against the stand-in dispatch and push servers. */
@RunWith(RobolectricTestRunner.class)
public class CallJobsTest extends AppTestBase {
    static final String PICKUP = "Φιλελλήνων 2 Αθήνα"; // places.csv's nearest to 37.975,23.735

    StandInServers servers;
    MainActivity main;

    @Before
    public void serversAndPosition() throws Exception {
        servers = new StandInServers(7070, 7071);
        servers.start();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
        // This is the position the app sends; PICKUP and the counts of nearby taxis follow from
        // it.
        GlobalObject.setCurrentLatitude(37.975);
        GlobalObject.setCurrentLongitude(23.735);
    }

    @After
    public void stop() {
        // JUnit makes a new instance per test, so main is still null when a test fails before map
        // runs.
        if (main != null) {
            main.timer.cancel();
        }
        // timerpos is static on MainActivity and outlives the activity, so it is cancelled here as
        // well.
        if (MainActivity.timerpos != null) {
            MainActivity.timerpos.cancel();
        }
        servers.stop();
    }

    /** Starts the map; the 3-s timer that resumes the last call is stopped so that it cannot race the job under test. */
    void map(boolean resume) throws InterruptedException {
        main = startMain();
        if (!resume) {
            main.timer.cancel();
        }
        // A non-empty pickup field shows that the first camera-idle answer has come back.
        waitUntil(() -> text(R.id.search_address_edit).length() > 0);
    }

    void signedIn(String phone, boolean resume) throws InterruptedException {
        GlobalObject.setCustomerUUID("u-" + phone);
        GlobalObject.setCustomerPhone(phone);
        GlobalObject.setCustomerName("Maria");
        map(resume);
        // The channel is the phone's digits, so "+306900000101" waits for "306900000101".
        waitUntil(() -> subscribed(servers, phone.replaceAll("\\D", "")));
    }

    /** Whether the push stand-in has a connection on channel (the app keeps its Pusher to itself). */
    static boolean subscribed(StandInServers servers, String channel) {
        try {
            // StandInServers keeps its PushServer in a private field, so reflection reads it; each
            // connection's attachment holds its set of channels.
            Field push = StandInServers.class.getDeclaredField("push");
            push.setAccessible(true);
            for (WebSocket conn : ((PushServer) push.get(servers)).getConnections()) {
                Set<?> channels = conn.getAttachment();
                // A connection that has not yet subscribed has a null attachment.
                if (channels != null && channels.contains(channel)) {
                    return true;
                }
            }
            return false;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    void click(int id) {
        main.findViewById(id).performClick();
        // idle(0) runs whatever the click posted without moving the clock.
        idle(0);
    }

    String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    boolean visible(int id) {
        return main.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** The call's clicks: options, taxi now, yes. */
    void confirmCall() {
        click(R.id.options_btn);
        // Gives the options menu 1.5 s to open, so taxi_now_btn is visible and clickable.
        idle(1500);
        click(R.id.taxi_now_btn);
        click(R.id.confirm_taxi_call_yes);
    }

    /** A call up to the assigned taxi shown in its modal. */
    void callTaxi() throws InterruptedException {
        confirmCall();
        taxiModal();
    }

    void taxiModal() throws InterruptedException {
        // The taxi number text is filled once the assignment push arrives.
        waitUntil(() -> text(R.id.taxi_number_title).length() > 0);
        idle(500); // idle() moves the clock first: the modal's delay is posted after 500 ms, so in two steps
        // After the 500 ms step, 8 more seconds pass before the taxi modal shows.
        idle(8000);
        assertTrue(visible(R.id.modal_taxi_view));
    }

    @Test
    public void cameraIdleShowsTaxisAndPickupAddressButNotDuringACall() throws Exception {
        map(false);
        assertEquals(PICKUP, text(R.id.search_address_edit));
        List<Marker> taxis = markers(MapFragment.mMap);
        waitUntil(() -> taxis.size() == 6); // fleet.csv's taxis within 5 km

        // With a call active, a camera idle must not refill the pickup field.
        GlobalObject.setTaxiCall(true);
        MapFragment.searchAddressEdit.setText("");
        click(R.id.map); // a tap zooms in: the camera moves and settles again
        // Real time passes for any answer from a background thread, and then the looper runs it.
        Thread.sleep(500);
        idle(0);
        assertEquals("", text(R.id.search_address_edit));
    }

    @Test
    public void leavingTheMapBeforeTheTaxisComeKeepsTheAppRunning() throws Exception {
        map(false);
        List<Marker> taxis = markers(MapFragment.mMap);
        waitUntil(() -> taxis.size() == 6);
        Thread.sleep(300); // lets any other answer of the start come first
        idle(0);
        // Clearing the map empties the marker list, so the next count of 6 can only come from the
        // new request.
        MapFragment.mMap.clear();
        click(R.id.map); // the camera settles again: request 6 goes out
        ListView menu = main.findViewById(R.id.menu_List);
        // Row 3 is Contact; it is clicked before the taxis' answer can arrive.
        menu.performItemClick(menu.getAdapter().getView(3, null, menu), 3, 3); // Contact, before the answer
        // The fragment switch runs now, so the answer finds the map already replaced.
        main.getSupportFragmentManager().executePendingTransactions();
        assertTrue(shown(main) instanceof ContactFragment);
        waitUntil(() -> taxis.size() == 6); // drawn on the map left behind
    }

    @Test
    public void destinationFromPlacesShowsTheCostForFiveSeconds() throws Exception {
        map(false);
        click(R.id.address_edit_text);
        // Piraeus is picked as the destination, which is 8.58 km from the fixed pickup.
        MapScreenTest.pick(main, "Πειραιάς", 37.942, 23.6465);

        assertEquals("Πειραιάς", text(R.id.address_edit_text));
        assertTrue(visible(R.id.estimation_cost_view));
        // 0.90 x 8.58 = 7.722, plus 3.50 gives 11.222, shown as "11.22 €".
        waitUntil(() -> text(R.id.estimation_cost_title).equals("11.22 €")); // 3.50 + 0.90 x 8.58 km
        // After 5 s the cost view hides and the options button is back.
        idle(5000);
        assertFalse(visible(R.id.estimation_cost_view));
        assertTrue(visible(R.id.options_btn));
    }

    @Test
    public void callingATaxiConfirmsThePickupAndWaitsForTheAnswer() throws Exception {
        signedIn("+306900000101", false);
        click(R.id.options_btn);
        idle(1500);
        assertTrue(visible(R.id.taxi_now_btn));
        click(R.id.taxi_now_btn);
        // The confirm modal repeats the pickup address found on camera idle.
        assertTrue(visible(R.id.confirm_taxi_call_modal));
        assertEquals(PICKUP, text(R.id.confirm_taxi_call_title));

        ((TextView) main.findViewById(R.id.comments_edit_text)).setText("Two bags, one dog"); // a comma, fields stay in place
        click(R.id.confirm_taxi_call_yes);
        assertFalse(visible(R.id.confirm_taxi_call_modal));
        assertTrue(visible(R.id.search_taxi_view));
        // waitAnswer is set as soon as the call is sent, before any answer arrives.
        assertTrue(GlobalObject.is_waitAnswer());
        // the answer comes on the phone's channel with the taxi nearest to the position sent
        waitUntil(() -> text(R.id.taxi_number_title).equals("Ταξί αριθμός 1"));
    }

    @Test
    public void callingNeedsSignInAndNoClosesTheConfirmModal() throws Exception {
        // Signed out, the last tap gives the reg_message toast instead of sending a call, and the
        // search view stays hidden.
        map(false);
        confirmCall();
        assertEquals(main.getString(R.string.reg_message), ShadowToast.getTextOfLatestToast());
        assertFalse(visible(R.id.search_taxi_view));
        click(R.id.confirm_taxi_call_no);
        assertFalse(visible(R.id.confirm_taxi_call_modal));
    }

    @Test
    public void assignedTaxiIsShownAndTracked() throws Exception {
        signedIn("+306900000102", false);
        confirmCall();
        waitUntil(() -> text(R.id.taxi_number_title).length() > 0);
        // 500 ms lets the delay posted after the assignment run; the number view then replaces the
        // search view.
        idle(500);
        assertTrue(visible(R.id.number_taxi_view));
        assertFalse(visible(R.id.search_taxi_view));
        idle(8000);
        assertTrue(visible(R.id.modal_taxi_view));
        assertEquals(PICKUP, text(R.id.modal_taxi_pickupAddress));
        assertTrue(GlobalObject.hasTaxiCallActive());
        // request 3: taxi 1 (516 m away) came 150 m nearer
        waitUntil(() -> text(R.id.modal_taxi_licence).equals("ΤΑΧ-1234"));
        // 516 m less 150 m leaves 366 m, shown as "0.37 Km", and the map keeps only the tracked
        // taxi's marker.
        assertEquals("1", text(R.id.modal_taxi_taxi));
        assertEquals("1", text(R.id.modal_taxi_time));
        assertEquals("0.37 Km", text(R.id.modal_taxi_distance));
        assertEquals(1, markers(MapFragment.mMap).size());
    }

    @Test
    public void noFreeTaxiToastsAndResetsTheView() throws Exception {
        GlobalObject.setCurrentLatitude(40.6401); // Thessaloniki: no taxi within 5 km
        GlobalObject.setCurrentLongitude(22.9444);
        signedIn("+306900000103", false);
        confirmCall();
        assertTrue(visible(R.id.search_taxi_view));
        // With no taxi within 5 km, the server's empty answer leads to the no-taxi toast and the
        // view resets to the options button.
        waitUntil(() -> "Δεν Βρέθηκε. Δοκιμάστε σε λίγο".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(visible(R.id.search_taxi_view));
        assertTrue(visible(R.id.options_btn));
        assertFalse(GlobalObject.hasTaxiCallActive());
    }

    @Test
    public void lastOpenCallIsResumedThreeSecondsAfterStart() throws Exception {
        String phone = "+306900000104";
        // Queues the server's record of an open call whose id matches the call id set on the next
        // line.
        servers.answer("1," + phone + ",u," + PICKUP + ",Maria,,,37.975,23.735,resume0000001,0,0,0,0,0,0");
        GlobalObject.setCallID("resume0000001"); // as the splash restores it
        // resume is true, so the 3-s start timer stays and fetches the open call, and its taxi is
        // then shown.
        signedIn(phone, true);
        waitUntil(() -> text(R.id.modal_taxi_licence).equals("ΤΑΧ-1234"));
        assertEquals("Ταξί αριθμός 1", text(R.id.taxi_number_title));
        assertTrue(GlobalObject.hasTaxiCallActive());
    }

    @Test
    public void cancellingACallAsksFirstThenEndsIt() throws Exception {
        signedIn("+306900000105", false);
        confirmCall();
        // Cancelling while searching only opens the question modal; the call goes on until yes.
        click(R.id.cancel_search); // while searching
        assertFalse(visible(R.id.search_taxi_view));
        assertTrue(visible(R.id.cancel_taxi_call_modal));
        // No keeps the call, so the taxi is still assigned and its modal follows.
        click(R.id.cancel_taxi_call_no);
        assertFalse(visible(R.id.cancel_taxi_call_modal));
        taxiModal();

        click(R.id.cancel_booked); // once the taxi comes
        assertTrue(visible(R.id.cancel_taxi_call_modal));
        click(R.id.cancel_taxi_call_no);
        assertFalse(visible(R.id.cancel_taxi_call_modal));
        assertTrue(visible(R.id.modal_taxi_view));

        // The second cancel is answered yes: the modal closes, the map's search controls return
        // and taxiCall is cleared.
        click(R.id.cancel_booked);
        click(R.id.cancel_taxi_call_yes);
        assertFalse(visible(R.id.cancel_taxi_call_modal));
        assertFalse(visible(R.id.modal_taxi_view));
        assertTrue(visible(R.id.options_btn));
        assertTrue(visible(R.id.search_address_linear));
        assertFalse(GlobalObject.hasTaxiCallActive());
        // Polled because the close request goes out on another thread; request type 3 for the call
        // id answers "[]" once the call is closed.
        waitUntil(() -> servers.answer("3," + GlobalObject.getCallid()).equals("[]")); // closed on the server
    }

    @Test
    public void callingAgainAtOnceAfterACancelShowsTheTaxi() throws Exception {
        signedIn("+306900000108", false);
        confirmCall();
        click(R.id.cancel_search);
        // The assignment arrives while the cancel question is still open.
        waitUntil(GlobalObject::hasTaxiCallActive); // taxi 1 is found meanwhile
        click(R.id.cancel_taxi_call_yes);
        assertFalse(GlobalObject.hasTaxiCallActive());
        confirmCall();
        waitUntil(GlobalObject::hasTaxiCallActive); // the same taxi, freed by the cancel, in a push of its own
        idle(500);
        // The new assignment replaces the search view after the 500 ms delay.
        assertFalse(visible(R.id.search_taxi_view));
    }

    @Test
    public void passengerOnBoardEndsTheTracking() throws Exception {
        String phone = "+306900000106";
        signedIn(phone, false);
        callTaxi();
        // The server must accept the on-board event for this phone's call; the app then ends the
        // tracking on its own.
        assertTrue(servers.onBoard(phone));
        waitUntil(() -> !GlobalObject.hasTaxiCallActive());
        assertFalse(visible(R.id.modal_taxi_view));
        assertTrue(visible(R.id.options_btn));
        assertTrue(visible(R.id.search_address_linear));
    }

    @Test
    public void cardPayShowsTheAmountUntilThePaymentIsComplete() throws Exception {
        String phone = "+306900000107";
        signedIn(phone, false);
        callTaxi();
        // The server starts a card payment of 50 for this phone's call.
        assertTrue(servers.cardPay(phone, 50));
        waitUntil(GlobalObject::to_pay);
        assertEquals("Ποσό πληρωμής: 50 €", payText());
        SharedPreferences prefs = main.getSharedPreferences(GlobalObject.getPREFS_NAME(), Context.MODE_PRIVATE);
        // The amount is saved zero-padded to four digits, so 50 becomes "0050", while the dialog
        // shows 50.
        assertEquals("0050", prefs.getString("pay_amount", ""));
        assertEquals("true", prefs.getString("to_pay", ""));


        // Once the payment completes, the dialog closes and the amount returns to "0" in memory
        // and in preferences.
        assertTrue(servers.paid(phone));
        waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals("0", GlobalObject.getPayAmount());
        assertEquals("0", prefs.getString("pay_amount", ""));
        assertFalse(GlobalObject.to_pay());
    }

    static String payText() {
        // Fails unless the latest dialog is still showing, then reads its pay_amount text.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return ((TextView) dialog.findViewById(R.id.pay_amount)).getText().toString();
    }
}
