/*
 * Hosts the sign-in web page and returns its result to the calling activity. onCreate builds
 * LoginData and the authorize URL from the launching intent's extras and loads that URL in a
 * JavaScript-enabled WebView. As each page starts, InAppWebViewClient checks first for the server
 * error page and then for a callback carrying code, state or error; either case finishes the
 * activity through WebViewUrlUtil. Main-frame load errors close the activity when the connectivity
 * check fails, and the progress bar follows page progress.
 */
package com.peltetor.android.sso.view;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.peltetor.android.sso.R;
import com.peltetor.android.sso.connect.NetworkState;
import com.peltetor.android.sso.connect.UrlGenerator;
import com.peltetor.android.sso.data.LoginData;
import com.peltetor.android.sso.util.WebViewUrlUtil;

public class LoginWebViewActivity extends Activity {
    private static final String LOG_TAG = "LoginWebViewActivity";

    private LoginData mLoginData;
    private ProgressBar mWebViewProgressbar;
    /**
     * Holds this activity so the inner clients can pass it where an Activity is expected as the
     * Context.
     */
    private Activity activity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d(LOG_TAG, "onCreate()");

        activity = this;
        Intent sourceIntent = getIntent();
        // Without an intent, authorizeUrl stays empty and mLoginData stays null, so
        // returnAuthorizationCode always returns false.
        String authorizeUrl = "";
        if (sourceIntent != null) {
            String server_basic_url = sourceIntent.getStringExtra("extra_server_basic_url");
            String client_id = sourceIntent.getStringExtra("extra_client_id");
            String redirect_uri = sourceIntent.getStringExtra("extra_callback_url");
            String state = sourceIntent.getStringExtra("extra_state");

            mLoginData = new LoginData(server_basic_url, client_id, null, redirect_uri, state);

            UrlGenerator urlGenerator = new UrlGenerator();
            authorizeUrl = urlGenerator.generateWebviewLoginAuthorizeUrl(server_basic_url, client_id, redirect_uri, state);
            
        }

        // requestWindowFeature must run before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.login_web_view_activity);
        
        mWebViewProgressbar = findViewById(R.id.progressBar);
        
        WebView webView = findViewById(R.id.webView);
        webView.setWebViewClient(new InAppWebViewClient());
        webView.setWebChromeClient(new InAppWebChromeClient());
        webView.getSettings().setJavaScriptEnabled(true);
        Log.d(LOG_TAG, authorizeUrl);
        webView.loadUrl(authorizeUrl);
    }
    
    private class InAppWebViewClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            Log.d(LOG_TAG, "[onPageStarted] url : " + url);

            mWebViewProgressbar.setVisibility(View.VISIBLE);

            // The error page is checked before the callback, so an error URL never reaches
            // returnAuthorizationCode. Either check may finish the activity, and the method then
            // returns without calling super.
            if(WebViewUrlUtil.isErrorUrl(activity, view, url)) {
                Log.d(LOG_TAG, "WebViewUrlUtil.isErrorUrl true");
                return;
            }

            // The same URL is passed as both preUrl and url, so the callback address itself must
            // lie on the server base URL to be accepted.
            if(WebViewUrlUtil.returnAuthorizationCode(activity, view, url, url, mLoginData)) {
                Log.d(LOG_TAG, "WebViewUrlUtil.returnAuthorizationCode true");
                return;
            }

            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            
            mWebViewProgressbar.setVisibility(View.GONE);
            Log.d(LOG_TAG, "webview onPageFinished");
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // 하위 리소스(이미지, 스크립트) 오류는 페이지 오류가 아니다
            if (request.isForMainFrame()) {
                // Main-frame errors are forwarded to the older overload, so both callback versions
                // share one handler.
                onReceivedError(view, error.getErrorCode(), error.getDescription().toString(), request.getUrl().toString());
            }
        }
        
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            mWebViewProgressbar.setVisibility(View.GONE);
            Log.d(LOG_TAG, "webview receive error " + errorCode + ", " + description + ", " + failingUrl);

            // Only a failed connectivity check closes the activity; otherwise it stays open.
            boolean isPass = NetworkState.checkConnectivity(activity, true, null);
            if (isPass == false) {
                finish();
            }
        }
    }

    private class InAppWebChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int progress) {
            // The progress value runs from 0 to 100 and is copied straight to the bar.
            mWebViewProgressbar.setProgress(progress);
        }
    }
}
