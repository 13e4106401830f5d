/*
 * Hosts the app's single WebView screen and ties it to a single sign-on login, a push-token
 * registration service and per-device values kept in SharedPreferences. onCreate saves device
 * values, plays a timed intro animation and configures the WebView, then either asks once for push
 * consent or goes straight to startApp, which queries the SSO state. A logged-in state leads to
 * requestUserInfo, which posts the user id, the SSO web token and the device parameters to the SSO
 * login page inside the WebView. Push tokens arrive through a local broadcast and are registered
 * again only when they differ from the saved one, and push-launched intents load a link and report
 * the message as read.
 */
package kr.ac.lorvovo.alim;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.mimeria.util.BackPressCloseHandler;
import com.mimeria.util.CPLogger;
import com.peltetor.android.sso.LoginHandler;
import com.peltetor.android.sso.LoginManager;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
    // Declare
    public boolean bClearHistory = false;

    /**
     * Static, so its value is shared across activity instances; onCreate and a failed login set it
     * to true, and the end of onResume sets it to false, so together with isOnStoped it lets only
     * a resume that follows onStop re-check the SSO state.
     */
    private static boolean isFirstLoad = true;

    private WebView myWebView;
    private Context mContext;
    private String DOMAIN;
    /**
     * One builder is reused by every notice dialog; each use sets the button listener, title and
     * message again before show(), so the latest caller's listener replaces any earlier one.
     */
    private AlertDialog.Builder dialog;
    private BackPressCloseHandler backPressCloseHandler;

    //WebView JavaScript Interface
    private JavascriptInterface jsInterface;

    private LoginManager mLoginManager;
    /**
     * Set in onStop and cleared at the end of onResume.
     */
    private boolean isOnStoped = false;

    /**
     * broadcast receiver
     */
    private BroadcastReceiver tokenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Registered in initializeProperties for the local action "tokenReceiver" and
            // unregistered in onDestroy; an intent without the token extra is ignored.
            String strtoken = intent.getStringExtra(APP_CONFIG.DEVICE_TOKEN.getValue());
            if(strtoken != null)
                checkRegistToken(strtoken);
        }
    };

    /**
     * FCM 토큰정보와 함께 푸시 서버에 등록 요청
     * @param token
     */
    private void registDeviceToken(final String token) {
        OkHttpClient client = new OkHttpClient();
        // Sends the new token together with the current ANDROID_ID; the request runs
        // asynchronously through OkHttp's enqueue, so the callbacks run off the main thread.
        FormBody body = new FormBody.Builder().add(APP_CONFIG.DEVICE_TOKEN.getValue(), token).add(APP_CONFIG.DEVICE_ID.getValue(), createDeviceID()).build();
        client.newCall(new Request.Builder()
                .url(DOMAIN + APP_CONFIG.PUSH_REGIST.getValue())
                .post(body)
                .build()).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                CPLogger.log("등록통신-실패!!", "");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    CPLogger.log("등록성공", response.toString());
                    // The token is saved only after a successful response, so after a failed call
                    // the saved value stays old and checkRegistToken will send the next broadcast
                    // token again.
                    setDeviceInfo(APP_CONFIG.DEVICE_TOKEN.getValue(), token);
                } else {
                    CPLogger.log("등록실패", "");
                }
                // Closing the response releases its connection even though the body is never read.
                response.close();
            }
        });
    }

    /**
     * 푸시 메시지 읽음 정보를 푸시 서버에 전송
     * @param senderId
     * @param messageId
     */
    private void reqFcmReadMessage(final String senderId, String messageId) {
        OkHttpClient client = new OkHttpClient();
        // Reports a read push message with the sender id, message id and the current ANDROID_ID;
        // no local state changes on any outcome, only log lines.
        FormBody body = new FormBody.Builder().add(APP_CONFIG.FCM_SENDER_ID.getValue(), senderId).add(APP_CONFIG.FCM_MESSAGE_ID.getValue(), messageId).add(APP_CONFIG.DEVICE_ID.getValue(), createDeviceID()).build();
        client.newCall(new Request.Builder()
                .url(DOMAIN + APP_CONFIG.PUSH_READ.getValue())
                .post(body)
                .build()).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                CPLogger.log("등록통신-실패!!", "");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    CPLogger.log("등록성공", response.toString());
                } else {
                    CPLogger.log("등록실패", "");
                }
                response.close();
            }
        });
    }

    private void checkIntentExtraInfo(Intent intent){
        // Acts only when the intent carries a sender-id extra, as push-launched intents do.
        if (intent.hasExtra(APP_CONFIG.FCM_SENDER_ID.getValue())) {
            String senderId = intent.getStringExtra(APP_CONFIG.FCM_SENDER_ID.getValue());
            String messageId = intent.getStringExtra(APP_CONFIG.FCM_MESSAGE_ID.getValue());

            CPLogger.log("링크", senderId);
            // A null or empty sender id stops here, so neither the link is loaded nor the read
            // report is sent.
            if (senderId == null || senderId.isEmpty()) {
                return;
            }
            CPLogger.log("푸시 링크처리", APP_CONFIG.FCM_LINK.getValue()+senderId);
            // The link is FCM_LINK followed by the sender id; when that is relative,
            // requestLoadURL puts DOMAIN in front.
            requestLoadURL(APP_CONFIG.FCM_LINK.getValue()+senderId);

            // The read report needs a non-empty message id; the link has already loaded either
            // way.
            if (messageId != null && !messageId.isEmpty()) {
                reqFcmReadMessage(senderId, messageId);
            }
        }
    }

    private void checkRegistToken(String token) {
        // getDeviceInfo returns "" for a missing key, so an empty value means no token was ever
        // registered successfully; registration runs when nothing is saved or the token changed,
        // and an equal token makes no network call.
        String savedToken = getDeviceInfo(APP_CONFIG.DEVICE_TOKEN.getValue());
        if (!savedToken.isEmpty()) {
            if (!savedToken.equals(token)) {
                registDeviceToken(token);
            }
        } else {
            registDeviceToken(token);
        }
    }

    // 액티비티 종료 메소드
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (tokenReceiver != null) {
            // Pairs with the registration in initializeProperties so the local broadcast manager
            // no longer holds this activity.
            LocalBroadcastManager.getInstance(this).unregisterReceiver(tokenReceiver);
        }
    }

    @Override
    protected void onNewIntent(Intent intent){
        super.onNewIntent(intent);
        // Handles push intents that arrive while the activity already exists, which onCreate alone
        // would miss.
        checkIntentExtraInfo(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mContext = this;
        dialog = new AlertDialog.Builder(this);
        mLoginManager = ((AlimApplication)getApplication()).mLoginManager;

        // Reset on each creation so the first onResume after it does not start a second SSO state
        // check.
        isFirstLoad = true;

        // get properties
        initializeProperties();
        startIntro();

        // get webview
        initializeWebView();

        // FCM push receive permission
        String pushYN = getDeviceInfo(APP_CONFIG.PUSH_YN.getValue());
        // An empty PUSH_YN means the user has never answered; the dialog's buttons call startApp,
        // so the SSO check waits for the answer.
        if (pushYN.isEmpty()) {
            reqestNotificationUserPermission();
        } else {
            startApp();
        }

        // Runs after initializeWebView because the push link is loaded into myWebView.
        checkIntentExtraInfo(getIntent());

        CPLogger.log("등록토큰", getDeviceInfo(APP_CONFIG.DEVICE_TOKEN.getValue()));
    }

    private String getAppParam(){
        // Builds a form body such as OS=android&VERSION=1.2&DEVICE_ID=<saved
        // id>&PUSH_YN=Y&APP_ID=<package>, using the APP_CONFIG keys; a null version name is
        // appended as the text null.
        StringBuffer sb = new StringBuffer();
        sb.append(APP_CONFIG.OS.getValue()).append("=android");
        sb.append("&").append(APP_CONFIG.VERSION.getValue()).append("=").append(getVersionName());
        sb.append("&").append(APP_CONFIG.DEVICE_ID.getValue()).append("=").append(getDeviceInfo(APP_CONFIG.DEVICE_ID.getValue()));
        sb.append("&").append(APP_CONFIG.PUSH_YN.getValue()).append("=").append(getDeviceInfo(APP_CONFIG.PUSH_YN.getValue()));
        sb.append("&").append(APP_CONFIG.APP_ID.getValue()).append("=").append(getPackageName());
        return sb.toString();    }

    private void startApp() {
        getSSOState();
    }

    private void initializeWebView() {
        backPressCloseHandler = new BackPressCloseHandler(this);

        myWebView = findViewById(R.id.myWebView);

        myWebView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);

        WebSettings mWebSettings = myWebView.getSettings();
        mWebSettings.setJavaScriptEnabled(true);
        mWebSettings.setSupportMultipleWindows(true);
        mWebSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        mWebSettings.setUseWideViewPort(true);
        mWebSettings.setLoadWithOverviewMode(true);

        // Remote WebView debugging is switched on only when the installed app carries the
        // debuggable flag.
        WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);    // 디버그 빌드만 개발자도구 사용 설정
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mWebSettings.setMixedContentMode( WebSettings.MIXED_CONTENT_ALWAYS_ALLOW );
        }
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH){
            // Fixes text zoom at 100% so the system font size setting does not rescale the pages.
            mWebSettings.setTextZoom(100);
        }

        mWebSettings.setSupportZoom(true);
        mWebSettings.setBuiltInZoomControls(true);

        myWebView.setWebChromeClient(new WebChromeClient()
        {
            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg)
            {
                // Supplies a fresh WebView through the transport in resultMsg and sends the
                // message so the page's window request completes; returning true reports that a
                // window was created.
                WebView newWebView = new WebView(view.getContext());
                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                transport.setWebView(newWebView);
                resultMsg.sendToTarget();
                return true;
            }

            public boolean onJsAlert(WebView view, String url, String message, final android.webkit.JsResult result) {
                // Shows the page's alert as a native dialog that cannot be dismissed without the
                // button, because the script stays blocked until result.confirm() is called.
                new android.support.v7.app.AlertDialog.Builder(view.getContext())
                        .setTitle(getString(R.string.app_name))
                        .setMessage(message)
                        .setPositiveButton("확인", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                result.confirm();
                            }
                        })
                        .setCancelable(false)
                        .create()
                        .show();

                return true;
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {

                // The page's confirm() returns true for the positive button and false for the
                // negative one; the dialog cannot be cancelled, so one of the two is always
                // reached.
                new android.support.v7.app.AlertDialog.Builder(view.getContext())
                        .setTitle(getString(R.string.app_name))
                        .setMessage(message)
                        .setPositiveButton("예", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                result.confirm();
                            }
                        })
                        .setNegativeButton("아니오", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                result.cancel();
                            }
                        })
                        .setCancelable(false)
                        .create()
                        .show();

                return true;
            }
        });

        myWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                CPLogger.log("onPageStarted", url);
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                CPLogger.log("onPageFinished", url);
                // Loading a page whose URL contains BLANK clears the history, so Back cannot
                // return past it.
                if (url.contains(APP_CONFIG.BLANK.getValue())) {
                    myWebView.clearHistory();
                }
                super.onPageFinished(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // The newer overload passes a WebResourceRequest and the older one a String; both
                // are routed into the same helper so every platform version gets the same rules.
                return overrideUrlLoading(view, request.getUrl());
            }

            @SuppressWarnings("deprecation")
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                CPLogger.log("shouldOverrideUrlLoading", url);
                return overrideUrlLoading(view, Uri.parse(url));
            }

            private boolean overrideUrlLoading(WebView view, Uri uri) {
                // A LOGIN URL never loads in the WebView: the intro plays, LIST is loaded
                // underneath, the SSO session is logged out and the login activity is started,
                // with mLoginHandler receiving the result.
                if(uri.toString().contains(APP_CONFIG.LOGIN.getValue())) {
                    startIntro();
                    view.loadUrl(APP_CONFIG.LIST.getValue());
                    mLoginManager.logout(mContext);
                    mLoginManager.startLoginActivity(MainActivity.this, mLoginHandler);
                    return true;
                }

                final String query = uri.getQuery();
                final String path = uri.getPath();

                if (query != null) {
                    // A query containing NEW_WINDOW sends the URL to an outside app instead of the
                    // WebView.
                    if (query.contains(APP_CONFIG.NEW_WINDOW.getValue())) {
                        executeBrowsableActivity(uri.toString());
                        return true;
                    }
                } else {
                    CPLogger.log("path", path);
                    // Only a URL without a query is checked here; a path containing SETTING is
                    // reloaded with the saved values, e.g. a path /x/SETTING becomes
                    // /x/SETTING?PUSH_YN=Y&VERSION=1.2 (keys as in APP_CONFIG), and requestLoadURL
                    // then puts DOMAIN in front.
                    if (path != null && path.contains(APP_CONFIG.SETTING.getValue())) {

                        String settingUrl = path +
                                "?" +
                                APP_CONFIG.PUSH_YN.getValue() +
                                "=" +
                                getDeviceInfo(APP_CONFIG.PUSH_YN.getValue()) +
                                "&" +
                                APP_CONFIG.VERSION.getValue() +
                                "=" +
                                getDeviceInfo(APP_CONFIG.VERSION.getValue());

                        requestLoadURL(settingUrl);
                        return true;
                    }
                }

                // False lets the WebView load the URL itself.
                return false;
            }
        }); // 새로운 창을 띄우지 않고 내부에서 웹뷰를 실행시킨다

        // Exposes POSJSInterface to page scripts under the name held in the jsinterface string
        // resource.
        myWebView.addJavascriptInterface(new POSJSInterface(this), getString(R.string.jsinterface));
    }


    private void startIntro(){
        // Called on creation and on every LOGIN redirect; the frame animation is shown and
        // started, and a main-thread Handler stops and hides it 3000 ms later.
        final ImageView introView = findViewById(R.id.introView);
        introView.setAdjustViewBounds(true);
        introView.setImageResource(R.drawable.intro);
        final AnimationDrawable frameAnimation = (AnimationDrawable)introView.getDrawable();

        introView.setVisibility(View.VISIBLE);
        new Handler().postDelayed(new Runnable() {
            @Override public void run() {
                frameAnimation.stop();
                introView.setVisibility(View.GONE);
            }
        }, 3000);

        frameAnimation.start();
    }


    private void initializeProperties() {
        // for log
        CPLogger.TAG = "POVIS";
        CPLogger.release = true;
        // DOMAIN is the base put in front of relative page URLs and of the push server paths.
        DOMAIN = APP_CONFIG.APP_REAL_DOMAIN.getValue();

        //-- 디바이스 정보
        // 디바이스 키는 없으면 생성, 버전과 운영체제는 매번 저장
        String deviceID = getDeviceInfo(APP_CONFIG.DEVICE_ID.getValue());
        // The device id is taken from ANDROID_ID only when none is saved, while version and OS are
        // written on every launch; setDeviceInfo skips the write when the value is unchanged.
        if (deviceID.isEmpty()) {
            deviceID = createDeviceID();
            setDeviceInfo(APP_CONFIG.DEVICE_ID.getValue(), deviceID);
        }

        setDeviceInfo(APP_CONFIG.VERSION.getValue(), getVersionName());
        setDeviceInfo(APP_CONFIG.OS.getValue(), "android"); // Android


        LocalBroadcastManager.getInstance(this).registerReceiver(tokenReceiver, new IntentFilter("tokenReceiver"));

        // Clearing FLAG_KEEP_SCREEN_ON lets the screen turn off normally while this activity is
        // shown.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void initializeBrowserCookie() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().removeAllCookies(new ValueCallback<Boolean>() {
                @Override
                public void onReceiveValue(Boolean value) {
                }
            });
        } else {
            CookieManager.getInstance().removeAllCookie();
        }
    }

    private void requestLoadURL(String url){
        if (!(url.startsWith("http://") || url.startsWith("https://") || url.startsWith("javascript:"))) {
            url = DOMAIN + url;
        }

        CPLogger.log("링크 요청", url);
        // A URL containing NEW_WINDOW opens in an outside app and the WebView keeps its current
        // page.
        if(url.contains(APP_CONFIG.NEW_WINDOW.getValue())) {
            executeBrowsableActivity(url);
            return;
        }
        myWebView.loadUrl(url);
    }

    private void requestPostLoadURL(String url, String param){
        // Same prefix rule as requestLoadURL; the form body is sent as the bytes of param in the
        // platform default charset.
        if (!(url.startsWith("http://") || url.startsWith("https://") || url.startsWith("javascript:"))) {
            url = DOMAIN + url;
        }

        CPLogger.log("링크 요청", url);
        if(url.contains(APP_CONFIG.NEW_WINDOW.getValue())) {
            executeBrowsableActivity(url);
        }
        myWebView.postUrl(url, param.getBytes());
    }

    @Override
    public void onBackPressed() {
        String url = myWebView.getUrl();
        // On the login page Back goes to the close handler instead of through history; elsewhere
        // Back steps through WebView history, and with no history left it goes to the close
        // handler.
        if (myWebView.canGoBack()) {
            if (url.contains(APP_CONFIG.LOGIN.getValue())) {
                backPressCloseHandler.onBackPressed();
            } else {
                myWebView.goBack();
            }
        }else {
            backPressCloseHandler.onBackPressed();
        }
    }

    public void setDeviceInfo(String key, String value) {
        SharedPreferences.Editor pref = getPreference().edit();

        // An unchanged value causes no write; commit() stores a changed value synchronously before
        // returning. Also reached from page scripts through POSJSInterface.
        if (getDeviceInfo(key).equals(value)) {
            return;
        }
        pref.putString(key, value);
        pref.commit();
    }

    public String getDeviceInfo(String key) {
        // Missing keys return "", which is why callers test isEmpty() instead of null.
        return getPreference().getString(key, "");
    }

    private SharedPreferences getPreference() {
        // One private preference file named after the package holds every device value, token and
        // consent flag.
        return getApplicationContext().getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
    }

    private String createDeviceID() {
        // Read anew on each call; the network requests send this value, not the copy saved in
        // preferences.
        return Settings.Secure.getString(MainActivity.this.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    private void reqestNotificationUserPermission() {
        android.support.v7.app.AlertDialog.Builder alertDialogBuilder = new android.support.v7.app.AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
        // Not cancelable, so the user must pick one; either choice stores Y or N under PUSH_YN and
        // then continues to startApp.
        alertDialogBuilder.setTitle(getString(R.string.app_name)).setMessage("푸시메시지를 수신하시겠습니까?").setCancelable(false)
                .setPositiveButton("수신", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        setDeviceInfo(APP_CONFIG.PUSH_YN.getValue(), "Y");
                        startApp();
                    }
                })
                .setNegativeButton("거부", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        setDeviceInfo(APP_CONFIG.PUSH_YN.getValue(), "N");
                        startApp();
                    }
                })
        ;
        android.support.v7.app.AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    protected void executeBrowsableActivity(String url) {
        // The browsable category hands the URL to an app that can open links, outside this
        // WebView; startActivity throws ActivityNotFoundException when no such app exists.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        startActivity(intent);
    }

    //앱버전 가져오기
    protected String getVersionName() {
        PackageManager manager = this.getPackageManager();
        try {
            PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
            // Returns null when the package lookup fails.
            return info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // 패키지 정보가 없으면 null 반환
        }

        return null;
    }

    private void getSSOState() {
        // Maps the SSO state: logged in leads to requestUserInfo, logged out to the login
        // activity, a missing or outdated SSO app to appInstall, and any other non-empty state to
        // a logout plus a notice whose OK button runs this check again; a null or empty state does
        // nothing.
        mLoginManager.getState(mContext, new LoginManager.GetStateInterface() {
            @Override
            public void getState(String state) {
                if("state_login".equals(state))
                {
                    requestUserInfo();
                }
                else if("state_logout".equals(state))
                {
                    mLoginManager.startLoginActivity(MainActivity.this, mLoginHandler);
                }
                else if("state_no_install".equals(state) || "state_version_update".equals(state))
                {
                    appInstall();
                }
                else if(!TextUtils.isEmpty(state))
                {
                    mLoginManager.logout(mContext);
                    dialog.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            getSSOState();
                        }
                    });
                    dialog.setTitle("알림");
                    dialog.setMessage("로그인 실패 : " + state);
                    dialog.show();
                }
            }
        });
    }

    private void appInstall(){
        // The OK button opens the store page of the SSO app and then finishes this activity, so
        // the app has to be launched again after installing.
        dialog.setPositiveButton("확인", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                Intent storeintent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.peltetor.passnisso"));
                startActivity(storeintent);
                finish();
            }
        });
        dialog.setTitle("알림");
        dialog.setMessage("통합인증 앱이 설치되지 않았거나 업데이트가 필요합니다."
                + "Play 스토어에서 통합인증 앱 (Pass-Ni SSO)를 최신 버전으로 설치 후 다시 접속하여주시기 바랍니다.");
        dialog.show();
    }

    /**
     * Success leads to requestUserInfo; a failure with an error code logs out and sets
     * isFirstLoad, then finishes when the code is a substring of "user_cancel", including that
     * exact code, and otherwise shows the code with an OK button that restarts getSSOState; a
     * failure with no code does nothing.
     */
    private LoginHandler mLoginHandler = new LoginHandler() {
        @Override
        public void run(boolean result) {
            if(result){
                requestUserInfo();
            }else{
                String errMsg = mLoginManager.getErrorCode(mContext);
                if(!TextUtils.isEmpty(errMsg))
                {
                    isFirstLoad = true;
                    mLoginManager.logout(mContext);
                    if("user_cancel".contains(errMsg)){
                        finish();
                    }else
                    {
                        dialog.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                getSSOState();
                            }
                        });
                        dialog.setTitle("알림");
                        dialog.setMessage(errMsg);
                        dialog.show();
                    }
                }
            }
        }
    };

    private void requestUserInfo(){
        // Both calls are synchronous; the error code read right after decides whether userInfo can
        // be used.
        String userInfo = mLoginManager.requestUserInfo(mContext);
        String errMsg = mLoginManager.getErrorCode(mContext);
        if(!TextUtils.isEmpty(errMsg))
        {
            mLoginManager.logout(mContext);
            dialog.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    getSSOState();
                }
            });
            dialog.setTitle("알림");
            dialog.setMessage(errMsg);
            dialog.show();
        }
        else
        {
            // An empty web token ends the flow without loading anything.
            String ssoToken = mLoginManager.requestAppToWebToken(mContext);

            if(!TextUtils.isEmpty(ssoToken))
            {
                try {
                    JSONObject obj = new JSONObject(userInfo);
                    String username = obj.getString("user_id");

                    // The body is the app parameters plus the two login values, e.g.
                    // ...&APP_ID=<package>&username=u01&ssoToken=<token>; a JSON error only prints
                    // its stack trace, so no page loads.
                    String postData = getAppParam() + "&username=" + username + "&ssoToken=" + ssoToken;
                    requestPostLoadURL(APP_CONFIG.SSOLOGIN.getValue(), postData);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }


    @Override
    protected void onStop() {
        super.onStop();
        isOnStoped = true;
    }

    @Override
    protected void onResume(){
        super.onResume();

        // Only a resume that follows onStop, and not the first one after creation, re-checks the
        // SSO state; only a logged-out state acts, starting a fresh login.
        if(!isFirstLoad && isOnStoped)
        {
            mLoginManager.getState(mContext, new LoginManager.GetStateInterface() {
                @Override
                public void getState(String state) {
                    if("state_logout".equals(state))
                    {
                        mLoginManager.logout(mContext);
                        mLoginManager.startLoginActivity(MainActivity.this, mLoginHandler);
                    }
                }
            });
        }
        isFirstLoad = false;
        isOnStoped = false;
    }
}
