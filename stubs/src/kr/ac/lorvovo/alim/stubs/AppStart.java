package kr.ac.lorvovo.alim.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.peltetor.passnisso.SsoApp;

import java.util.function.BooleanSupplier;

import kr.ac.lorvovo.alim.APP_CONFIG;
import kr.ac.lorvovo.alim.MainActivity;
import kr.ac.lorvovo.alim.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start: does the host's part under Robolectric and no more. It starts the stand-in servers and
 * points alim.domain and alim.sso at them, installs the SSO app stand-in, launches MainActivity as a
 * phone would, lets the main looper run and prints what the screen shows.
 * Run: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PostRecordingWebView.class)
public class AppStart {
    public static SsoServer sso;
    public static WebSite site;

    /** Starts the stand-in servers once, before the app reads its settings. */
    @BeforeClass
    public static void startHosts() throws Exception {
        if (sso != null) return;
        sso = new SsoServer();
        site = new WebSite();
        System.setProperty("alim.sso", sso.url());
        System.setProperty("alim.domain", site.url());
        sso.addClient(APP_CONFIG.SSO_CLIENT_ID.getValue(), APP_CONFIG.SSO_CLIENT_SECRET.getValue());
    }

    @Test
    public void start() {
        SsoApp.install(sso, "1.0");
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        runLooper(() -> false);
        System.out.println(screen(activity));
    }

    /** Lets the main looper run, with the app's worker threads, until the condition holds (five seconds at most). */
    public static void runLooper(BooleanSupplier condition) {
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** What the screen shows: the open dialog's texts and buttons, the web view's last URL and POST. */
    public static String screen(Activity activity) {
        StringBuilder out = new StringBuilder("screen: " + activity.getClass().getSimpleName() + (activity.isFinishing() ? " (finished)" : ""));
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            out.append("\ndialog:").append(texts(dialog.getWindow().getDecorView()));
        }
        WebView webView = activity.findViewById(R.id.myWebView);
        if (webView != null) {
            PostRecordingWebView shadow = Shadow.extract(webView);
            out.append("\nweb view URL: ").append(shadow.getLastLoadedUrl());
            out.append("\nweb view POST: ").append(shadow.lastPostUrl).append(" ").append(shadow.lastPostData);
        }
        return out.toString();
    }

    /** The visible texts under a view, each in brackets. */
    public static String texts(View view) {
        if (view.getVisibility() != View.VISIBLE) return "";
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            return text.length() == 0 ? "" : " [" + text + "]";
        }
        StringBuilder out = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out.toString();
    }
}
