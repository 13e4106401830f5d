package com.peltetor.android.sso.connect;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

// http/https 응답 결과
public class ResponseData {

	public enum ResponseDataStat {
		SUCCESS, CONNECTION_TIMEOUT, CONNECTION_FAIL, NO_PEER_CERTIFICATE, EXCEPTION_FAIL, URL_ERROR, HTTP_STATUS_FAIL
	}

	public ResponseDataStat mStat;
	public int mStatusCode;
	public String mContent;
	private String mErrorCode;

	public String getErrorCode() {
		return mErrorCode;
	}

	public void setErrorCode(String errorCode) {
		mErrorCode = errorCode;
	}

	public void setResultCode(ResponseDataStat stat, String message) {
		mStat = stat;
		mContent = message;
	}

	/**
	 * Reads the whole body while the connection is open. An answer below 500 with a body is a
	 * success, so an error status's JSON still reaches the caller.
	 */
	public void setResponseData(int statusCode, InputStream in, String charset) throws IOException {
		mStatusCode = statusCode;
		if (in == null) {
			setResultCode(ResponseDataStat.HTTP_STATUS_FAIL, "no content, status " + statusCode);
			return;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int read; (read = in.read(buffer)) != -1; ) {
			out.write(buffer, 0, read);
		}
		in.close();
		setResultCode(statusCode < 500 ? ResponseDataStat.SUCCESS : ResponseDataStat.HTTP_STATUS_FAIL,
				out.toString(charset != null ? charset : "UTF-8"));
	}
}
