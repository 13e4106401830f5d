package kr.ac.lorvovo.alim;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.WebView;

import com.peltetor.android.sso.data.StoreManager;

import kr.ac.lorvovo.alim.stubs.AppStart;
import kr.ac.lorvovo.alim.stubs.PostRecordingWebView;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** What the tests share: the hosts of AppStart, the app's preferences, launching and reading screens. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PostRecordingWebView.class)
public abstract class AppHarness {
    @BeforeClass
    public static void hosts() throws Exception {
        AppStart.startHosts();
    }

    /** StoreManager and LocalBroadcastManager keep one instance a process; the next test's application makes its own. */
    @After
    public void forgetProcess() {
        ReflectionHelpers.setStaticField(StoreManager.class, "mPref", null);
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        AppStart.site.status = 200;
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static SharedPreferences prefs() {
        return app().getSharedPreferences(app().getPackageName(), Context.MODE_PRIVATE);
    }

    /** MainActivity launched from the manifest; with pushAnswered, the push question was answered "Y" before. */
    static ActivityController<MainActivity> launch(boolean pushAnswered) {
        if (pushAnswered) prefs().edit().putString(APP_CONFIG.PUSH_YN.getValue(), "Y").commit();
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /**
     * The next screen named by its class that `from` asks for, once the main looper and the app's threads
     * have run; the SSO app link that each state check opens first names none.
     */
    static Intent awaitStarted(Activity from) {
        AppStart.runLooper(() -> shadowOf(from).peekNextStartedActivity() != null && shadowOf(from).peekNextStartedActivity().getComponent() != null);
        return shadowOf(from).getNextStartedActivity();
    }

    /** Starts, as Android would, the next activity that `from` asks for. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T startNext(Activity from) throws Exception {
        Intent intent = awaitStarted(from);
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static PostRecordingWebView web(Activity activity) {
        return Shadow.extract((WebView) activity.findViewById(R.id.myWebView));
    }

    static String dialogTexts() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? AppStart.texts(dialog.getWindow().getDecorView()) : "";
    }

    static void click(int button) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof android.app.AlertDialog) ((android.app.AlertDialog) dialog).getButton(button).performClick();
        else ((android.support.v7.app.AlertDialog) dialog).getButton(button).performClick();
        AppStart.runLooper(() -> true);
    }
}
