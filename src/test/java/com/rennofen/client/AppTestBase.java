package com.rennofen.client;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.rennofen.client.Controllers.MainActivity;
import com.rennofen.client.Utilities.GlobalObject;

import org.junit.Before;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Starts the app's MainActivity as the host does and waits on the main looper. */
public abstract class AppTestBase {

    @Before
    public void signedOut() {
        GlobalObject.setCustomerUUID("");
        GlobalObject.setCustomerPhone("");
        GlobalObject.setCustomerName("");
        GlobalObject.setAuthenticated(false);
        GlobalObject.setTaxiCall(false);
        GlobalObject.set_waitAnswer(false);
        GlobalObject.set_to_pay(false);
        GlobalObject.setBooting(false);
    }

    protected static MainActivity startMain() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(0);
        return activity;
    }

    protected static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper until the condition holds (answers from the servers come on other threads). */
    protected static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
            idle(10);
        }
    }

    /** The markers on the map stand-in (it has no getter, like the real map). */
    @SuppressWarnings("unchecked")
    protected static List<Marker> markers(GoogleMap map) throws ReflectiveOperationException {
        Field field = GoogleMap.class.getDeclaredField("markers");
        field.setAccessible(true);
        return (List<Marker>) field.get(map);
    }

    protected static Fragment shown(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.frame_container);
    }
}
