/*
 * Robolectric tests that drive MainActivity through its side-menu list: the phone-code country
 * picker, the saved-address list, log-out, the share action, the terms page and the cards page.
 * Each test starts the activity with startMain, opens a screen by clicking a menu row through
 * StartTest.clickRow, and then checks views, GlobalObject statics, started intents, or the posts
 * that the WebView shadow from MapScreenTest records. Tests that need the signed-in menu set the
 * static profile with signedIn before startMain, because the menu rows differ once a customer UUID
 * is set.
 */
package com.rennofen.client;

import static com.rennofen.client.MapScreenTest.posts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.onesignal.OneSignal;
import com.rennofen.client.Controllers.MainActivity;
import com.rennofen.client.Fragments.CardFragment;
import com.rennofen.client.Fragments.ContactFragment;
import com.rennofen.client.Fragments.MapFragment;
import com.rennofen.client.Fragments.TermsFragment;
import com.rennofen.client.Utilities.GlobalObject;
import com.rennofen.client.Utilities.addresses;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.List;

/** The country picker and the screens of the side menu. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MapScreenTest.PostingWebView.class)
public class MenuScreensTest extends AppTestBase {

    /**
     * Clicks the menu row at this position, which swaps the shown screen. For example, row 1 opens
     * the addresses screen when signed in, row 3 opens the contact screen, and row 4 logs out when
     * signed in.
     */
    static void open(MainActivity main, int row) {
        StartTest.clickRow(main.findViewById(R.id.menu_List), row);
    }

    /**
     * Reads the shown text of the view with this id; a view that is not a TextView fails the cast.
     */
    static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /**
     * Fills the static profile that the screens read. The phone appears without its "+" in later
     * posts ("306900000001"), and "50" is the amount that the terms and cards OK actions post.
     */
    static void signedIn() {
        GlobalObject.setCustomerUUID("u-1");
        GlobalObject.setCustomerPhone("+306900000001");
        GlobalObject.setCustomerName("Nikos");
        GlobalObject.setPay_amount("50");
    }

    @Test
    public void countryPickerFiltersAndSetsTheCodeOnLoginAndRegister() throws InterruptedException {
        MainActivity main = startMain();
        // Rows 2 and 1, opened while signed out, are the two screens that hold the picker. Both
        // run the same checks against the shared view ids.
        for (int row : new int[] {2, 1}) {
            open(main, row);
            View picker = main.findViewById(R.id.country_view);
            main.findViewById(R.id.login_phone_code).performClick();
            assertEquals(View.VISIBLE, picker.getVisibility());
            ((EditText) main.findViewById(R.id.country_search_edit)).setText("germ");
            ListView list = main.findViewById(R.id.country_listview);
            // The list shrinks only after the filter has run, so the test polls until "germ"
            // leaves its single match instead of asserting at once.
            waitUntil(() -> list.getAdapter().getCount() == 1);
            StartTest.clickRow(list, 0);
            // A pick puts the ISO code on the button and the dialling prefix beside it. Here the
            // one row gives "DE" and "+49", and the pick also hides the picker.
            assertEquals("DE", text(main, R.id.login_phone_code));
            assertEquals("+49", text(main, R.id.login_phone_code_text));
            assertEquals(View.INVISIBLE, picker.getVisibility());

            // Reopening the picker and pressing back must close it without a pick.
            main.findViewById(R.id.login_phone_code).performClick();
            main.findViewById(R.id.back).performClick();
            assertEquals(View.INVISIBLE, picker.getVisibility());
        }
    }

    @Test
    public void everyCountryRowGivesItsIsoCode() {
        MainActivity main = startMain();
        for (int screen : new int[] {2, 1}) {
            open(main, screen);
            ListView list = main.findViewById(R.id.country_listview);
            // Walks the full list. A pick closes the picker, so it is reopened before each row.
            // Every row must yield two capital letters, and the Czech Republic entry is pinned to
            // "CZ".
            for (int row = 0; row < list.getAdapter().getCount(); row++) {
                main.findViewById(R.id.login_phone_code).performClick();
                StartTest.clickRow(list, row);
                String country = (String) list.getAdapter().getItem(row);
                String code = text(main, R.id.login_phone_code);
                assertTrue(country + " gives " + code, code.matches("[A-Z]{2}"));
                if (country.startsWith("Czech Republic")) {
                    assertEquals("CZ", code);
                }
            }
        }
    }

    @Test
    public void countryRowWithoutPlusKeepsTheCodeButClosesThePicker() {
        MainActivity main = startMain();
        for (int row : new int[] {2, 1}) {
            open(main, row);
            main.findViewById(R.id.login_phone_code).performClick();
            ListView list = main.findViewById(R.id.country_listview);
            // Swaps in a single row "Nowhere" that carries no "+" prefix. The click then leaves
            // the defaults "GR" and "+30" in place, but the picker still closes.
            list.setAdapter(new ArrayAdapter<>(main, R.layout.simple_list_item, R.id.country_label, new String[] {"Nowhere"}));
            StartTest.clickRow(list, 0);
            assertEquals("GR", text(main, R.id.login_phone_code));
            assertEquals("+30", text(main, R.id.login_phone_code_text));
            assertEquals(View.INVISIBLE, main.findViewById(R.id.country_view).getVisibility());
        }
    }

    @Test
    public void addressIsAddedListedAndTakesTheTaxiThere() throws Exception {
        signedIn();
        MainActivity main = startMain();
        open(main, 1);
        main.findViewById(R.id.add).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.new_address_modal).getVisibility());
        // Tapping the street field starts the place search. MapScreenTest.pick answers it with a
        // name and coordinates, which the new address keeps.
        main.findViewById(R.id.new_address_street).performClick();
        MapScreenTest.pick(main, "Syntagma Square", 37.9755, 23.7348);
        ((EditText) main.findViewById(R.id.new_address_id)).setText("Home");
        main.findViewById(R.id.save).performClick();
        ListView list = main.findViewById(R.id.address_List);
        // Rows show the saved key and the street joined by "/".
        assertEquals("Home/Syntagma Square", ((TextView) list.getAdapter().getView(0, null, list)).getText().toString());

        // Zeroing the latitude proves that the row click reloads the saved 37.9755, rather than
        // the test reading a value left over from the pick.
        GlobalObject.setAddressLatitude(0);
        StartTest.clickRow(list, 0);
        assertEquals(View.VISIBLE, main.findViewById(R.id.option_address_modal).getVisibility());
        assertEquals("Home", text(main, R.id.address_selected_key_title));
        main.findViewById(R.id.taxi_to_here).performClick();
        // Gives the screen swap and the camera move time to run before the map is checked.
        idle(3000);
        assertTrue(shown(main) instanceof MapFragment);
        assertEquals(37.9755, MapScreenTest.camera().latitude, 1e-9);
        assertEquals(23.7348, GlobalObject.getCurrentLongitude(), 1e-9);
        // After "taxi to here" the options panel is 450 dp tall, converted to pixels for this
        // screen.
        assertEquals(MapScreenTest.px(main, 450), main.findViewById(R.id.options_menu_view).getLayoutParams().height);
    }

    @Test
    public void savedAddressIsDeletedAndAnEmptyFieldGivesTheAlert() {
        signedIn();
        MainActivity main = startMain();
        SharedPreferences saved = main.getPreferences(0);
        // Saved addresses live in the activity's own preferences. Each entry's key is the name and
        // its value is the address's JSON, so the list shows this entry when it opens.
        saved.edit().putString("Work", new Gson().toJson(new addresses("Omonia", "37.98", "23.72").toJSON())).commit();
        open(main, 1);
        ListView list = main.findViewById(R.id.address_List);
        assertEquals("Work/Omonia", ((TextView) list.getAdapter().getView(0, null, list)).getText().toString());
        StartTest.clickRow(list, 0);
        // Deleting from the options modal empties the list and hides the modal.
        main.findViewById(R.id.delete).performClick();
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.option_address_modal).getVisibility());

        EditText street = main.findViewById(R.id.new_address_street);
        EditText id = main.findViewById(R.id.new_address_id);
        main.findViewById(R.id.add).performClick();
        // Each pass fills only one of the two fields (street, then name). Save must refuse with
        // the Greek alert, store nothing, and leave the add modal open.
        for (EditText filled : new EditText[] {street, id}) {
            street.setText("");
            id.setText("");
            filled.setText("Gym");
            main.findViewById(R.id.save).performClick();
            AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(alert.isShowing());
            assertEquals("Συμπληρώστε και τα δύο πεδία.", shadowOf(alert).getMessage());
            alert.dismiss();
        }
        assertTrue(saved.getAll().isEmpty());
        assertEquals(View.VISIBLE, main.findViewById(R.id.new_address_modal).getVisibility());
    }

    @Test
    public void everyRowKeepsItsStreetBesideAnEntryThatIsNoAddress() {
        signedIn();
        MainActivity main = startMain();
        Gson gson = new Gson();
        // "Note" holds plain text rather than address JSON, so the list skips it and shows 2 rows.
        // The Home street mixes Greek letters and quotes to test the JSON round trip.
        main.getPreferences(0).edit().putString("Note", "x")
                .putString("Home", gson.toJson(new addresses("Ερμού \"Α\" 5", "37.97", "23.73").toJSON()))
                .putString("Work", gson.toJson(new addresses("Omonia", "37.98", "23.72").toJSON())).commit();
        open(main, 1);
        ListView list = main.findViewById(R.id.address_List);
        assertEquals(2, list.getAdapter().getCount());
        // Row order follows the preferences map and is not fixed, so each row is identified by its
        // title before its street and latitude are checked.
        for (int row = 0; row < 2; row++) {
            StartTest.clickRow(list, row);
            boolean home = text(main, R.id.address_selected_key_title).equals("Home");
            assertEquals(home ? "Ερμού \"Α\" 5" : "Omonia", text(main, R.id.address_selected_street_title));
            assertEquals(home ? 37.97 : 37.98, GlobalObject.getAddressLatitude(), 1e-9);
        }
    }

    @Test
    public void logOutClearsTheProfileAndReturnsToTheMap() {
        signedIn();
        // The profile is also stored app-wide under PREFS_NAME, and log-out must clear it there as
        // well as in GlobalObject.
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences(GlobalObject.getPREFS_NAME(), 0);
        prefs.edit().putString("uuid", "u-1").putString("name", "Nikos").putString("phone", "+306900000001").commit();
        MainActivity main = startMain();
        open(main, 1);
        // With the menu opened signed in, row 4 is the log-out row.
        open(main, 4);
        assertEquals("", GlobalObject.getCustomerUUID());
        assertFalse(GlobalObject.isAuthenticated());
        // Joining the three values lets one assertion show that all three are empty.
        assertEquals("", prefs.getString("uuid", "") + prefs.getString("name", "") + prefs.getString("phone", ""));
        ListView menu = main.findViewById(R.id.menu_List);
        // Row 2 falls back to the sign-in label, and the map is shown again.
        assertEquals("Σύνδεση", menu.getAdapter().getItem(2));
        assertTrue(shown(main) instanceof MapFragment);
    }

    @Test
    public void contactScreenSharesTheRecommendationAndStoreLink() {
        MainActivity main = startMain();
        open(main, 3);
        assertTrue(shown(main) instanceof ContactFragment);
        main.findViewById(R.id.share).performClick();
        // Share starts a chooser. The ACTION_SEND intent it wraps carries the message, which must
        // hold the recommendation text and the store link.
        Intent send = MapScreenTest.nextStarted(main, Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        String message = send.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(message.contains(main.getString(R.string.recomended)));
        assertTrue(message.contains("https://play.google.com/store/apps/details?id=com.rennofen.client"));
    }

    @Test
    public void termsPageGivesConsentAndOkPostsPhoneAndAmount() throws ReflectiveOperationException {
        signedIn();
        MainActivity main = startMain();
        open(main, 3);
        WebView page = main.findViewById(R.id.webview_terms);
        assertEquals("https://www.terms-site.example/oroi-xrisis/", shadowOf(page).getLastLoadedUrl());

        // Sets OneSignal's private static userConsent to false by reflection, so the consent click
        // can be seen turning it true.
        Field consent = OneSignal.class.getDeclaredField("userConsent");
        consent.setAccessible(true);
        consent.setBoolean(null, false);
        main.findViewById(R.id.consent).performClick();
        assertTrue(consent.getBoolean(null));

        ((TermsFragment.JSInterface) shadowOf(page).getJavascriptInterface("jsinterface")).specialClick("ok");
        idle(0);
        assertEquals(List.of(GlobalObject.getPayments_address() + "cards_android.php phone=306900000001&name=50"), posts(page));
    }

    @Test
    public void cardsButtonPostsPhoneAndNameThenOkPostsTheAmount() {
        signedIn();
        MainActivity main = startMain();
        main.findViewById(R.id.cards_btn).performClick();
        idle(0);
        assertTrue(shown(main) instanceof CardFragment);
        WebView page = (WebView) shown(main).getView();
        // Opening the cards page posts the name. The bridge's "ok" then adds a second post to the
        // same URL with the amount in that field, and both posts stay in order.
        String cards = GlobalObject.getPayments_address() + "cards_android.php phone=306900000001&name=";
        assertEquals(List.of(cards + "Nikos"), posts(page));
        ((CardFragment.JSInterface) shadowOf(page).getJavascriptInterface("jsinterface")).specialClick("ok");
        idle(0);
        assertEquals(List.of(cards + "Nikos", cards + "50"), posts(page));
    }
}
