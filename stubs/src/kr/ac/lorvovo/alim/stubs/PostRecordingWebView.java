package kr.ac.lorvovo.alim.stubs;

import android.webkit.WebView;

import java.nio.charset.StandardCharsets;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Host part: Robolectric's WebView records loadUrl but not postUrl, nor whether remote debugging was
 * turned on; this shadow records the last POST and that setting.
 */
@Implements(WebView.class)
public class PostRecordingWebView extends ShadowWebView {
    public String lastPostUrl;
    public String lastPostData;
    public static boolean contentsDebuggingEnabled;

    @Implementation
    public static void setWebContentsDebuggingEnabled(boolean enabled) {
        contentsDebuggingEnabled = enabled;
    }

    @Implementation
    protected void postUrl(String url, byte[] postData) {
        lastPostUrl = url;
        lastPostData = new String(postData, StandardCharsets.UTF_8);
    }
}
