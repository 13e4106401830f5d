/*
 * Removes every cookie from the app's shared CookieManager, then flushes the store to persistent
 * storage.
 */
package com.peltetor.android.sso.util;

import android.webkit.CookieManager;
import android.webkit.WebView;

public class CookieUtil {

    // 웹뷰 쿠키 전체 삭제
    public static void removeAll(WebView webView) {
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookies(null);
        cookieManager.flush();
    }
}
