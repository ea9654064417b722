// Stand-in for the OneSignal SDK's com.onesignal.OneSignal (no OneSignal servers on this host).
package com.onesignal;

import android.util.Log;

import org.json.JSONObject;

import java.util.Collections;

public final class OneSignal {
    public enum LOG_LEVEL {
        VERBOSE(Log.VERBOSE);

        final int priority;

        LOG_LEVEL(int priority) {
            this.priority = priority;
        }
    }

    public interface OSExternalUserIdUpdateCompletionHandler {
        void onSuccess(JSONObject results);

        void onFailure(ExternalIdError error);
    }

    public static class ExternalIdError {
    }

    private static String externalUserId;
    private static boolean userConsent;

    private OneSignal() {
    }

    /** Keeps the id and answers at once that the push channel took it. */
    public static void setExternalUserId(String externalId, OSExternalUserIdUpdateCompletionHandler handler) {
        externalUserId = externalId;
        handler.onSuccess(new JSONObject(Collections.singletonMap("push", Collections.singletonMap("success", true))));
    }

    public static void onesignalLog(LOG_LEVEL level, String message) {
        Log.println(level.priority, "OneSignal", message);
    }

    public static void provideUserConsent(boolean consent) {
        userConsent = consent;
    }
}
