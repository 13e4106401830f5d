/*
 * Performs a single HTTP or HTTPS GET and wraps the outcome in a ResponseData. That result holds
 * either the status code with the response body stream, or a result stat and message when the URL
 * is empty or the request fails. request picks the path by URL prefix. Both paths build the
 * connection through getDefaultConnection and disconnect it after handing the stream over.
 */
package com.peltetor.android.sso.connect;

import android.text.TextUtils;
import android.util.Log;

import com.peltetor.android.sso.data.FieldDefine;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

//http/https 요청을 처리하는 클래스 
public class CommonConnect {

	private static final String LOG_TAG = "CommonConnect";
	
	public static ResponseData request(String url, String accessToken) {
        // FieldDefine.TIMEOUT is used for both the connect and the read timeout. The url must be
        // non-null. The helpers' empty check catches only "".
        return url.startsWith("https") ? requestHttps(url, accessToken, FieldDefine.TIMEOUT): requestHttp(url, accessToken, FieldDefine.TIMEOUT);
    }
	
	/**
	 * An error status makes getInputStream throw, so the error stream is used instead and the
	 * status code still reaches ResponseData. An IOException from opening the connection or
	 * reading the status becomes CONNECTION_FAIL, and anything else becomes EXCEPTION_FAIL;
	 * LoginConnect later maps these stats to its own error codes.
	 */
	private static ResponseData requestHttps(String strRequestUrl, String accessToken, int connectionTimeout) {
		ResponseData response = new ResponseData();

		if (strRequestUrl == null || strRequestUrl.length() == 0) {
			response.setResultCode(ResponseData.ResponseDataStat.URL_ERROR,  "strRequestUrl is null");
			return response;
		}
		
		HttpsURLConnection conn = null;
		try {
			conn = (HttpsURLConnection) getDefaultConnection("GET", strRequestUrl, accessToken, connectionTimeout);
			
			int statusCode = conn.getResponseCode();
			Log.d(LOG_TAG, "response status code:" + statusCode);
			InputStream in;
			try {
				in = conn.getInputStream();

			} catch (IOException ioexception) {
				ioexception.printStackTrace();
				in = conn.getErrorStream();
			}

			response.setResponseData(statusCode, in, null);
        } catch (IOException ioexception) {
				response.setResultCode(ResponseData.ResponseDataStat.CONNECTION_FAIL,  "connection open fail : " + ioexception.getMessage());
				ioexception.printStackTrace();
        } catch (Exception exception) {
            response.setResultCode(ResponseData.ResponseDataStat.EXCEPTION_FAIL,  "unknown fail : " + exception.getMessage());
            exception.printStackTrace();
        } finally {
            // Disconnect comes after setResponseData has received the stream, and it also runs on
            // every failure path.
            if (conn != null)
                conn.disconnect();
        }
	    return response;
	}
	
	/**
	 * Same steps and error mapping as requestHttps, used for URLs that do not start with "https".
	 */
	private static ResponseData requestHttp(String strRequestUrl, String accessToken, int connectionTimeout) {
		ResponseData response = new ResponseData();
		
		if (strRequestUrl == null || strRequestUrl.length() == 0) {
			response.setResultCode(ResponseData.ResponseDataStat.URL_ERROR,  "strRequestUrl is null");
			return response;
		}
		
		HttpURLConnection conn = null;
		try {
			conn = getDefaultConnection("GET", strRequestUrl, accessToken, connectionTimeout);
			
			int statusCode = conn.getResponseCode();
			Log.d(LOG_TAG, "response status code:" + statusCode);
			InputStream in;
			try {
				in = conn.getInputStream();

			} catch (IOException ioexception) {
				ioexception.printStackTrace();
				in = conn.getErrorStream();
			}

			response.setResponseData(statusCode, in, null);
        } catch (IOException ioexception) {
				response.setResultCode(ResponseData.ResponseDataStat.CONNECTION_FAIL,  "connection open fail : " + ioexception.getMessage());
				ioexception.printStackTrace();
        } catch (Exception exception) {
            response.setResultCode(ResponseData.ResponseDataStat.EXCEPTION_FAIL,  "unknown fail : " + exception.getMessage());
            exception.printStackTrace();
        } finally {
            if (conn != null) {            	
            	conn.disconnect();
            }
        }
	    return response;
	}	
	
	/**
	 * Both timeouts take the same millisecond value, and caching is off. Output is enabled only
	 * for non-GET methods, and every caller here passes "GET". The Authorization value is sent
	 * exactly as given, so any scheme such as "Bearer " must already be included; null or "" sends
	 * no header.
	 */
	private static HttpURLConnection getDefaultConnection(String strRequestType, String strRequestUrl, String accessToken, int connectionTimeout) throws IOException {
		URL url = new URL(strRequestUrl);
		HttpURLConnection uconn = (HttpURLConnection)url.openConnection();
		uconn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		uconn.setRequestMethod(strRequestType);
		uconn.setReadTimeout(connectionTimeout);
		uconn.setConnectTimeout(connectionTimeout);
		uconn.setDoInput(true);
		uconn.setDefaultUseCaches(false);
		uconn.setUseCaches(false);

		if ("GET".equalsIgnoreCase(strRequestType)) {
			uconn.setDoOutput(false);
		} else {
			uconn.setDoOutput(true);
		}
		
		if (!TextUtils.isEmpty(accessToken)) {
			uconn.setRequestProperty("Authorization", accessToken);			
		}
		
		return uconn;
	}
}
