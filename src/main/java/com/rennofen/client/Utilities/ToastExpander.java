package com.rennofen.client.Utilities;

import android.os.CountDownTimer;
import android.widget.Toast;

/**
 * Keeps a toast on screen longer than Toast's own durations by showing it again every second
 * until the time is up.
 */
public class ToastExpander {

    public static void showFor(final Toast toast, final long durationInMilliSeconds) {
        toast.show();
        new CountDownTimer(durationInMilliSeconds, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                toast.show();
            }

            @Override
            public void onFinish() {
                toast.cancel();
            }
        }.start();
    }
}
