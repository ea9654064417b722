/*
 * Robolectric tests of start-up and the side menu. They cover the splash screen copying the stored
 * profile from PREFS_NAME into GlobalObject and launching MainActivity, the menu rows signed out
 * and signed in, and recreation bringing back the map. clickRow is shared with MenuScreensTest. It
 * builds a row's view from the adapter and clicks it, so a row can be clicked without the list
 * having laid it out.
 */
package com.rennofen.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.provider.Settings;
import android.view.Gravity;
import android.widget.ListView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.rennofen.client.Controllers.MainActivity;
import com.rennofen.client.Controllers.SplashScreen;
import com.rennofen.client.Fragments.AddressesFragment;
import com.rennofen.client.Fragments.LoginFragment;
import com.rennofen.client.Fragments.MapFragment;
import com.rennofen.client.Utilities.GlobalObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest extends AppTestBase {

    @Test
    public void splashRestoresTheProfileAndOpensTheMap() {
        RuntimeEnvironment.getApplication().getSharedPreferences(GlobalObject.getPREFS_NAME(), 0).edit()
                .putString("uuid", "u-1").putString("phone", "+306900000001").putString("name", "Nikos")
                .putString("callid", "c1").putString("pay_amount", "0050").putString("to_pay", "true").commit();
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        // Lets the splash screen's delay pass before its effects are checked.
        idle(1500);

        assertEquals("+306900000001", GlobalObject.getCustomerPhone());
        assertEquals("Nikos", GlobalObject.getCustomerName());
        assertEquals("c1", GlobalObject.getCallid());
        assertEquals("50", GlobalObject.getPayAmount());
        assertTrue(GlobalObject.to_pay());
        assertTrue(splash.isFinishing());
        // The splash screen starts two activities in order: MainActivity first, then the
        // battery-optimisation settings request. It then finishes.
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(splash).getNextStartedActivity().getAction());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        idle(0);
        assertTrue(shown(main) instanceof MapFragment);
        assertTrue(GlobalObject.isAuthenticated());
    }

    @Test
    public void sideMenuRowsFollowTheSignInAndOpenTheirScreens() {
        MainActivity main = startMain();
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        main.findViewById(R.id.menu_btn).performClick();
        idle(1000);
        // DrawerLayout advances its slide during drawing, so one draw into a throwaway bitmap,
        // followed by an idle, lets the drawer reach the open state.
        main.getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(drawer.getWidth(), drawer.getHeight(), Bitmap.Config.ARGB_8888)));
        idle(0);
        assertTrue(drawer.isDrawerOpen(Gravity.START));
        ListView menu = main.findViewById(R.id.menu_List);
        // Signed out, row 2 is the sign-in row and opens the login screen.
        assertEquals("Σύνδεση", menu.getAdapter().getItem(2));
        clickRow(menu, 2);
        assertTrue(shown(main) instanceof LoginFragment);

        // A fresh activity started after the UUID is set shows the signed-in menu, where row 4
        // reads "Αποσύνδεση" and row 1 opens the addresses screen.
        GlobalObject.setCustomerUUID("u-2");
        main = startMain();
        menu = main.findViewById(R.id.menu_List);
        assertEquals("Αποσύνδεση", menu.getAdapter().getItem(4));
        clickRow(menu, 1);
        assertTrue(shown(main) instanceof AddressesFragment);
    }

    @Test
    public void turningTheScreenBringsTheMapBackWithoutEndingTheApp() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle(0);
        // Recreating the activity mimics turning the screen.
        controller.recreate();
        idle(0);
        assertTrue(shown(controller.get()) instanceof MapFragment);
    }

    static void clickRow(ListView list, int position) {
        // The position doubles as the row id. The idle afterwards runs any work the click handler
        // posted.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle(0);
    }
}
