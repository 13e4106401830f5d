/*
 * Sets up the LoginManager singleton once per process in onCreate, before any activity runs, with
 * the SSO server and client credentials from APP_CONFIG.
 */
package kr.ac.lorvovo.alim;

import android.app.Application;

import com.peltetor.android.sso.LoginManager;

public class AlimApplication extends Application {
    public LoginManager mLoginManager;

    @Override
    public void onCreate() {
        super.onCreate();
        // SSO 앱 로그인 모드
        mLoginManager = LoginManager.getInstance();
        mLoginManager.init(this, APP_CONFIG.SSO_SERVER.getValue(), APP_CONFIG.SSO_CLIENT_ID.getValue(),
                APP_CONFIG.SSO_CLIENT_SECRET.getValue(), true);
    }
}
