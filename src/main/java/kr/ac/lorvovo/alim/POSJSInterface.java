/*
 * Bridge that page scripts call through the WebView to read and write the activity's saved device
 * values by key, logging every write's key and value.
 */
package kr.ac.lorvovo.alim;

import android.webkit.JavascriptInterface;

import com.mimeria.util.CPLogger;

public class POSJSInterface {
	MainActivity client;
	public POSJSInterface(MainActivity client) {
		this.client = client;
	}

	@JavascriptInterface
	public String getDeviceInfo(String key) {
		return this.client.getDeviceInfo(key);
	}

	@JavascriptInterface
	public void setDeviceInfo(String key, String value) {
		CPLogger.log("기기정보 설정", key);
		CPLogger.log("기기정보 설정값", value);
		this.client.setDeviceInfo(key, value);
	}
}
