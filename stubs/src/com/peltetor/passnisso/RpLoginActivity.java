/*
 * Each run signs in afresh, replacing SsoApp's id token, and always finishes with RESULT_OK; any
 * exception, even a non-JSON reply, becomes server_error.
 */
package com.peltetor.passnisso;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import kr.ac.lorvovo.alim.stubs.SsoServer;

import org.json.JSONObject;

/**
 * Stand-in for the SSO app's login screen: signs its user in, asks the SSO server for a code for the
 * calling client, and returns extra_code and extra_state (or extra_error).
 */
public class RpLoginActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent request = getIntent();
        String state = request.getStringExtra("extra_state");
        Intent result = new Intent().putExtra("extra_state", state);
        try {
            SsoApp.signIn();
            String url = Uri.parse(request.getStringExtra("extra_server_basic_url") + "/usr/oauth/api/code").buildUpon()
                    .appendQueryParameter("response_type", "code")
                    .appendQueryParameter("rp_client_id", request.getStringExtra("extra_client_id"))
                    .appendQueryParameter("redirect_uri", request.getStringExtra("extra_callback_url"))
                    .appendQueryParameter("state", state)
                    .appendQueryParameter("rp_dev_id", SsoApp.devId)
                    .appendQueryParameter("id_token_hint", SsoApp.idToken).build().toString();
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
            JSONObject answer = new JSONObject(SsoServer.read(in));
            if (answer.has("code")) result.putExtra("extra_code", answer.getString("code"));
            else result.putExtra("extra_error", answer.optString("error"));
        } catch (Exception e) {
            result.putExtra("extra_error", "server_error");
        }
        setResult(RESULT_OK, result);
        finish();
    }
}
