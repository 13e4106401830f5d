/*
 * Drives the library's LoginWebViewActivity by hand. The test reads the authorize URL the web view
 * loaded, asks the SSO host for the redirect itself, and passes that URL to the web view client's
 * onPageStarted, which must end the screen with a result. The first test sends that result back
 * into LoginActivity, so the LoginHandler hears success and tokens are stored. The other tests
 * check a foreign state, an error callback, an unrelated address, the server's error page and a
 * lost network.
 */
package kr.ac.lorvovo.alim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.webkit.WebView;

import com.peltetor.android.sso.LoginActivity;
import com.peltetor.android.sso.LoginHandler;
import com.peltetor.android.sso.LoginManager;
import com.peltetor.android.sso.data.StoreManager;
import com.peltetor.android.sso.view.LoginWebViewActivity;

import java.net.HttpURLConnection;
import java.net.URL;

import kr.ac.lorvovo.alim.stubs.AppStart;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

/** Job 5: the library's web-view login screen, without the SSO app. */
public class LoginWebViewTest extends AppHarness {

    static LoginWebViewActivity open(Intent request) {
        return Robolectric.buildActivity(LoginWebViewActivity.class, request).setup().get();
    }

    static WebView view(Activity activity) {
        return activity.findViewById(com.peltetor.android.sso.R.id.webView);
    }

    /** The page the web view is sent to after the authorize URL: the server's redirect, resolved. */
    static String callback(Activity webLogin) throws Exception {
        // Redirects are turned off so the Location header can be read; it is resolved against the
        // authorize URL in case it is relative.
        URL authorize = new URL(shadowOf(view(webLogin)).getLastLoadedUrl());
        HttpURLConnection connection = (HttpURLConnection) authorize.openConnection();
        connection.setInstanceFollowRedirects(false);
        return new URL(authorize, connection.getHeaderField("Location")).toString();
    }

    /**
     * Simulates the web view starting to load url; every caller expects this to finish the screen,
     * and gets back the result intent it set.
     */
    static Intent pageStarted(Activity webLogin, String url) {
        shadowOf(view(webLogin)).getWebViewClient().onPageStarted(view(webLogin), url, null);
        assertTrue(webLogin.isFinishing());
        return shadowOf(webLogin).getResultIntent();
    }

    /**
     * Builds the extras LoginWebViewActivity reads when it is opened without LoginActivity,
     * including the state the callback must echo back.
     */
    static Intent request(String state) {
        return new Intent().putExtra("extra_server_basic_url", AppStart.sso.url())
                .putExtra("extra_client_id", APP_CONFIG.SSO_CLIENT_ID.getValue())
                .putExtra("extra_callback_url", "kr.ac.lorvovo.alim").putExtra("extra_state", state);
    }

    @Test
    public void webViewLoginReturnsTheCodeAndTheTokensAreStored() throws Exception {
        MainActivity main = launch(false).get();
        // Passing false here, unlike AlimApplication's true, sends this login through the web view
        // instead of the SSO app.
        LoginManager.getInstance().init(main, AppStart.sso.url(), APP_CONFIG.SSO_CLIENT_ID.getValue(), APP_CONFIG.SSO_CLIENT_SECRET.getValue(), false);
        // A one-element array lets the anonymous handler store the result; null means the handler
        // has not run yet.
        Boolean[] result = new Boolean[1];
        LoginManager.getInstance().startLoginActivity(main, new LoginHandler() {
            @Override
            public void run(boolean success) {
                result[0] = success;
            }
        });
        LoginActivity login = startNext(main);
        // LoginActivity asks for the web login with startActivityForResult; the test opens that
        // intent itself and later returns the result by hand.
        ShadowActivity.IntentForResult request = shadowOf(login).getNextStartedActivityForResult();
        LoginWebViewActivity webLogin = open(request.intent);
        assertTrue(shadowOf(view(webLogin)).getLastLoadedUrl().startsWith(AppStart.sso.url() + "/usr/oauth/login/authorize?"));

        Intent answer = pageStarted(webLogin, callback(webLogin));
        // Delivers the web screen's result code and intent to LoginActivity, as Android would when
        // the screen finishes.
        shadowOf(login).receiveResult(request.intent, shadowOf(webLogin).getResultCode(), answer);
        AppStart.runLooper(() -> result[0] != null);
        assertEquals(Boolean.TRUE, result[0]);
        assertNotNull(new StoreManager(app()).getAccess_token());
    }

    @Test
    public void callbackWithAnotherStateOrAnErrorReturnsTheError() throws Exception {
        LoginWebViewActivity webLogin = open(request("sent"));
        // Only the state is swapped and the code stays valid, so invalid_state can only come from
        // the state check.
        String foreign = callback(webLogin).replace("state=sent", "state=other");
        assertEquals("invalid_state", pageStarted(webLogin, foreign).getStringExtra("extra_error"));

        webLogin = open(request("sent"));
        // A callback with error=access_denied passes that error through as the result.
        String denied = AppStart.sso.url() + "/usr/oauth/login/kr.ac.lorvovo.alim?error=access_denied";
        assertEquals("access_denied", pageStarted(webLogin, denied).getStringExtra("extra_error"));

        webLogin = open(request("sent"));
        // Appending 0 to the host URL gives a different address, so a URL there that merely
        // carries a code and state does not end the screen.
        shadowOf(view(webLogin)).getWebViewClient().onPageStarted(view(webLogin), AppStart.sso.url() + "0/cb?code=c&state=sent", null);
        assertFalse(webLogin.isFinishing());
    }

    @Test
    public void errorPageAndLostNetworkEndTheScreen() {
        LoginWebViewActivity webLogin = open(request("sent"));
        // Loading the server's error_500 page ends the screen with server_error and
        // RESULT_CANCELED.
        assertEquals("server_error", pageStarted(webLogin, AppStart.sso.url() + "/common/error_500.do").getStringExtra("extra_error"));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(webLogin).getResultCode());

        webLogin = open(request("sent"));
        // With no active network, a load error must show NetworkState's offline dialog and also
        // finish the screen.
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        shadowOf(view(webLogin)).getWebViewClient().onReceivedError(view(webLogin), -2, "offline", AppStart.sso.url());
        assertTrue(dialogTexts().contains("네트워크에 연결되어 있지 않습니다."));
        assertTrue(webLogin.isFinishing());
    }
}
