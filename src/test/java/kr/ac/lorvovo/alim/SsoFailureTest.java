/*
 * Covers the SSO failure paths: a missing SSO app offers the store, state_* results follow the
 * mode and the stored tokens, state_init_fail shows a dialog whose button retries, backing out of
 * the SSO app login closes the app, and LoginActivity checks its stored settings and the returned
 * state. state() re-inits LoginManager in the chosen mode and waits for getState's callback;
 * LibraryTest uses it as well.
 */
package kr.ac.lorvovo.alim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import com.peltetor.android.sso.LoginActivity;
import com.peltetor.android.sso.LoginManager;
import com.peltetor.android.sso.data.StoreManager;
import com.peltetor.passnisso.SsoApp;

import kr.ac.lorvovo.alim.stubs.AppStart;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Job 4: SSO failures, and the state and login rules they rest on. */
public class SsoFailureTest extends AppHarness {

    /**
     * Each call re-inits the singleton, so the mode chosen here replaces the one AlimApplication
     * set.
     */
    static String state(boolean ssoApp) {
        String[] state = new String[1];
        LoginManager manager = LoginManager.getInstance();
        manager.init(app(), AppStart.sso.url(), APP_CONFIG.SSO_CLIENT_ID.getValue(), APP_CONFIG.SSO_CLIENT_SECRET.getValue(), ssoApp);
        manager.getState(app(), s -> state[0] = s);
        // getState answers asynchronously; the looper runs until the callback fills state[0].
        AppStart.runLooper(() -> state[0] != null);
        return state[0];
    }

    /**
     * Creating LoginActivity is enough to run its checks; the error code they record is then read
     * back through LoginManager.
     */
    static String loginError() {
        Robolectric.buildActivity(LoginActivity.class).create();
        return LoginManager.getInstance().getErrorCode(app());
    }

    @Test
    public void missingSsoAppOffersTheStore() {
        MainActivity main = launch(true).get();
        assertTrue(dialogTexts().contains("통합인증 앱이 설치되지 않았거나 업데이트가 필요합니다."));

        // The positive button opens the store page for the SSO app package and finishes
        // MainActivity.
        click(DialogInterface.BUTTON_POSITIVE);
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals("market://details?id=com.peltetor.passnisso", store.getDataString());
        assertTrue(main.isFinishing());
    }

    @Test
    public void stateFollowsTheSsoAppAndTheStoredTokens() {
        // Without the SSO app, the state depends only on a stored refresh token. With it, version
        // 0.9 needs an update, 1.0 while signed out is state_logout, and signing in gives
        // state_login.
        assertEquals("state_logout", state(false));
        new StoreManager(app()).setRefresh_token("stored");
        assertEquals("state_login", state(false));

        SsoApp.install(AppStart.sso, "0.9");
        assertEquals("state_version_update", state(true));
        SsoApp.install(AppStart.sso, "1.0");
        assertEquals("state_logout", state(true));
        SsoApp.signIn();
        assertEquals("state_login", state(true));
    }

    @Test
    public void failedStateShowsAnErrorDialogWhoseButtonRetries() throws Exception {
        SsoApp.install(AppStart.sso, "1.0");
        // An empty stored client secret makes the state check fail with state_init_fail; the
        // secret is restored before the retry so that the retry reaches LoginActivity.
        new StoreManager(app()).setClient_secret("");
        MainActivity main = launch(true).get();
        assertTrue(dialogTexts().contains("로그인 실패 : state_init_fail"));

        new StoreManager(app()).setClient_secret(APP_CONFIG.SSO_CLIENT_SECRET.getValue());
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(LoginActivity.class.getName(), awaitStarted(main).getComponent().getClassName());
    }

    @Test
    public void backingOutOfTheSsoAppLoginClosesTheApp() throws Exception {
        SsoApp.install(AppStart.sso, "1.0");
        MainActivity main = launch(true).get();
        LoginActivity login = startNext(main);

        SsoApp.answerLogin(login, true);
        // MainActivity finishes only after the cancelled login has been handled, so the test waits
        // for it.
        AppStart.runLooper(main::isFinishing);
        assertTrue(main.isFinishing());
    }

    @Test
    public void loginActivityReportsMissingSettingsInOrderAndAForeignState() {
        SsoApp.install(AppStart.sso, "1.0");
        StoreManager store = new StoreManager(app());
        store.setServer_basic_url("");
        store.setClient_id("");
        store.setClient_secret("");
        store.setCallback_url("");
        // The settings are checked in a fixed order (server URL, client id, client secret,
        // callback URL), and filling each one moves the error to the next.
        assertEquals("no_serverbasicurl", loginError());
        store.setServer_basic_url(AppStart.sso.url());
        assertEquals("no_clientid", loginError());
        store.setClient_id(APP_CONFIG.SSO_CLIENT_ID.getValue());
        assertEquals("no_clientsecret", loginError());
        store.setClient_secret(APP_CONFIG.SSO_CLIENT_SECRET.getValue());
        assertEquals("no_callbackurl", loginError());
        store.setCallback_url(app().getPackageName());

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).create().get();
        Intent request = shadowOf(login).getNextStartedActivityForResult().intent;
        // A result whose state differs from the one LoginActivity sent is rejected as
        // invalid_request, not as the web screen's invalid_state.
        shadowOf(login).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra("extra_code", "code").putExtra("extra_state", "other"));
        assertEquals("invalid_request", LoginManager.getInstance().getErrorCode(app()));
    }
}
