/*
 * Drives the account screens through MainActivity under Robolectric against StandInServers:
 * sign-in, the forgotten-password request and registration, with their refusal toasts. Before each
 * test, the servers and a fresh MainActivity are started; after it, the servers are stopped. Where
 * the server must already know a phone, a test queues the reply with servers.answer before the tap
 * that sends the request, and then runs the main looper until a fragment or toast shows up.
 */
package com.rennofen.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.widget.ListView;
import android.widget.TextView;

import com.rennofen.client.Controllers.MainActivity;
import com.rennofen.client.Fragments.LoginFragment;
import com.rennofen.client.Fragments.MapFragment;
import com.rennofen.client.Fragments.RegisterFragment;
import com.rennofen.client.Utilities.GlobalObject;

import dispatch.StandInServers;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Log in, forgotten password and register against the stand-in dispatch server. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest extends AppTestBase {
    /**
     * Both the forgotten-password flow and the register flow show this toast once the server has
     * sent the password.
     */
    static final String SENT = "Ο κωδικός σας στάλθηκε με SMS";

    StandInServers servers;
    MainActivity main;

    @Before
    public void servers() throws Exception {
        // The ports match GlobalObject's defaults, so the app reaches these servers without any
        // system properties.
        servers = new StandInServers(7070, 7071);
        servers.start();
        // login_phone is static and outlives a test, so it is cleared to keep a phone from an
        // earlier test out of the login field.
        LoginFragment.login_phone = "";
        main = startMain();
        main.timer.cancel(); // the resume timer of the last call, not wanted here
    }

    @After
    public void stop() {
        servers.stop();
    }

    /** Opens a screen from the signed-out side menu (1 register, 2 login) and fills its fields. */
    void open(int row, String... fields) {
        // Row 1 fills the name and mobile fields; any other row fills the mobile and password
        // fields. Fields not passed keep their current text.
        StartTest.clickRow(main.findViewById(R.id.menu_List), row);
        int[] ids = row == 1 ? new int[] {R.id.name_edit_text, R.id.mobile_edit_text} : new int[] {R.id.mobile_edit_text, R.id.password_edit_text};
        for (int i = 0; i < fields.length; i++) {
            ((TextView) main.findViewById(ids[i])).setText(fields[i]);
        }
    }

    void tap(int id, String toast) throws InterruptedException {
        main.findViewById(id).performClick();
        // Waits for this exact toast text, up to waitUntil's 10-second limit.
        waitUntil(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
        idle(5000); // the toast is kept on screen by re-showing it for 5 s
    }

    @Test
    public void loginSavesTheProfileAndSubscribesToPushes() throws Exception {
        // Makes the server know this phone, so the login below finds the account.
        servers.answer("8,Maria,+306900000201");
        // The password the server holds for this phone, so the login uses the real one.
        String password = servers.password("+306900000201");
        // The number is typed without a country code; the assertion below expects "+306900000201",
        // so the app adds +30.
        open(2, "6900000201", password);
        main.findViewById(R.id.login).performClick();
        waitUntil(() -> shown(main) instanceof MapFragment);

        assertTrue(GlobalObject.isAuthenticated());
        assertEquals("+306900000201", GlobalObject.getCustomerPhone());
        SharedPreferences prefs = main.getSharedPreferences(GlobalObject.getPREFS_NAME(), 0);
        assertEquals("Maria", prefs.getString("name", ""));
        assertEquals("+306900000201", prefs.getString("phone", ""));
        assertEquals(GlobalObject.getCustomerUUID(), prefs.getString("uuid", ""));
        // Once signed in, the side menu's fifth row (index 4) shows the sign-out entry.
        assertEquals("Αποσύνδεση", ((ListView) main.findViewById(R.id.menu_List)).getAdapter().getItem(4));
        // The push channel is the phone's digits without the plus sign.
        waitUntil(() -> CallJobsTest.subscribed(servers, "306900000201"));
    }

    @Test
    public void loginRefusesEmptyFieldsAndAWrongPassword() throws Exception {
        servers.answer("8,Maria,+306900000202");
        // Each open call refills both fields, so an empty password and then an empty mobile each
        // give the same missing-fields toast.
        open(2, "6900000202", "");
        tap(R.id.login, "Παρακαλώ εισάγετε το Τηλέφωνο και τον Κωδικό σας");
        open(2, "", "12345");
        tap(R.id.login, "Παρακαλώ εισάγετε το Τηλέφωνο και τον Κωδικό σας");
        // Only a wrong password reaches the server; it leaves the user signed out and on
        // LoginFragment.
        open(2, "6900000202", "wrong");
        tap(R.id.login, "Λάθος τηλέφωνο ή κωδικός");
        assertFalse(GlobalObject.isAuthenticated());
        assertTrue(shown(main) instanceof LoginFragment);
    }

    @Test
    public void forgottenPasswordIsSentForAMobileAndAskedForWithout() throws Exception {
        servers.answer("8,Maria,+306900000203");
        // Only the mobile field is filled, since just one field value is passed.
        open(2, "6900000203");
        tap(R.id.forgot, SENT);
        open(2, "");
        tap(R.id.forgot, "Παρακαλώ εισάγετε το Τηλέφωνο σας");
    }

    @Test
    public void registerSendsThePasswordAndOpensLoginWithThePhone() throws Exception {
        // No reply is queued, so the phone is new to the server, and the register succeeds.
        open(1, "Eleni", "6900000204");
        tap(R.id.register, SENT);
        assertTrue(shown(main) instanceof LoginFragment);
        assertEquals("6900000204", ((TextView) main.findViewById(R.id.mobile_edit_text)).getText().toString());
        // The login screen shows the +30 code apart from the ten-digit number carried over from
        // register.
        assertEquals("+30", ((TextView) main.findViewById(R.id.login_phone_code_text)).getText().toString());
        assertNotNull(servers.password("+306900000204"));
    }

    @Test
    public void registerRefusesShortFieldsAndAPhoneRegisteredTwice() throws Exception {
        // A one-letter name and a nine-digit phone are each refused before anything is sent.
        open(1, "E", "6900000205");
        tap(R.id.register, "Προσοχή!!.Το όνομα να είναι πάνω απο 2 χαρακτήρες");
        open(1, "Eleni", "690000020");
        tap(R.id.register, "Προσοχή!!.Το τηλέφωνο  να είναι 10 χαρακτήρες");
        // Makes the server already know the phone, so this register is refused as a duplicate and
        // the screen stays on RegisterFragment.
        servers.answer("8,Eleni,+306900000205");
        open(1, "Eleni", "6900000205");
        tap(R.id.register, "Το τηλέφωνο είναι ήδη εγγεγραμμένο");
        assertTrue(shown(main) instanceof RegisterFragment);
    }
}
