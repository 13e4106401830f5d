/*
 * Only call() answers; getToken() gives an empty Bundle unless a token exists and arg equals the
 * server URL exactly.
 */
package com.peltetor.passnisso;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

/**
 * Stand-in for the SSO app's provider content://com.peltetor.passnisso.data.provider: getToken()
 * gives the signed-in user's id token for the SSO app's server, getDevId() the device id, and
 * delToken() signs the user out.
 */
public class SsoAppProvider extends ContentProvider {
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Bundle bundle = new Bundle();
        if ("getToken()".equals(method)) {
            if (SsoApp.idToken != null && SsoApp.server.url().equals(arg)) bundle.putString("id_token", SsoApp.idToken);
        } else if ("getDevId()".equals(method)) {
            bundle.putString("dev_id", SsoApp.devId);
        } else if ("delToken()".equals(method)) {
            SsoApp.idToken = null;
            bundle.putString("del_flag", "success");
        }
        return bundle;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
