package com.peltetor.passnisso;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import java.util.UUID;

import kr.ac.lorvovo.alim.stubs.SsoServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * Stand-in for the SSO app com.peltetor.passnisso, and what Android does between it and this app:
 * installs it in Robolectric's package manager (launch intent, version name, provider), holds its
 * device id and its signed-in user's id token, and runs RpLoginActivity for LoginActivity's
 * request, handing the result back.
 */
public class SsoApp {
    public static final String PACKAGE = "com.peltetor.passnisso";
    public static final String USER = "testuser";
    static SsoServer server;
    static String devId;
    static String idToken;

    public static void install(SsoServer sso, String versionName) {
        server = sso;
        devId = UUID.randomUUID().toString();
        idToken = null;
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        info.versionName = versionName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = PACKAGE;
        ShadowPackageManager packageManager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packageManager.installPackage(info);
        ComponentName launcher = new ComponentName(PACKAGE, RpLoginActivity.class.getName());
        packageManager.addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        packageManager.addIntentFilterForActivity(launcher, filter);
        Robolectric.setupContentProvider(SsoAppProvider.class, "com.peltetor.passnisso.data.provider");
    }

    /** Signs the SSO app's user in on the SSO server. */
    public static void signIn() {
        idToken = server.signIn(USER, devId);
    }

    /**
     * Answers the login screen request that the activity started: the SSO app's login screen runs
     * and its result goes back, or, when backed out of, no data.
     */
    public static void answerLogin(Activity requester, boolean backOut) {
        ShadowActivity.IntentForResult request = shadowOf(requester).getNextStartedActivityForResult();
        if (backOut) {
            shadowOf(requester).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
            return;
        }
        ActivityController<RpLoginActivity> login = Robolectric.buildActivity(RpLoginActivity.class, request.intent).create();
        ShadowActivity shadow = shadowOf(login.get());
        shadowOf(requester).receiveResult(request.intent, shadow.getResultCode(), shadow.getResultIntent());
    }
}
