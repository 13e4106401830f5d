/*
 * Drives MainActivity's web view through its WebViewClient, WebChromeClient, JavaScript bridge and
 * back handling. Each result is read from what PostRecordingWebView recorded, the next started
 * intent, the open dialog's texts, toasts or stored preferences. Within a test the order of calls
 * matters, because later checks read the last loaded URL or the counts left by earlier steps.
 */
package kr.ac.lorvovo.alim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.peltetor.android.sso.LoginActivity;

import kr.ac.lorvovo.alim.stubs.AppStart;
import kr.ac.lorvovo.alim.stubs.PostRecordingWebView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Jobs 6 and 7: the web view's navigation rules, its JavaScript dialogs and bridge, and back. */
public class WebNavigationTest extends AppHarness {

    @Test
    public void loginLinkSignsInAgain() {
        MainActivity main = launch(false).get();
        PostRecordingWebView web = web(main);
        WebView view = main.findViewById(R.id.myWebView);

        // Returning true means the app handles the site's login URL itself: it loads the list page
        // instead and starts LoginActivity.
        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(view, AppStart.site.url() + APP_CONFIG.LOGIN.getValue()));
        assertEquals(APP_CONFIG.LIST.getValue(), web.getLastLoadedUrl());
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void newWindowSettingAndBlankPagesFollowTheirRules() {
        MainActivity main = launch(false).get();
        PostRecordingWebView web = web(main);
        WebView view = main.findViewById(R.id.myWebView);
        WebViewClient client = web.getWebViewClient();
        String site = AppStart.site.url();

        // A URL with new_window=Y is handed unchanged to an outside ACTION_VIEW intent.
        assertTrue(client.shouldOverrideUrlLoading(view, site + "/file/down.do?new_window=Y"));
        Intent browser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(site + "/file/down.do?new_window=Y", browser.getDataString());

        // The settings page is reloaded with push_yn and version appended; push_yn is empty in
        // this setup.
        assertTrue(client.shouldOverrideUrlLoading(view, site + APP_CONFIG.SETTING.getValue()));
        assertEquals(site + APP_CONFIG.SETTING.getValue() + "?push_yn=&version=1.0", web.getLastLoadedUrl());

        // False leaves ordinary site pages and tel: links to the web view.
        assertFalse(client.shouldOverrideUrlLoading(view, site + "/alim/view.do?id=1"));
        assertFalse(client.shouldOverrideUrlLoading(view, "tel:0212345678"));
        // A normal page finishing must not clear history, which also shows the flag starts unset
        // before the blank page does set it.
        client.onPageFinished(view, site + "/alim/list.do");
        assertFalse(web.wasClearHistoryCalled());
        client.onPageFinished(view, site + APP_CONFIG.BLANK.getValue());
        assertTrue(web.wasClearHistoryCalled());
    }

    @Test
    public void javascriptAlertAndConfirmAreDialogs() {
        MainActivity main = launch(false).get();
        WebView view = main.findViewById(R.id.myWebView);
        // The one-element array lets the lambda keep the JsResult outcome; it stays null until a
        // dialog button is pressed.
        Boolean[] answer = new Boolean[1];
        JsResult result = new JsResult(r -> answer[0] = r.getResult());

        web(main).getWebChromeClient().onJsAlert(view, "", "알림입니다", result);
        // The expected text is title, message and the single button, each in brackets.
        assertEquals(" [스마트알림] [알림입니다] [확인]", dialogTexts());
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Boolean.TRUE, answer[0]);

        // Without a receiver, the cancel is checked on the shadow instead.
        JsResult confirm = new JsResult(null);
        web(main).getWebChromeClient().onJsConfirm(view, "", "삭제할까요?", confirm);
        assertEquals(" [스마트알림] [삭제할까요?] [아니오] [예]", dialogTexts());
        click(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(shadowOf(confirm).wasCancelled());
    }

    @Test
    public void backGoesBackOrNeedsASecondPress() {
        MainActivity main = launch(false).get();
        PostRecordingWebView web = web(main);
        WebView view = main.findViewById(R.id.myWebView);
        view.loadUrl(APP_CONFIG.LIST.getValue());
        // With canGoBack forced true, a back press should step back in the web view, counted by
        // goBack invocations.
        web.setCanGoBack(true);
        main.onBackPressed();
        assertEquals(1, web.getGoBackInvocations());

        // On the login URL, back ignores canGoBack: the first press only shows a toast, and the
        // second finishes the activity.
        view.loadUrl(AppStart.site.url() + APP_CONFIG.LOGIN.getValue());
        main.onBackPressed();
        assertEquals(1, web.getGoBackInvocations());
        assertEquals(1, ShadowToast.shownToastCount());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void pagesReadAndWriteDeviceInfoThroughTheBridge() {
        MainActivity main = launch(false).get();
        POSJSInterface bridge = (POSJSInterface) web(main).getJavascriptInterface(main.getString(R.string.jsinterface));

        assertEquals("android", bridge.getDeviceInfo("os"));
        // The bridge writes to shared preferences under push_popup_yn and reads the stored value
        // back.
        bridge.setDeviceInfo(APP_CONFIG.PUSH_POPUP_YN.getValue(), "N");
        assertEquals("N", prefs().getString("push_popup_yn", ""));
        assertEquals("N", bridge.getDeviceInfo("push_popup_yn"));
    }
}
