/*
 * Keeps the SSO client settings and tokens in StoreManager and answers the host app's requests for
 * login state, tokens and user info against the configured server. init must run first; until the
 * server URL, client id and secret are stored, getState reports "state_init_fail" and the other
 * calls read empty settings. In SSO-app mode, getState launches the companion app and shows a
 * CustomDialog. It then fetches the store version on a worker thread and finishes in a main-looper
 * Handler, which may compare tokens from the companion app's content provider and request new
 * ones. Server calls go through LoginConnect, and a failed call leaves an error code in
 * StoreManager that getErrorCode reads.
 */
package com.peltetor.android.sso;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.CookieSyncManager;

import com.peltetor.android.sso.connect.LoginConnect;
import com.peltetor.android.sso.connect.NetworkState;
import com.peltetor.android.sso.data.LoginResponse;
import com.peltetor.android.sso.data.StoreManager;
import com.peltetor.android.sso.util.DeviceInfoUtil;
import com.peltetor.android.sso.view.CustomDialog;

public class LoginManager {
	private static final String LOG_TAG = "LoginManager";
	/**
	 * Content provider of the companion SSO app; getRpToken, delRpToken and getRpDevId invoke its
	 * call() methods by name.
	 */
	private static final Uri CONTENT_URI = Uri.parse("content://com.peltetor.passnisso.data.provider"); 

	/**
	 * Settings and tokens live in StoreManager rather than in this object, so each method builds a
	 * new StoreManager from its Context.
	 */
	private static LoginManager instance = null;
	/**
	 * Set by startLoginActivity just before LoginActivity is started, so the handler is published
	 * outside that call.
	 */
	public static LoginHandler mLoginHandler = null;
	
	public static LoginManager getInstance(){
		if (instance == null) {
			instance = new LoginManager();
		}
		return instance;
	}
	
	/**
	 * Persists the configuration that valid() later checks, with the app's package name as the
	 * callback URL. Clearing the error code makes getErrorCode return null until a later call
	 * fails.
	 */
	public void init(Context context, String serverBasicUrl, String clientId, String clientSecret, boolean ssoAppLoginFlag) {
		StoreManager storeManager = new StoreManager(context);
		storeManager.setServer_basic_url(serverBasicUrl);
		storeManager.setClient_id(clientId);
		storeManager.setClient_secret(clientSecret);
		storeManager.setCallback_url(DeviceInfoUtil.getPackageName(context));
		storeManager.setSso_app_login_flag(ssoAppLoginFlag);
		storeManager.setError_code("");
		
		CookieSyncManager.createInstance(context);
	}
	
	/**
	 * Returns true only when the Context is non-null and the stored server URL, client id and
	 * client secret are all non-empty; TextUtils.isEmpty treats null and "" alike.
	 */
	private boolean valid(Context context) {
		if (context == null) {
			Log.d(LOG_TAG, "context is null");
			return false;
		}
		
		StoreManager storeManager = new StoreManager(context);
		String serverBasicUrl = storeManager.getServer_basic_url();		
		if (TextUtils.isEmpty(serverBasicUrl)) {
			Log.d(LOG_TAG, "server_basic_url is null");
			return false;
		}
		
		String clientId = storeManager.getClient_id();
		if (TextUtils.isEmpty(clientId)) {
			Log.d(LOG_TAG, "client_id is null");
			return false;
		}
		
		String clientSecret = storeManager.getClient_secret();
		if (TextUtils.isEmpty(clientSecret)) {
			Log.d(LOG_TAG, "client_secret is null");
			return false;
		}
		
		return true;		
	}
	
	/**
	 * Opens the fixed custom-scheme URI with ACTION_VIEW. If no activity resolves it or the start
	 * fails, the exception is only logged, and getState still goes on to the version check.
	 */
	private void startAppLinkActivity(Context context) {
		try {
			Uri uri = Uri.parse("ubintispassni://sso");
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			context.startActivity(intent);
		} catch(Exception e) {
			Log.d("startAppLinkActivity", "Exception : " + e);
		}
	}
	
	/**
	 * Callback receiving one of "state_init_fail", "state_no_install", "state_version_update",
	 * "state_login" or "state_logout".
	 */
	public interface GetStateInterface {
		public void getState(String state);
	}
	
	/**
	 * Runs on the main looper and finishes getState in SSO-app mode after getSubState's worker
	 * thread has filled serverVersion. It dismisses the progress dialog first, so the dialog
	 * closes on every path before the state is decided.
	 */
	private final Handler storeVersionCheckHandler = new Handler(Looper.getMainLooper()){
		@Override
		public void handleMessage(Message msg){
			
			LoginManagerData loginManagerData = (LoginManagerData)msg.obj;
			
			if (loginManagerData.customDialog != null) {
				loginManagerData.customDialog.dismiss();
			}
			
			GetStateInterface getStateInterface = loginManagerData.getStateInterface;
			Context context = loginManagerData.context;
			String localVersion = loginManagerData.localVersion;
			String serverVersion = loginManagerData.serverVersion;
			StoreManager storeManager = loginManagerData.storeManager;
			
			String serverBasicUrl = storeManager.getServer_basic_url();
			String refreshToken = storeManager.getRefresh_token();
			String idToken = storeManager.getId_token();
			// Device id and token come from the companion app's provider; a missing Bundle gives
			// "" and a missing key gives null, and both lead to logout below.
			String devId = getRpDevId(context);
			String rpToken = getRpToken(context, serverBasicUrl);

			// A store version newer than the installed one overrides everything. Otherwise logout
			// is chosen when the device id or provider token is empty, or when a token request
			// fails after a mismatch (stored id token differs from the provider token, or no
			// refresh token is kept). Example: equal tokens plus a stored refresh token give
			// "state_login" with no network call; a different token triggers requestAccessToken,
			// and its success also gives "state_login".
			String state = "state_login";
			if (isVersionUpdate(localVersion, serverVersion)) { 				// 강제 업데이트
				state = "state_version_update"; 
			} else if (TextUtils.isEmpty(devId) 
					|| TextUtils.isEmpty(rpToken)
					|| ((!idToken.equals(rpToken) 
							|| TextUtils.isEmpty(refreshToken))
						&& !requestAccessToken(context, devId, rpToken))) {	// 로그인 검증
                state = "state_logout";
			}
            
			getStateInterface.getState(state);
			super.handleMessage(msg);

		}
	};		

	/**
	 * Entry point for the host app. The answer arrives through the callback, synchronously except
	 * in SSO-app mode, where storeVersionCheckHandler delivers it later. Without SSO-app mode only
	 * the stored refresh token decides: present gives "state_login" and empty gives
	 * "state_logout".
	 */
	public void getState(Context context, GetStateInterface getStateInterface) {
		if (valid(context) == false) { 	// 클라이언트 호출시 정보를 강제초기화 했는지 확인함.
			getStateInterface.getState("state_init_fail");
			return;
		}
		StoreManager storeManager = new StoreManager(context);
		String refreshToken = storeManager.getRefresh_token();
		String state;
		if (storeManager.getSso_app_login_flag()) {
			// The companion app must be installed; when it is, it is launched and the version
			// check still follows on this path.
			if (DeviceInfoUtil.isAppExist(context, "com.peltetor.passnisso")) {
				startAppLinkActivity(context);
			} else {
				state = "state_no_install";
				getStateInterface.getState(state);
				return;
			}
			
			LoginManagerData loginManagerData = new LoginManagerData();
			loginManagerData.getStateInterface = getStateInterface;
			loginManagerData.storeManager = storeManager;
			loginManagerData.localVersion = getLocalVersion(context);
			loginManagerData.context = context;
			getSubState(loginManagerData);
		} else {
			state = (TextUtils.isEmpty(refreshToken)) ? "state_logout" : "state_login";
			getStateInterface.getState(state);
		}
	}
	
	/**
	 * Carries getState's inputs to the worker thread and then to the Handler through Message.obj;
	 * serverVersion is the only field filled on the worker thread.
	 */
	private static class LoginManagerData {
		GetStateInterface getStateInterface;
		CustomDialog customDialog;
		Context context;
		String localVersion;
		String serverVersion;
		StoreManager storeManager;
	}
	
	/**
	 * Installed versionName of the companion app, or "1.0" when the package lookup throws.
	 */
	private String getLocalVersion(Context context) {
		String localVersion = "1.0";
		try {
			localVersion = context.getPackageManager().getPackageInfo(
					"com.peltetor.passnisso", 0).versionName;
		} catch (Exception e) {}
		
		return localVersion;
	}
	
	/**
	 * Shows the dialog on the calling thread, looks up the store version off that thread, then
	 * posts the filled LoginManagerData to storeVersionCheckHandler, which dismisses the dialog.
	 */
	private void getSubState(LoginManagerData loginManagerData) {
		loginManagerData.customDialog = new CustomDialog(loginManagerData.context);
		loginManagerData.customDialog.show();
		
		new Thread(new Runnable(){		
                public void run() {
                	String storeVersion = DeviceInfoUtil.getStoreVersion("com.peltetor.passnisso");
                	loginManagerData.serverVersion = storeVersion;
                	Message message = storeVersionCheckHandler.obtainMessage();
        			message.obj = loginManagerData;
        			storeVersionCheckHandler.sendMessage(message);
                }
        }).start();
        
	}
	
	/**
	 * Compares only the first two dot-separated integers, so both strings need a major and a minor
	 * part, and further parts are ignored. Example: local "2.3.9" against server "2.4" gives 4 >
	 * 3, so true; "3.0" against "2.9" gives false because the server major is lower.
	 */
	private boolean isVersionUpdate(String localVersion, String serverVersion) {
		String[] localParts = localVersion.split("\\.");
		int localMajor = Integer.parseInt(localParts[0]);
		int localMinor = Integer.parseInt(localParts[1]);
		
		String[] serverParts = serverVersion.split("\\.");
		int serverMajor = Integer.parseInt(serverParts[0]);
		int serverMinor = Integer.parseInt(serverParts[1]);
		
		return serverMajor > localMajor || (serverMajor == localMajor && serverMinor > localMinor);
	}
	
	/**
	 * When the connectivity check fails, the RetryListener re-enters this method if onResult
	 * reports retry. Only a passing check publishes the handler and starts LoginActivity.
	 */
	public void startLoginActivity(final Activity activity, final LoginHandler loginHandler) {
		Log.d(LOG_TAG, "startLoginActivity()");
		
		boolean isCheckConnectivity = NetworkState.checkConnectivity(activity, true, new NetworkState.RetryListener(){

			@Override
			public void onResult(boolean retry) {
				if (retry == true) {
					startLoginActivity(activity, loginHandler);
				}
			}
		});
		
		if (isCheckConnectivity) {
			LoginManager.mLoginHandler = loginHandler;
			Intent intent = new Intent(activity, LoginActivity.class);
			activity.startActivity(intent);
		} 		
	}
	
	/**
	 * Uses the stored access token, or one from refreshAccessToken when none is stored. Null means
	 * no token could be obtained, and the stored error code holds the reason. Any error other than
	 * an expired token is saved, and the empty user info is returned.
	 */
	public String requestUserInfo(Context context) {
		Log.d(LOG_TAG, "requestUserInfo()");

		StoreManager storeManager = new StoreManager(context);
		String serverBasicUrl = storeManager.getServer_basic_url();
		String clientId = storeManager.getClient_id();
		String accessToken = storeManager.getAccess_token();
		if (TextUtils.isEmpty(accessToken)) {
			accessToken = refreshAccessToken(context);
			if (TextUtils.isEmpty(accessToken)) {
				return null;
			}
		}

		LoginConnect loginConnect = new LoginConnect();
		LoginResponse loginResponse = loginConnect.requestUserInfo(context, serverBasicUrl, clientId, accessToken);

		String userInfo = loginResponse.getUserInfo();
		if (TextUtils.isEmpty(userInfo)) {
			String errorCode = loginResponse.getErrorCode();
			if ("expired_access_token".equals(errorCode)) {
				// The expired token is dropped so that the retry refreshes it, and its answer is returned.
				storeManager.setAccess_token("");
				userInfo = requestUserInfo(context);
			} else {
				storeManager.setError_code(errorCode);
			}
		}
		
		return userInfo;
	}

	/**
	 * Exchanges the stored refresh token for a new pair. Tokens and expiry are saved only when
	 * both tokens come back; otherwise the response's error code is stored. The returned access
	 * token is whatever the response held.
	 */
	private String refreshAccessToken(Context context) {
		Log.d(LOG_TAG, "refreshAccessToken()");

		StoreManager storeManager = new StoreManager(context);
		String serverBasicUrl = storeManager.getServer_basic_url();
		String clientId = storeManager.getClient_id();
		String clientSecret = storeManager.getClient_secret();
		String refreshToken = storeManager.getRefresh_token();
		
		LoginConnect loginConnect = new LoginConnect();
		LoginResponse loginResponse = loginConnect.requestRefreshAccessToken(context, 
				serverBasicUrl, clientId, clientSecret, refreshToken);
		
		String accessToken = loginResponse.getAccessToken(); 
		String loginRefreshToken = loginResponse.getRefreshToken();
		if (TextUtils.isEmpty(accessToken) || TextUtils.isEmpty(loginRefreshToken)) {
			String errorCode = loginResponse.getErrorCode();
			storeManager.setError_code(errorCode);
		} else {
			storeManager.setAccess_token(accessToken);
			storeManager.setRefresh_token(loginRefreshToken);
			storeManager.setExpires_at(loginResponse.getExpiresIn());
		}
		
		return accessToken;
	}
	
	/**
	 * Requests tokens with the companion app's device id and token. All three tokens must come
	 * back before anything is stored, and the boolean tells storeVersionCheckHandler whether login
	 * holds.
	 */
	private boolean requestAccessToken(Context context, String devId, String rpToken) {
		Log.d(LOG_TAG, "requestAccessToken()");

		StoreManager storeManager = new StoreManager(context);
		String serverBasicUrl = storeManager.getServer_basic_url();
		String clientId = storeManager.getClient_id();
		String clientSecret = storeManager.getClient_secret();
		
		LoginConnect loginConnect = new LoginConnect();
		LoginResponse loginResponse = loginConnect.requestToken(context, serverBasicUrl, 
				clientId, clientSecret, devId, rpToken);
		
		boolean result;
		
		String accessToken = loginResponse.getAccessToken(); 
		String refreshToken = loginResponse.getRefreshToken();
		String idToken = loginResponse.getIdToken(); 
		
		if (TextUtils.isEmpty(accessToken)
				|| TextUtils.isEmpty(refreshToken) 
				|| TextUtils.isEmpty(idToken)) {
			String errorCode = loginResponse.getErrorCode();
			storeManager.setError_code(errorCode);
			result = false;
		} else {
			storeManager.setAccess_token(accessToken);
			storeManager.setRefresh_token(refreshToken);
			storeManager.setId_token(idToken);
			storeManager.setExpires_at(loginResponse.getExpiresIn());
			result = true;
		} 
		
		return result;
	}
	
	/**
	 * Needs a stored id token; without one, the error is set to "invalid_id_token" and null is
	 * returned before any request. If the response carries no token, the server's error code is
	 * stored and the empty value is returned.
	 */
	public String requestAppToWebToken(Context context) {
		Log.d(LOG_TAG, "requestPniToken()");

		StoreManager storeManager = new StoreManager(context);
		String serverBasicUrl = storeManager.getServer_basic_url();
		String clientId = storeManager.getClient_id();
		String clientSecret = storeManager.getClient_secret();
		String idToken = storeManager.getId_token();
		if (TextUtils.isEmpty(idToken)) {
			storeManager.setError_code("invalid_id_token");
			return null;
		}

		LoginConnect loginConnect = new LoginConnect();
		LoginResponse loginResponse = loginConnect.requestAppToWebToken(context, serverBasicUrl, clientId, clientSecret, idToken);

		String pniToken = loginResponse.getPniToken();
		if (TextUtils.isEmpty(pniToken)) {
			String errorCode = loginResponse.getErrorCode();
			storeManager.setError_code(errorCode);
		} 
		
		return pniToken;
	}
	
	/**
	 * The server logout result is not checked, so local tokens, expiry and error code are always
	 * cleared afterwards. The provider's token for this server is deleted only in SSO-app mode
	 * with the companion app installed.
	 */
	public void logout(Context context) {
		Log.d(LOG_TAG, "logout()");

		StoreManager storeManager = new StoreManager(context);
		String serverBasicUrl = storeManager.getServer_basic_url();
		String clientId = storeManager.getClient_id();
		String clientSecret = storeManager.getClient_secret();
		String idToken = storeManager.getId_token();
		boolean isSsoAppLoginFlag = storeManager.getSso_app_login_flag();
		
		LoginConnect loginConnect = new LoginConnect();
		loginConnect.requestLogout(context, serverBasicUrl, clientId, clientSecret, idToken);
		
		if (isSsoAppLoginFlag && DeviceInfoUtil.isAppExist(context, "com.peltetor.passnisso")) {
			delRpToken(context, serverBasicUrl);
		}

		storeManager.setAccess_token("");
		storeManager.setRefresh_token("");
		storeManager.setId_token("");
		storeManager.setExpires_at(0L);
		storeManager.setError_code("");
	}
	
	/**
	 * Provider token keyed by server URL: "" when the call returns no Bundle, null when the Bundle
	 * lacks "id_token".
	 */
	private String getRpToken(Context context, String serverBasicUrl) {
		Bundle bundle = context.getContentResolver().call(CONTENT_URI, "getToken()", serverBasicUrl, null);
		return bundle != null ? bundle.getString("id_token") : "";
	}
	
	/**
	 * True only when the provider answers with del_flag "success"; logout ignores the result.
	 */
	private boolean delRpToken(Context context, String serverBasicUrl) {
		Bundle bundle = context.getContentResolver().call(CONTENT_URI, "delToken()", serverBasicUrl, null);
		
		return bundle != null 
				&& "success".equals(bundle.getString("del_flag"));
	}
	
	private String getRpDevId(Context context) {
		Bundle bundle = context.getContentResolver().call(CONTENT_URI, "getDevId()", null, null);
		return bundle != null ? bundle.getString("dev_id") : "";
	}
	
	/**
	 * Maps an empty stored code to null, so callers need to test only for null.
	 */
	public String getErrorCode(Context context) {
		StoreManager storeManager = new StoreManager(context);
		String errorCode = storeManager.getError_code();
		return !TextUtils.isEmpty(errorCode) ? errorCode : null;
	} 
}
