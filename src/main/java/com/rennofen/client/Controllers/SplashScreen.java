/*
 * Shows a short animated splash, and on Android 6.0 and later asks the system to exempt the app
 * from battery optimization. At 1500 ms it copies any saved customer session from shared
 * preferences into the static fields of GlobalObject, then opens MainActivity and closes itself.
 * The exit animations are posted on one handler and the navigation on nextHandler, and onDestroy
 * clears only nextHandler.
 */
package com.rennofen.client.Controllers;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.widget.ImageView;
import android.widget.TextView;

import com.rennofen.client.R;
import com.rennofen.client.Utilities.GlobalObject;

public class SplashScreen extends Activity{
    /**
     * Kept as a field so onDestroy can remove the pending navigation callback.
     */
    private Handler nextHandler;

    /**
     * Called when the activity is first created.
     */


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_screen);

        final TextView mercedesText = findViewById(R.id.splash_mercedes_text);
        final TextView clubText = findViewById(R.id.splash_club_text);
        final ImageView image = findViewById(R.id.splash_icon);

        // The icon starts at -70 degrees, spins to 70 in 400 ms, then turns back to 0 at 1200 ms.
        image.setRotation(-70);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            Intent intent = new Intent();
            String packageName = getPackageName();
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            // The system prompt is launched only when the app is not already exempt, and the
            // splash timers keep running behind it.
            if (!pm.isIgnoringBatteryOptimizations(packageName)) {
                intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                intent.setData(Uri.parse("package:" + packageName));
                startActivity(intent);
            }
        }

        // The text starts 1000 pixels to the left and slides in to its layout position over 400
        // ms.
        clubText.setTranslationX(-1000);
        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(clubText,"translationX",0);
        objectAnimator.setDuration(400);
        objectAnimator.start();
        ObjectAnimator objectRotAnimator = ObjectAnimator.ofFloat(image,"rotation",70);
        objectRotAnimator.setDuration(400);
        objectRotAnimator.start();
        Handler startAnimationHandler = new Handler(Looper.getMainLooper());
        // The exit animations run from 1200 ms to 1600 ms, so they are still running when
        // navigation fires at 1500 ms.
        startAnimationHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(image,"rotation",0);
                objectAnimator.setDuration(400);
                objectAnimator.start();
                ObjectAnimator objectAnimator2 = ObjectAnimator.ofFloat(clubText,"translationX",1000);
                objectAnimator2.setDuration(400);
                objectAnimator2.start();

                ObjectAnimator objectAnimator3 = ObjectAnimator.ofFloat(mercedesText,"translationX",-1000);
                objectAnimator3.setDuration(400);
                objectAnimator3.start();
            }
        }, 1200);


        nextHandler = new Handler(Looper.getMainLooper());
        nextHandler.postDelayed(new Runnable(){
            @Override
            public void run() {

                GlobalObject.setBooting(true);

                // Other code reads settings and editor through GlobalObject, so both are assigned
                // before any reads below.
                GlobalObject.settings = getSharedPreferences(GlobalObject.getPREFS_NAME(), Context.MODE_PRIVATE);
                GlobalObject.editor = GlobalObject.settings.edit();

                // An empty or missing uuid means no saved customer, so restoring is skipped and
                // the GlobalObject customer fields keep their current values.
                if(!GlobalObject.settings.getString("uuid", "").equals("")){
                    String userID = GlobalObject.settings.getString("uuid", "" );
                    String phone = GlobalObject.settings.getString("phone", "" );
                    String name = GlobalObject.settings.getString("name", "" );
                    String callid = GlobalObject.settings.getString("callid", "" );
                    String pay_amount = GlobalObject.settings.getString("pay_amount", "0");
                    String to_pay = GlobalObject.settings.getString("to_pay", "false");
                    GlobalObject.setCustomerName(name);
                    GlobalObject.setCustomerPhone(phone);
                    GlobalObject.setCustomerUUID(userID);
                    GlobalObject.setCallID(callid);
                    // Strips leading zeros but always keeps the final character, so "007" becomes
                    // "7" and "000" becomes "0".
                    GlobalObject.setPay_amount(pay_amount.replaceFirst("^0+(?!$)", ""));
                    // parseBoolean returns true only for "true" in any letter case, and false for
                    // anything else.
                    GlobalObject.set_to_pay(Boolean.parseBoolean(to_pay));
                    // The stored phone number also serves as the external user id.
                    GlobalObject.setexternalUserId(phone);

                }

                Intent openMainActivity= new Intent(getApplicationContext(), MainActivity.class);
                startActivity(openMainActivity);
                // finish removes the splash from the back stack, so pressing back in MainActivity
                // does not return here.
                finish();

            }
        }, 1500);
    }

    @Override
    protected void onDestroy() {
        // Leaving the splash before its 1500 ms must not open MainActivity afterwards.
        nextHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
