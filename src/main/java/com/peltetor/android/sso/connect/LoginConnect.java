/*
 * Turns each login API call into a URL from UrlGenerator, runs a GET through CommonConnect on an
 * AsyncTask and blocks on its result, then converts the ResponseData into a LoginResponse. request
 * turns transport failures into short error codes. requestToken parses token-style endpoints into
 * a map of every top-level JSON field, and requestUser parses the user-info endpoint. JSON that
 * cannot be parsed yields a LoginResponse with "parsing_fail".
 */
package com.peltetor.android.sso.connect;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.peltetor.android.sso.data.LoginResponse;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

//connect 메소드를 관리하는 클래스
public class LoginConnect {
	private static final String LOG_TAG = "LoginConnect";
	/**
	 * params[0] is the URL and params[1] the Authorization value, which may be null.
	 */
	private class ResponseDataTask extends AsyncTask<String, Void, ResponseData> {
		@Override
		protected ResponseData doInBackground(String... params) {
			return CommonConnect.request(params[0], params[1]);
		}
	}
	
	public LoginResponse requestAccessToken(Context context, String serverBasicUrl, 
			String clientId, String clientSecret, String code, String callbackUrl) {
		String strUrl = new UrlGenerator().generateApiAccessTokenUrl(serverBasicUrl, clientId, clientSecret, code, callbackUrl);
		return requestToken(strUrl, null);
	}
	
	public LoginResponse requestToken(Context context, String serverBasicUrl, 
			String clientId, String clientSecret, String rpDevId, String idTokenHint) {
		String strUrl = new UrlGenerator().generateApiTokenUrl(serverBasicUrl, clientId, clientSecret, rpDevId, idTokenHint);
		return requestToken(strUrl, null);
	}
	
	public LoginResponse requestRefreshAccessToken(Context context, String serverBasicUrl, 
			String clientId, String clientSecret, String refreshToken) {
		String strUrl = new UrlGenerator().generateApiRefreshAccessTokenUrl(serverBasicUrl, clientId, clientSecret, refreshToken);
		return requestToken(strUrl, null);
	}
	
	public LoginResponse requestUserInfo(Context context, String serverBasicUrl, 
			String clientId, String accessToken) {
		String strUrl = new UrlGenerator().generateApiUserInfoUrl(serverBasicUrl, clientId);
		// Only this call sends an Authorization header, as a bearer token; the other calls pass
		// null and send no header.
		return requestUser(strUrl, "Bearer " + accessToken);
	}
	
	public void requestLogout(Context context, String serverBasicUrl, 
			String clientId, String clientSecret, String idToken) {
		String strUrl = new UrlGenerator().generateApiLogout(serverBasicUrl, clientId, clientSecret, idToken);
		// The response is discarded, so callers cannot see a failed logout.
		requestToken(strUrl, null);
	}
	
	public LoginResponse requestAppToWebToken(Context context, String serverBasicUrl, 
			String clientId, String clientSecret, String idToken) {
		String strUrl = new UrlGenerator().generateApiAppToWebTokenUrl(serverBasicUrl, clientId, clientSecret, idToken);
		return requestToken(strUrl, null);
	}	

	public LoginResponse requestCode(Context context, String serverBasicUrl, String clientId,
			 String clientSecret, String accountId, String token,
			 String callbackUrl, String nonce) {
		String strUrl = new UrlGenerator().generateApiCodeUrl(
				serverBasicUrl, clientId, clientSecret, accountId, token, callbackUrl, nonce);
		
		return requestToken(strUrl, null);
	}
	
	/**
	 * A non-empty error code from request short-circuits to an error response. Otherwise each key
	 * is read with getString, which coerces non-string values; e.g. {"expires_in":3600} is stored
	 * as "3600".
	 */
	private LoginResponse requestToken(String strUrl, String authorization) {
		ResponseData responseData = request(strUrl, authorization);		
		String errorCode = responseData.getErrorCode();
		if (!TextUtils.isEmpty(errorCode)) {
			return new LoginResponse(errorCode);
		}
		
		try {
			JSONObject jsonObject = new JSONObject(responseData.mContent);
			Log.d(LOG_TAG, "len :" + jsonObject.length());
			Iterator<String> iter = jsonObject.keys();  
			Map<String, String> values = new HashMap<String, String>();
	        while (iter.hasNext()) {  
	            String key = iter.next();  
	            String value = jsonObject.getString(key);  
	    		Log.d(LOG_TAG, "key:" + key);
	    		values.put(key, value);
	    	}  
			
	        return new LoginResponse(values);
		} catch (JSONException e) {
			if (responseData != null) {
				Log.d(LOG_TAG, "content:" + responseData.mContent);
			}
			e.printStackTrace();
			return new LoginResponse("parsing_fail");
		} 
	}
	
	/**
	 * A "result" of "success" yields the userInfo string with an empty error; any other result
	 * yields the "error" string. A missing field throws JSONException and becomes "parsing_fail".
	 */
	private LoginResponse requestUser(String strUrl, String authorization) {
		ResponseData responseData = request(strUrl, authorization);
		
		String errorCode = responseData.getErrorCode();
		if (!TextUtils.isEmpty(errorCode)) {
			return new LoginResponse(errorCode);
		}
		
		try {
			JSONObject jsonObject = new JSONObject(responseData.mContent);
			boolean isSuccess = "success".equals(jsonObject.getString("result"));
			String userInfo = isSuccess ? jsonObject.getString("userInfo") : "";
			String error = isSuccess ? "" : jsonObject.getString("error");
			
	        return new LoginResponse(userInfo, error);
		} catch (JSONException e) {
			if (responseData != null) {
				Log.d(LOG_TAG, "content:" + responseData.mContent);
			}
			e.printStackTrace();
			return new LoginResponse("parsing_fail");
		} 
	}
	
	/**
	 * execute().get() waits for the background request, so the calling thread blocks until the
	 * request ends or hits CommonConnect's timeout.
	 */
	private  ResponseData request (String strUrl, String authorization) {
		ResponseData responseData = null;
		try {
			ResponseDataTask responseDataTask = new ResponseDataTask();
			responseData = responseDataTask.execute(strUrl, authorization).get();

			if (responseData.mStat.equals(ResponseData.ResponseDataStat.SUCCESS)) {
				responseData.setErrorCode("");
			} else {
				// Status 500 or 503 is checked before the stat, so those codes become
				// "server_error" whatever stat was set. For example, a 503 gives "server_error",
				// while a failed connection with CONNECTION_FAIL gives "connection_error".
				// Unmatched cases fall to "no_catagorized".
				if (responseData.mStatusCode == 500 || responseData.mStatusCode == 503) {
					responseData.setErrorCode("server_error");
				} else if (responseData.mStat.equals(ResponseData.ResponseDataStat.CONNECTION_TIMEOUT)
						|| responseData.mStat.equals(ResponseData.ResponseDataStat.CONNECTION_FAIL)) {
					responseData.setErrorCode("connection_error");
				} else if (responseData.mStat.equals(ResponseData.ResponseDataStat.NO_PEER_CERTIFICATE)) {
					responseData.setErrorCode("certification_error");
				} else {
					responseData.setErrorCode("no_catagorized");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			// If get() threw, no ResponseData exists yet, so an empty one is created to carry
			// EXCEPTION_FAIL.
			if (responseData == null) {
				responseData = new ResponseData();
			}
			responseData.setResultCode(ResponseData.ResponseDataStat.EXCEPTION_FAIL,  "unknown fail : " + e.getMessage());
        } 
		
		return responseData;
	}
}
