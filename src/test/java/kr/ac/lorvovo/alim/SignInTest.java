/*
 * Checks the app's start and sign-in. On first launch the intro view and the push question appear,
 * and the state check then leads either to LoginActivity or, when the SSO app is signed in, to a
 * form POST that signs the web site in. awaitPost waits for that POST and assertSsoLogin checks
 * its fields. The last test removes the SSO app's token and checks that coming back after a stop
 * opens LoginActivity again.
 */
package kr.ac.lorvovo.alim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.net.Uri;
import android.view.View;

import com.peltetor.android.sso.LoginActivity;
import com.peltetor.passnisso.SsoApp;

import kr.ac.lorvovo.alim.stubs.AppStart;
import kr.ac.lorvovo.alim.stubs.PostRecordingWebView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

/** Jobs 1, 2, 3 and 11: the start, the sign-in through the SSO app, logged out, and back after a stop. */
public class SignInTest extends AppHarness {

    static PostRecordingWebView awaitPost(MainActivity main) {
        PostRecordingWebView web = web(main);
        AppStart.runLooper(() -> web.lastPostUrl != null);
        return web;
    }

    static void assertSsoLogin(PostRecordingWebView web) {
        assertEquals(AppStart.site.url() + APP_CONFIG.SSOLOGIN.getValue(), web.lastPostUrl);
        // The post data is form-encoded, so adding a leading ? lets Uri parse it as query
        // parameters.
        Uri form = Uri.parse("?" + web.lastPostData);
        assertEquals("android", form.getQueryParameter("os"));
        // Y comes from launch(true), which stored the push answer before start.
        assertEquals("Y", form.getQueryParameter("push_yn"));
        assertEquals("kr.ac.lorvovo.alim", form.getQueryParameter("app_id"));
        assertEquals(SsoApp.USER, form.getQueryParameter("username"));
        assertTrue(form.getQueryParameter("ssoToken").length() > 0);
    }

    @Test
    public void firstStartAsksAboutPushThenChecksTheSsoState() {
        SsoApp.install(AppStart.sso, "1.0");
        MainActivity main = launch(false).get();
        assertEquals(View.VISIBLE, main.findViewById(R.id.introView).getVisibility());
        assertFalse(PostRecordingWebView.contentsDebuggingEnabled);
        assertEquals(" [스마트알림] [푸시메시지를 수신하시겠습니까?] [거부] [수신]", dialogTexts());

        // Refusing stores N, and the state check still goes on to start LoginActivity.
        click(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("N", prefs().getString("push_yn", ""));
        assertEquals(LoginActivity.class.getName(), awaitStarted(main).getComponent().getClassName());
    }

    @Test
    public void signedInSsoAppSignsTheWebSiteIn() {
        SsoApp.install(AppStart.sso, "1.0");
        SsoApp.signIn();
        assertSsoLogin(awaitPost(launch(true).get()));
    }

    @Test
    public void loggedOutSignsInThroughTheSsoAppLoginScreen() throws Exception {
        SsoApp.install(AppStart.sso, "1.0");
        MainActivity main = launch(true).get();
        LoginActivity login = startNext(main);

        // With false the SSO app's login completes, so LoginActivity finishes and the web site
        // sign-in post follows.
        SsoApp.answerLogin(login, false);
        assertTrue(login.isFinishing());
        assertSsoLogin(awaitPost(main));
    }

    @Test
    public void backAfterAStopChecksTheStateAgain() {
        SsoApp.install(AppStart.sso, "1.0");
        SsoApp.signIn();
        ActivityController<MainActivity> controller = launch(true);
        awaitPost(controller.get());
        // Deleting the token through the SSO app's provider signs the SSO app out without
        // MainActivity being told.
        app().getContentResolver().call(Uri.parse("content://com.peltetor.passnisso.data.provider"), "delToken()", null, null);

        // A full stop and return, not only a pause, is expected to run the state check again; with
        // the token gone, it leads to LoginActivity.
        controller.pause().stop().restart().start().resume();
        assertEquals(LoginActivity.class.getName(), awaitStarted(controller.get()).getComponent().getClassName());
    }
}
