/*
 * Receives Firebase Cloud Messaging data messages and either pops up an in-app alert or posts a
 * system notification, and forwards refreshed tokens to the app by local broadcast. Each message
 * goes from onMessageReceived to sendNotification. That method first uses isAppIsInBackground and
 * a stored popup preference to pick a path. In the foreground popup path it vibrates and starts
 * CPAlertActivity with the message fields. In every other case it builds a notification under the
 * shared id kNOTIFICATION_ID, which opens MainActivity when tapped.
 */
package com.google.fcm;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.content.ContextCompat;

import com.mimeria.util.CPLogger;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kr.ac.lorvovo.alim.APP_CONFIG;
import kr.ac.lorvovo.alim.CPAlertActivity;
import kr.ac.lorvovo.alim.MainActivity;
import kr.ac.lorvovo.alim.R;

import static kr.ac.lorvovo.alim.APP_CONFIG.FCM_BODY;
import static kr.ac.lorvovo.alim.APP_CONFIG.FCM_INFO;
import static kr.ac.lorvovo.alim.APP_CONFIG.FCM_MESSAGE_ID;
import static kr.ac.lorvovo.alim.APP_CONFIG.FCM_SENDER_ID;
import static kr.ac.lorvovo.alim.APP_CONFIG.FCM_TITLE;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    /**
     * Every notification is posted under this one id, so a newer push replaces the notification
     * left by an older one instead of adding a second.
     */
    public static int kNOTIFICATION_ID = 0x102;

    public MyFirebaseMessagingService() {
        super();
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage){
        // Title, body and ids are all read from the data map, so pushes are expected to carry
        // their content as data fields rather than as a notification payload.
        this.sendNotification(remoteMessage.getData());
        CPLogger.log("푸시정보",remoteMessage.getData().toString());
    }

    // 새 FCM 토큰을 MainActivity 의 tokenReceiver 로 전달
    @Override
    public void onNewToken(String token) {
        // The action string must match the filter that the receiving side registers.
        // LocalBroadcastManager delivers only inside this app's process.
        Intent intent = new Intent("tokenReceiver");
        intent.putExtra(APP_CONFIG.DEVICE_TOKEN.getValue(), token);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private boolean isAppIsInBackground(Context context) {
        // Starts as true, so the app counts as in the background unless a matching foreground
        // entry is found.
        boolean isInBackground = true;
        ActivityManager am = (ActivityManager) context.getSystemService(ACTIVITY_SERVICE);
        // API 21 and later check process importance. Older releases use the package of the single
        // top running task instead.
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
            List<ActivityManager.RunningAppProcessInfo> runningProcesses = am.getRunningAppProcesses();
            for(ActivityManager.RunningAppProcessInfo processInfo : runningProcesses) {
                if(processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    // A process can host several packages, so the app's own package is looked for
                    // anywhere in the list.
                    for(String activeProcess : processInfo.pkgList) {
                        if(activeProcess.equals(context.getPackageName())) {
                            isInBackground = false;
                        }
                    }
                }
            }
        }
        else {
            List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
            // Reads the first entry of a list requested with a limit of 1, which is the topmost
            // task.
            ComponentName componentInfo = taskInfo.get(0).topActivity;
            if(componentInfo.getPackageName().equals(context.getPackageName())) {
                isInBackground = false;
            }
        }

        return isInBackground;
    }

    private int getNotificationIcon() {
        // Returns ic_noti on Lollipop (API 21) and later, and the launcher icon on older releases.
        boolean useWhiteIcon = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
        return useWhiteIcon ? R.mipmap.ic_noti : R.mipmap.ic_launcher;
    }

    private void sendNotification(Map<String, String> data) {

        Boolean isBackground = isAppIsInBackground(getApplicationContext());
        CPLogger.log("isBackground",isBackground.toString());

        // Unboxes the Boolean. Only a foreground app can reach the popup path; a background app
        // always falls through to the notification.
        if (isBackground == false) {
            // The preferences file is named after the package. A missing PUSH_POPUP_YN entry
            // defaults to "Y", so the popup is on until some other value is stored. The comparison
            // is case-sensitive, so "y" turns it off.
            SharedPreferences pref = getApplicationContext().getSharedPreferences(getPackageName(), MODE_PRIVATE);
            String showPop = pref.getString(APP_CONFIG.PUSH_POPUP_YN.getValue(), "Y");
            CPLogger.log("showPop","["+showPop+"]");
            if (showPop.equals("Y")) {

                Vibrator v = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    //deprecated in API 26
                    v.vibrate(VibrationEffect.createOneShot(1000, VibrationEffect.DEFAULT_AMPLITUDE));
                } else {
                    // The pattern means no delay, then 1000 ms of vibration; repeat index -1 plays
                    // it once. This matches the one-shot effect used on API 26 and later.
                    v.vibrate(new long[]{0, 1000}, -1);
                }

                Intent intent = new Intent(this, CPAlertActivity.class);
                // Only these four fields are copied. A key absent from the push is stored with a
                // null value.
                Map<String, String> FCMInfo = new HashMap<String, String>();
                FCMInfo.put(FCM_TITLE.getValue(), data.get(FCM_TITLE.getValue()));
                FCMInfo.put(FCM_BODY.getValue(), data.get(FCM_BODY.getValue()));
                FCMInfo.put(FCM_SENDER_ID.getValue(), data.get(FCM_SENDER_ID.getValue()));
                FCMInfo.put(FCM_MESSAGE_ID.getValue(), data.get(FCM_MESSAGE_ID.getValue()));

                // The cast selects the Serializable overload of putExtra, so the receiving
                // activity must read FCM_INFO back as a HashMap.
                intent.putExtra(FCM_INFO.getValue(), (HashMap) FCMInfo);
                // Required because the activity is started from a Service context, not from an
                // Activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                // The popup replaces the system notification; nothing is posted in this case.
                return;
            }
        }
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        Intent intent = new Intent(this, MainActivity.class);
        // If MainActivity is already in the task, the activities above it are cleared and that
        // instance receives the intent rather than a new instance being created.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(FCM_SENDER_ID.getValue(),data.get(FCM_SENDER_ID.getValue()));
        intent.putExtra(FCM_MESSAGE_ID.getValue(),data.get(FCM_MESSAGE_ID.getValue()));
        // FLAG_ONE_SHOT lets this PendingIntent be sent only once; FLAG_UPDATE_CURRENT gives a
        // PendingIntent still pending from an earlier push this push's extras.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder mBuilder = null;
        // From API 26 a notification needs a channel. Creating a channel whose id already exists
        // keeps its existing importance, lights and vibration, so changes to these settings do not
        // reach devices that already have the channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(getString(R.string.NotificationId_smartAlim), getString(R.string.NotificationName_smartAlim), NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription(getString(R.string.NotificationDesc_smartAlim));
            channel.enableLights(true);
            channel.setLightColor(Color.GREEN);
            channel.enableVibration(true);
            channel.setVibrationPattern(new long[]{100, 200, 100, 200});
            // On a secure lock screen, the notification's content is hidden.
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

            mNotificationManager.createNotificationChannel(channel);

            // On API 26 and later the channel's light, vibration and sound settings apply; the
            // builder's setLights, setVibrate and setSound values govern only the older branch.
            mBuilder = new NotificationCompat.Builder(this, channel.getId())
                    .setSmallIcon(R.mipmap.ic_noti)
                    .setColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary))
                    .setContentTitle(data.get(FCM_TITLE.getValue()))
                    .setContentText(data.get(FCM_BODY.getValue()))
                    .setAutoCancel(true)
                    .setLights(Color.BLUE, 500, 500)
                    .setVibrate(new long[]{0, 1000})
                    .setSound(defaultSoundUri)
                    .setContentIntent(contentIntent);
        } else {
            mBuilder = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.mipmap.ic_noti)
                    .setColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary))
                    .setContentTitle(data.get(FCM_TITLE.getValue()))
                    .setContentText(data.get(FCM_BODY.getValue()))
                    .setAutoCancel(true)
                    .setLights(Color.BLUE, 500, 500)
                    .setVibrate(new long[]{0, 1000})
                    .setSound(defaultSoundUri)
                    .setContentIntent(contentIntent);
        }
        // Below Lollipop the launcher bitmap is also shown as the large icon.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            mBuilder.setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher));
        }

        CPLogger.log("PowerManager", "before");
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // FULL_WAKE_LOCK together with ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is
        // acquired.
        @SuppressLint("InvalidWakeLockTag") PowerManager.WakeLock wl = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK |
                PowerManager.ACQUIRE_CAUSES_WAKEUP, "tag:NotificationWake");
        // The 5000 ms timeout releases the lock on its own even if release is never reached. The
        // release after notify ends it sooner.
        wl.acquire(5000);
        CPLogger.log("PowerManager", "after");
        mNotificationManager.notify(kNOTIFICATION_ID, mBuilder.build());
        wl.release();
    }
}
