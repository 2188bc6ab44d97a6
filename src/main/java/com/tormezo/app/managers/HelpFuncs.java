/*
 * Stateless static helpers: a device identifier that is also stored in Preferences, toasts and a
 * short vibration, a logged-in test on the stored user id, dp-to-pixel conversion, and rewriting
 * of particular https links to http.
 */
package com.tormezo.app.managers;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Vibrator;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.arasthel.asyncjob.AsyncJob;

public class HelpFuncs {
    /**
     * Returns ANDROID_ID followed by the telephony device id. The second part is left off when
     * READ_PHONE_STATE is not granted, the service is absent, or the lookup throws or returns
     * null. Each call also stores the result under "device_id".
     */
    public static String getDeviceID(Context context) {
        TelephonyManager telephonyManager  = ( TelephonyManager ) context.getSystemService(Context.TELEPHONY_SERVICE);
        String deviceID = "";
        try {
            deviceID = (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) ? "" : (telephonyManager != null) ? telephonyManager.getDeviceId() : "";
        } catch (Exception e) {
            e.printStackTrace();
        }
        String android_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        deviceID = android_id + (deviceID != null ? deviceID : "");
        Preferences.setValue(context, "device_id", deviceID);
        return deviceID;
    }

    /**
     * Posting through AsyncJob lets callers on background threads show a toast, which is then
     * created on the main thread.
     */
    public static void showLongToastInMainThread(final Context context, final String toastText) {
        AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
            @Override
            public void doInUIThread() {
                Toast.makeText(context, toastText, Toast.LENGTH_LONG).show();
            }
        });
    }

    public static void showShortToastInMainThread(final Context context, final String toastText) {
        AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
            @Override
            public void doInUIThread() {
                Toast.makeText(context, toastText, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public static void fastVibrate(Context context) {
        Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        // Вибрируем 50 мс
        v.vibrate(50);
    }

    public static boolean isUserLogged(Context context) {
        // A missing user_id reads as 0, so no stored id and a stored 0 both count as logged out.
        Integer userID = Preferences.getValue(context, "user_id", 0);
        return userID != 0;
    }

    public static int getPixelsFromDP(Context context, int dp) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the cast rounds to nearest: 5 dp at density 1.5 is 7.5, plus 0.5 gives
        // 8, where a plain cast would give 7.
        int pixels = (int) (dp * scale + 0.5f);
        return pixels;
    }

    /**
     * String.replace changes every match in the string, not only a leading one; links to other
     * hosts come back unchanged.
     */
    public static String HttpsToHttp(String url) {
        // Handles the form where the colon is written as the HTML entity &#58; as well as the
        // plain one.
        url = url.replace("https&#58;//fotoseif", "http&#58;//fotoseif");
        url = url.replace("https://fotoseif", "http://fotoseif");
        return url;
    }
}
