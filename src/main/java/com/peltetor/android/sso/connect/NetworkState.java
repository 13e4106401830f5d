package com.peltetor.android.sso.connect;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

// 네트워크 연결 상태 확인
public class NetworkState {

	public interface RetryListener {
		void onResult(boolean retry);
	}

	/**
	 * Returns whether the device has a connection. Without one, and with showDialog, a dialog
	 * offers a retry; the listener, when given, hears the choice.
	 */
	public static boolean checkConnectivity(Activity activity, boolean showDialog, final RetryListener listener) {
		ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = manager.getActiveNetworkInfo();
		if (networkInfo != null && networkInfo.isConnected()) {
			return true;
		}

		if (showDialog) {
			new AlertDialog.Builder(activity)
					.setTitle("네트워크 오류")
					.setMessage("네트워크에 연결되어 있지 않습니다. 연결 상태를 확인해 주세요.")
					.setCancelable(false)
					.setPositiveButton("재시도", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							if (listener != null) listener.onResult(true);
						}
					})
					.setNegativeButton("취소", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							if (listener != null) listener.onResult(false);
						}
					})
					.show();
		}
		return false;
	}
}
