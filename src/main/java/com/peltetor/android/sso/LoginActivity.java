/*
 * Runs an authorization-code login with no screen of its own. Server URL, client id and secret,
 * callback URL and an SSO-app flag are read from StoreManager, and a random state is created. Then
 * either an external SSO app or LoginWebViewActivity is launched for a result. The returned state
 * is checked, and the code is exchanged for tokens through LoginConnect. Tokens or an error code
 * are stored, the activity result is set, the activity finishes, and the outcome is sent to
 * LoginManager.mLoginHandler as message what 1 or 0. isLoginActivityStarted and the state survive
 * recreation through the instance-state bundle.
 */
package com.peltetor.android.sso;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.peltetor.android.sso.connect.LoginConnect;
import com.peltetor.android.sso.data.LoginData;
import com.peltetor.android.sso.data.LoginResponse;
import com.peltetor.android.sso.data.StoreManager;
import com.peltetor.android.sso.util.DeviceInfoUtil;
import com.peltetor.android.sso.view.LoginDialogMng;
import com.peltetor.android.sso.view.LoginWebViewActivity;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.security.SecureRandom;

public class LoginActivity extends Activity {
    private static final String LOG_TAG = "LoginActivity";

    private LoginDialogMng mDialogMng = new LoginDialogMng();
    private LoginData   mLoginData;
    private Context     mContext;

    // onDestory에서 force로 destroy;; 된건지 처리
    private boolean isForceDestroyed = true;

    /**
     * Saved and restored across recreation so a recreated activity does not launch the login
     * screen a second time while the first is still pending.
     */
    private boolean isLoginActivityStarted = false;
    private boolean isSSOAppLogin;

    /**
     * Returns false after finishing with an error code when a required setting is empty. Returns
     * true once mLoginData is built.
     */
    private boolean initData(Bundle savedInstanceState) {
        mContext = this;

        StoreManager storeMng = new StoreManager(mContext);

        String serverBasicUrl = storeMng.getServer_basic_url();
        String clientId = storeMng.getClient_id();
        String clientSecret = storeMng.getClient_secret();
        String callbackUrl = storeMng.getCallback_url();
        String state = null;
        // A recreated activity reuses the state it saved, so the value compared in
        // onActivityResult is the one sent to the login screen.
        if (savedInstanceState != null) {
            state = savedInstanceState.getString("LoginState");
        }
        if (TextUtils.isEmpty(state)) {
            state = generateState();
        }
        isSSOAppLogin = storeMng.getSso_app_login_flag();

        // Checked in order and only the first gap is reported. For example, if both clientId and
        // callbackUrl are empty, the result is "no_clientid".
        if (TextUtils.isEmpty(serverBasicUrl)) {
            finishWithErrorResult("no_serverbasicurl");
            return false;
        } else if (TextUtils.isEmpty(clientId)) {
            finishWithErrorResult("no_clientid");
            return false;
        } else if (TextUtils.isEmpty(clientSecret)) {
            finishWithErrorResult("no_clientsecret");
            return false;
        } else if (TextUtils.isEmpty(callbackUrl)) {
            finishWithErrorResult("no_callbackurl");
            return false;
        }

        // 인증 화면 파라미터
        mLoginData = new LoginData(serverBasicUrl, clientId, clientSecret, callbackUrl, state);
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(LOG_TAG, "onCreate()");

        isForceDestroyed = false;
        // On failure the activity is already finishing and the handler has been told, so nothing
        // is launched.
        if (!initData(savedInstanceState)) {
            return;
        }

        // 화면 생성되기전에 체크
        if (savedInstanceState != null) {
            isLoginActivityStarted = savedInstanceState.getBoolean("IsLoginActivityStarted");
        }

        if (!isLoginActivityStarted) {
            isLoginActivityStarted = true;
            startLoginActivity();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Reads the same flag from the same bundle that onCreate already used.
        super.onRestoreInstanceState(savedInstanceState);
        Log.d(LOG_TAG, "onRestoreInstanceState()");

        if (savedInstanceState != null) {
            isLoginActivityStarted = savedInstanceState.getBoolean("IsLoginActivityStarted");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.d(LOG_TAG, "onSaveInstanceState()");
        outState.putBoolean("IsLoginActivityStarted", isLoginActivityStarted);
        // mLoginData is null when initData failed, so no state is saved in that case.
        if (mLoginData != null) {
            outState.putString("LoginState", mLoginData.getState());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(LOG_TAG, "onDestroy");
        // 직접 종료 시킨게 아니고, OS 쪽에서 메모리 회수하거나, 기기 Back 시킨경우
        if (isForceDestroyed) {
            // The handler is told of a failure here; onCreate and onActivityResult clear the flag.
            LoginManager.mLoginHandler.run(false);
        }
    }

    // SSO 앱 로그인 설정이면 SSO 앱 실행, 아니면 내장 웹뷰 실행
    private void startLoginActivity() {
        if (isSSOAppLogin) {
            tryLoginByRpApp();
        } else {
            startLoginWebViewActivity();
        }
    }

    private void tryLoginByRpApp() {
        try {
            // Only the package's presence is checked. An exception at launch, such as a missing
            // activity, is reported with the same "no_install_sso_app" code.
            if (DeviceInfoUtil.isAppExist(mContext, "com.peltetor.passnisso")) {
                Log.d(LOG_TAG, "startLoginActivity() with rp app");

                Intent intent = new Intent();
                intent.putExtra("extra_server_basic_url", mLoginData.getServerBasicUrl());
                intent.putExtra("extra_client_id", mLoginData.getClientId());
                intent.putExtra("extra_callback_url", mLoginData.getCallbackUrl());
                // The client secret is not passed to the other app. It is used only later, in the
                // token request made by this activity.
                intent.putExtra("extra_state", mLoginData.getState());

                intent.setClassName("com.peltetor.passnisso", "com.peltetor.passnisso.RpLoginActivity");
                // The web view path uses the same request code 100, and onActivityResult does not
                // check requestCode.
                startActivityForResult(intent, 100);
            } else {
                finishWithErrorResult("no_install_sso_app");
            }
        } catch (Exception e) {
            e.printStackTrace();
            finishWithErrorResult("no_install_sso_app");
        }
    }

    private void startLoginWebViewActivity() {
        Intent intent = new Intent(LoginActivity.this, LoginWebViewActivity.class);
        // The extras use the same keys as the SSO app path, so both screens return results in one
        // format.
        intent.putExtra("extra_server_basic_url", mLoginData.getServerBasicUrl());
        intent.putExtra("extra_client_id", mLoginData.getClientId());
        intent.putExtra("extra_callback_url", mLoginData.getCallbackUrl());
        intent.putExtra("extra_state", mLoginData.getState());

        startActivityForResult(intent, 100);
    }

    // 오류 코드를 저장하고 취소 결과로 종료
    private void finishWithErrorResult(String errorCode) {
        StoreManager storeMng = new StoreManager(mContext);
        // The error code is persisted so it can be read after this activity is gone.
        storeMng.setError_code(errorCode);

        Intent intentResult = new Intent();
        intentResult.putExtra("error_code", errorCode);

        setResult(RESULT_CANCELED, intentResult);
        finish();

        // finish() only schedules closing, so the handler still gets the failure message here.
        propagationResult(false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        isForceDestroyed = false;

        // A null result intent, as when the child screen closes without setting one, is treated as
        // user_cancel.
        if (data == null) {
            finishWithErrorResult("user_cancel");
        } else {
            String code = data.getStringExtra("extra_code");
            String state = data.getStringExtra("extra_state");
            String error = data.getStringExtra("extra_error");

            String expectedState = mLoginData.getState();
            // The state is checked only when a code came back. For example, code "abc" with a
            // different state gives invalid_request. No code with any state goes to the error
            // branch.
            if (!TextUtils.isEmpty(code) && !TextUtils.equals(expectedState, state)) {
                finishWithErrorResult("invalid_request");
                return;
            }

            mLoginData.setResult(code, state, error);

            if (TextUtils.isEmpty(code)) {
                StoreManager storeMng = new StoreManager(mContext);
                storeMng.setError_code(error);

                // The child screen's own result intent is passed straight back to the caller.
                setResult(RESULT_CANCELED, data);
                finish();

                propagationResult(false);
            } else {
                // 인증 성공일 경우 Access Token Request
                requestAccessToken();
            }
        }
    }

    private void requestAccessToken() {
        LoginConnect conn = new LoginConnect();
        // The token request runs synchronously, and its response is used directly below.
        LoginResponse loginResponse = conn.requestAccessToken(mContext, mLoginData.getServerBasicUrl(), mLoginData.getClientId(), mLoginData.getClientSecret(), mLoginData.getCode(), mLoginData.getCallbackUrl());

        boolean isSuccess = false;

        try {
            Intent intentResult = new Intent();

            StoreManager storeMng = new StoreManager(mContext);
            if (loginResponse.isSuccessToken()) {
                storeMng.setAccess_token(loginResponse.getAccessToken());
                storeMng.setRefresh_token(loginResponse.getRefreshToken());
                storeMng.setId_token(loginResponse.getIdToken());
                storeMng.setExpires_at(loginResponse.getExpiresIn());
                // An empty string clears any earlier error code on success.
                storeMng.setError_code("");

                intentResult.putExtra("extra_access_token", loginResponse.getAccessToken());
                intentResult.putExtra("extra_refresh_token", loginResponse.getRefreshToken());
                intentResult.putExtra("extra_id_token", loginResponse.getIdToken());
                intentResult.putExtra("extra_expires_in", loginResponse.getExpiresIn());
                intentResult.putExtra("extra_token_type", loginResponse.getTokenType());

                // The result carries five extras, including the token type, which is not stored.
                setResult(RESULT_OK, intentResult);
                isSuccess = true;
            } else {
                String errorCode = loginResponse.getErrorCode();
                if (TextUtils.isEmpty(errorCode)) {
                    // A failure without a server error code is reported as user_cancel.
                    errorCode = "user_cancel";
                }

                storeMng.setError_code(errorCode);
                intentResult.putExtra("extra_error", errorCode);

                setResult(RESULT_CANCELED, intentResult);
            }
        } catch (Exception e)  {
            e.printStackTrace();
        }

        // The activity finishes whether or not an exception occurred above. In that case isSuccess
        // stays false unless RESULT_OK was already set.
        finish();
        try {
            propagationResult(isSuccess);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private String generateState() {
        SecureRandom random = new SecureRandom();
        // 130 random bits in base 32 give at most 26 characters from 0-9 and a-v. URL encoding
        // leaves these unchanged, so the unencoded fallback returns the same string.
        String value = new BigInteger(130, random).toString(32);

        try {
            return URLEncoder.encode(value,"UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return value;
        }
    }

    private void propagationResult(boolean isSuccess) {
        if (LoginManager.mLoginHandler != null) {
            Message msg = new Message();
            // 1 means success and 0 means failure. No message is sent when the handler is null.
            msg.what = isSuccess? 1 : 0;
            LoginManager.mLoginHandler.sendMessage(msg);
        }
    }
}
