/*
 * Reads sign-in results out of URLs loaded in the login WebView and ends the hosting activity with
 * them. returnAuthorizationCode accepts a URL only on the server's base URL and moves code and
 * state, or error, from its query into LoginData. On a match it finishes the activity with
 * RESULT_OK and those values as extras. isErrorUrl finishes the activity as cancelled when the
 * server's error page loads. The context must be an Activity, since both methods cast it.
 */
package com.peltetor.android.sso.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;

import com.peltetor.android.sso.data.LoginData;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class WebViewUrlUtil {
    private static final String LOG_TAG = "WebViewUrlUtil";

    
    /** 인증 코드 반환
     * @param context
     * @param webView
     * @param preUrl
     * @param url         : 콜백 URL
     * @param loginData   : 로그인 정보
     * @return
     */
    public static boolean returnAuthorizationCode(Context context, WebView webView, String preUrl, String url, LoginData loginData) {
        boolean result = false;
        if (loginData != null) {
            String serverBasicUrl = loginData.getServerBasicUrl();
            // 서버 URL 뒤에 경로, 쿼리 또는 끝이 와야 같은 서버의 페이지
            if (TextUtils.isEmpty(preUrl) || !preUrl.matches(Pattern.quote(serverBasicUrl) + "([/?#].*)?")) {
                Log.d(LOG_TAG, "returnAuthorizationCode - pre url is not system");
                return false;
            }

            Map<String, String> queryMap = null;
            try {
                // getQuery returns null for a URL without a query, which leads to a null map and
                // no match. A malformed URL falls back to plain string splitting.
                URL requestUrl = new URL(url);
                queryMap = getQueryMap(requestUrl.getQuery());
            } catch (Exception e) {
                queryMap = getQueryMapFromUrl(url);
            }

            if (queryMap != null && queryMap.containsKey("code") && queryMap.containsKey("state")) {
                Log.d(LOG_TAG, "query map contain code and state");

                loginData.setResult(queryMap.get("code"), queryMap.get("state"), null);
                // If LoginData does not report success for the received code and state, the result
                // becomes the error invalid_state, and the method still returns true.
                if (loginData.isSuccess() == false) {
                    loginData.setResult(null, null, "invalid_state");
                }
                result = true;
            } else if (queryMap != null && queryMap.containsKey("error")) {
                Log.d(LOG_TAG, "query map contain error, url : " + url);

                loginData.setResult(null, null, queryMap.get("error"));
                result = true;
            } else {
                result = false;
                Log.d(LOG_TAG, "query map does not contain code and state, url:" + url);
            }
            
            // Errors also finish with RESULT_OK; the caller tells them apart by the extra_error
            // value.
            if (result) {
                Intent returnIntent = new Intent();
                returnIntent.putExtra("extra_code", loginData.getCode());
                returnIntent.putExtra("extra_state", loginData.getState());
                returnIntent.putExtra("extra_error", loginData.getErrorCode());
                ((Activity) context).setResult(Activity.RESULT_OK, returnIntent);
                ((Activity) context).finish();
            }
        }

        return result;
    }

    /** 오류 url 체크
     * @param context
     * @param webView
     * @param url
     * @return
     */
    public static boolean isErrorUrl(Context context, WebView webView, String url) {
        // Any URL containing /common/error_ anywhere counts as an error page. The activity then
        // finishes as cancelled with server_error, and CookieUtil.removeAll runs on the web view.
        if (!TextUtils.isEmpty(url) && url.indexOf("/common/error_") > -1) {
            Intent returnIntent = new Intent();
            returnIntent.putExtra("extra_error", "server_error");
            ((Activity) context).setResult(Activity.RESULT_CANCELED, returnIntent);
            ((Activity) context).finish();
            CookieUtil.removeAll(webView);
            
            return true;
        } else {
            return false;
        }
    }
    
    private static Map<String, String> getQueryMap(String query) {
        if (TextUtils.isEmpty(query)) {
            return null;
        }
        String[] params = query.split("&");
        Map<String, String> map = new HashMap<String, String>();
        for (String param : params) {
            // Values are not URL-decoded. a= maps a to an empty string, a pair with more than one
            // = such as a=b=c is dropped, and a repeated key keeps its last value.
            String[] p = param.split("=");
            if (p.length == 2) {
                map.put(p[0], p[1]);
            } else if (p.length == 1) {
                map.put(p[0], "");
            }
        }
        return map;
    }
    
    private static Map<String, String> getQueryMapFromUrl(String url) {
        String queryString = url;
        if (url.contains("?")) {
            // Only the text between the first and a second ? is kept; a URL with no ? is treated
            // as a bare query string.
            queryString = url.split("\\?")[1];
        }
        
        return getQueryMap(queryString);
    }
}
