/*
 * Tests the FCM service with a launched MainActivity. A new token is posted to PUSH_REGIST and
 * saved only when the post succeeds. A push in the foreground vibrates and opens CPAlertActivity;
 * a push in the background, or with popups turned off, becomes a notification. Both the popup and
 * the notification must make the running MainActivity load the FCM_LINK page for the sender and
 * post the read to PUSH_READ, with the device id taken from ANDROID_ID.
 */
package kr.ac.lorvovo.alim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Vibrator;
import android.provider.Settings;

import com.google.fcm.MyFirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Collections;
import java.util.Map;

import kr.ac.lorvovo.alim.stubs.AppStart;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Jobs 8, 9 and 10: the push token, and pushes in the foreground and in the background. */
public class PushTest extends AppHarness {
    /**
     * Set as ANDROID_ID before launch; both the register post and the read post must carry it as
     * device_id.
     */
    static final String DEVICE = "device-7f3a";

    static ActivityController<MainActivity> launchOnDevice() {
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE);
        return launch(false);
    }

    static MyFirebaseMessagingService service() {
        return Robolectric.setupService(MyFirebaseMessagingService.class);
    }

    static void newToken(String token) {
        service().onNewToken(token);
        AppStart.runLooper(() -> true);
    }

    /**
     * Sets the importance of the app's process; the tests expect the service to pick the popup or
     * a notification from it.
     */
    static void inForeground(boolean foreground) {
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.processName = app().getPackageName();
        process.pkgList = new String[] {app().getPackageName()};
        process.importance = foreground ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                : ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
    }

    /**
     * Builds the payload with APP_CONFIG's push-data keys and hands it to the service the way FCM
     * would.
     */
    static void push(String senderId) {
        Bundle data = new Bundle();
        data.putString("title", "휴강 안내");
        data.putString("body", "내일 1교시 휴강");
        data.putString("sender_id", senderId);
        data.putString("message_id", "M200");
        service().onMessageReceived(new RemoteMessage(data));
    }

    /** The push's link opened in the running MainActivity: the page loads and the read is reported. */
    static void assertOpened(ActivityController<MainActivity> main, Intent open) throws Exception {
        // Hands the intent to the already running MainActivity rather than starting a new one.
        main.newIntent(open);
        // Worked example: the site URL followed by /alim/view.do?sender_id= and then S100.
        assertEquals(AppStart.site.url() + APP_CONFIG.FCM_LINK.getValue() + "S100", web(main.get()).getLastLoadedUrl());
        Map<String, String> read = AppStart.site.takePost(APP_CONFIG.PUSH_READ.getValue());
        assertEquals("S100", read.get("sender_id"));
        assertEquals("M200", read.get("message_id"));
        assertEquals(DEVICE, read.get("device_id"));
    }

    @Test
    public void newTokenIsRegisteredWithThePushServer() throws Exception {
        launchOnDevice();
        newToken("token-1");
        Map<String, String> regist = AppStart.site.takePost(APP_CONFIG.PUSH_REGIST.getValue());
        assertEquals("token-1", regist.get("device_token"));
        assertEquals(DEVICE, regist.get("device_id"));
        AppStart.runLooper(() -> "token-1".equals(prefs().getString("device_token", "")));
        assertEquals("token-1", prefs().getString("device_token", ""));
    }

    @Test
    public void onlyAChangedTokenIsRegisteredAndAFailureStoresNothing() throws Exception {
        launchOnDevice();
        // With status 500 the post is still sent, but the token must not be saved; the 500 ms
        // sleep gives a wrong save time to show up before the check.
        AppStart.site.status = 500;
        newToken("token-2");
        assertNotNull(AppStart.site.takePost(APP_CONFIG.PUSH_REGIST.getValue()));
        Thread.sleep(500);
        assertEquals("", prefs().getString("device_token", ""));

        AppStart.site.status = 200;
        newToken("token-2");
        assertEquals("token-2", AppStart.site.takePost(APP_CONFIG.PUSH_REGIST.getValue()).get("device_token"));
        AppStart.runLooper(() -> "token-2".equals(prefs().getString("device_token", "")));
        // Posting token-2 again after it was saved must send nothing, so the next post the test
        // takes has to be token-3's.
        newToken("token-2");
        newToken("token-3");
        assertEquals("token-3", AppStart.site.takePost(APP_CONFIG.PUSH_REGIST.getValue()).get("device_token"));
    }

    @Test
    public void foregroundPushVibratesAndShowsTheAlertThatOpensTheLink() throws Exception {
        ActivityController<MainActivity> main = launchOnDevice();
        inForeground(true);
        push("S100");
        // A foreground push vibrates for 1000 ms before the popup starts.
        assertEquals(1000, shadowOf((Vibrator) app().getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());

        Intent alertIntent = shadowOf(app()).getNextStartedActivity();
        CPAlertActivity alert = Robolectric.buildActivity(CPAlertActivity.class, alertIntent).setup().get();
        // The popup's texts in view order: title, body, then the close and open buttons.
        assertEquals(" [휴강 안내] [내일 1교시 휴강] [닫기] [보기]", AppStart.texts(alert.getWindow().getDecorView()));
        alert.findViewById(R.id.alertOpen).performClick();
        assertTrue(alert.isFinishing());
        assertOpened(main, shadowOf(alert).getNextStartedActivity());
    }

    @Test
    public void backgroundPushPostsANotificationThatOpensTheLink() throws Exception {
        ActivityController<MainActivity> main = launchOnDevice();
        inForeground(false);
        // Both pushes use kNOTIFICATION_ID, so the notification read back is the later one, S100,
        // and its saved intent is the one checked.
        push("S099");
        push("S100");
        Notification notification = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(MyFirebaseMessagingService.kNOTIFICATION_ID);
        assertEquals("smartAlim", notification.getChannelId());
        assertEquals("휴강 안내", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("내일 1교시 휴강", notification.extras.getString(Notification.EXTRA_TEXT));
        assertOpened(main, shadowOf(notification.contentIntent).getSavedIntent());
    }

    @Test
    public void foregroundPushWithoutPopupIsANotification() {
        launchOnDevice();
        inForeground(true);
        // Setting PUSH_POPUP_YN to N turns a foreground push into a single notification and starts
        // no popup.
        prefs().edit().putString(APP_CONFIG.PUSH_POPUP_YN.getValue(), "N").commit();
        push("S100");
        assertEquals(1, shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).size());
        assertEquals(null, shadowOf(app()).getNextStartedActivity());
    }
}
