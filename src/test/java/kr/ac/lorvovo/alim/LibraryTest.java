/*
 * Calls the SSO library directly against AppStart's SSO and web hosts to check logout, refreshing
 * a token near expiry, the agent list, the error codes for connection failures, URL encoding and
 * the expires_in default. Most tests begin with signedIn, which reuses SsoFailureTest.state to put
 * real tokens in the store before the call under test.
 */
package kr.ac.lorvovo.alim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.peltetor.android.sso.LoginManager;
import com.peltetor.android.sso.connect.LoginConnect;
import com.peltetor.android.sso.connect.UrlGenerator;
import com.peltetor.android.sso.data.LoginResponse;
import com.peltetor.android.sso.data.StoreManager;
import com.peltetor.android.sso.lorvovo.AgentList;
import com.peltetor.passnisso.SsoApp;

import java.util.HashMap;
import java.util.Map;

import kr.ac.lorvovo.alim.stubs.AppStart;

import org.json.JSONObject;
import org.junit.Test;

/** Job 12: the library's calls, and the connection and data rules under them. */
public class LibraryTest extends AppHarness {
    static final String ID = APP_CONFIG.SSO_CLIENT_ID.getValue();
    static final String SECRET = APP_CONFIG.SSO_CLIENT_SECRET.getValue();

    /**
     * Installs the SSO app at version 1.0, signs it in, requires the state check to report
     * state_login, and returns a StoreManager for reading the stored tokens.
     */
    static StoreManager signedIn() {
        SsoApp.install(AppStart.sso, "1.0");
        SsoApp.signIn();
        assertEquals("state_login", SsoFailureTest.state(true));
        return new StoreManager(app());
    }

    @Test
    public void logoutEndsTheSessionClearsTokensAndTheSsoAppToken() {
        StoreManager store = signedIn();
        String idToken = store.getId_token();

        // Logout must clear both stored tokens, leave no access token and remove the id_token from
        // the SSO app's provider.
        LoginManager.getInstance().logout(app());
        assertEquals("", store.getId_token());
        assertEquals("", store.getRefresh_token());
        assertNull(store.getAccess_token());
        assertFalse(app().getContentResolver().call(Uri.parse("content://com.peltetor.passnisso.data.provider"), "getToken()", AppStart.sso.url(), null).containsKey("id_token"));
        // The id token captured before logout is refused by the server, so the session ended on
        // the server too, not only in the store.
        assertEquals("invalid_id_token", new LoginConnect().requestAppToWebToken(app(), AppStart.sso.url(), ID, SECRET, idToken).getErrorCode());
    }

    @Test
    public void accessTokenInsideTheExpiryMarginIsRefreshedForUserInfo() throws Exception {
        StoreManager store = signedIn();
        String accessToken = store.getAccess_token();
        // Setting expires_at to 500 already makes getAccess_token return null, so the next call
        // has to obtain a new token.
        store.setExpires_at(500);
        assertNull(store.getAccess_token());

        String userInfo = LoginManager.getInstance().requestUserInfo(app());
        assertEquals(SsoApp.USER, new JSONObject(userInfo).getString("user_id"));
        assertNotNull(store.getAccess_token());
        assertNotEquals(accessToken, store.getAccess_token());

        // Expiring the new token only on the server checks that requestUserInfo still returns the
        // user when the server rejects a token the store still holds as valid.
        AppStart.sso.expire(store.getAccess_token());
        userInfo = LoginManager.getInstance().requestUserInfo(app());
        assertEquals(SsoApp.USER, new JSONObject(userInfo).getString("user_id"));
    }

    @Test
    public void agentListIsTheUsersListOrAnErrorCode() throws Exception {
        StoreManager store = signedIn();
        AppStart.sso.addAgent(SsoApp.USER, "agent-lib");
        JSONObject list = new JSONObject(AgentList.getInstance().getAgentList(app()));
        assertEquals("agent-lib", list.getJSONArray("agents").getString(0));

        // Pointing the server URL at the web host gives an answer that is not an SSO reply, hence
        // parsing_fail; clearing the id token then yields invalid_id_token first.
        store.setServer_basic_url(AppStart.site.url());
        assertEquals("parsing_fail", AgentList.getInstance().getAgentList(app()));
        store.setId_token("");
        assertEquals("invalid_id_token", AgentList.getInstance().getAgentList(app()));
    }

    @Test
    public void connectionFailuresBecomeErrorCodes() {
        // Each failure kind has its own code: an unknown refresh token at the SSO host, a non-SSO
        // answer from the web host, and a closed port on 127.0.0.1.
        LoginConnect connect = new LoginConnect();
        assertEquals("invalid_refresh_token", connect.requestRefreshAccessToken(app(), AppStart.sso.url(), ID, SECRET, "unknown").getErrorCode());
        assertEquals("parsing_fail", connect.requestRefreshAccessToken(app(), AppStart.site.url(), ID, SECRET, "unknown").getErrorCode());
        assertEquals("connection_error", connect.requestRefreshAccessToken(app(), "http://127.0.0.1:1", ID, SECRET, "unknown").getErrorCode());
        // With status 500 the same host gives server_error instead of parsing_fail;
        // AppHarness.forgetProcess resets the status to 200 after each test.
        AppStart.site.status = 500;
        assertEquals("server_error", connect.requestRefreshAccessToken(app(), AppStart.site.url(), ID, SECRET, "unknown").getErrorCode());
    }

    @Test
    public void urlValuesArePercentEncodedAndNullsLeftOut() {
        // Worked example: "a b*~" becomes a%20b%2A~, so a space is %20 and not +, * is escaped and
        // ~ is kept; the null last argument leaves out id_token_hint.
        String url = new UrlGenerator().generateApiLogout("http://sso", "a b*~", "s", null);
        assertTrue(url.startsWith("http://sso/usr/oauth/api/token?"));
        assertTrue(url.contains("client_id=a%20b%2A~"));
        assertFalse(url.contains("id_token_hint"));
    }

    @Test
    public void expiresInFallsBackTo3600() {
        // A missing or non-numeric expires_in falls back to 3600; only a parsable value such as
        // 120 is used.
        Map<String, String> answer = new HashMap<>();
        assertEquals(3600, new LoginResponse(answer).getExpiresIn());
        answer.put("expires_in", "soon");
        assertEquals(3600, new LoginResponse(answer).getExpiresIn());
        answer.put("expires_in", "120");
        assertEquals(120, new LoginResponse(answer).getExpiresIn());
    }
}
