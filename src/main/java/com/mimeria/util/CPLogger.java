/*
 * Debug logging helper. log writes a numbered block of four Log.d lines framed by the title, but
 * only while release is false. The three-argument overload instead shows msg as a long Toast on
 * the activity's UI thread.
 */
package com.mimeria.util;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

public class CPLogger {
    public static String TAG = "CPLogger";
    private static int INDEX = 0;
    public static boolean release;

    public static void log(String title, String msg) {
        if (release == false) {
            Log.d(TAG, "LogIndex :: " + INDEX);
            Log.d(TAG, "=============" + title + "=================");
            Log.d(TAG, msg);
            Log.d(TAG, "============" + title + "-END============");
            INDEX++;
        }
    }

    public static void log(String title, final String msg, final Activity activity) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
            }
        });
    }
}
