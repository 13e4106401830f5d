/*
 * Wraps a server reply as token, code, state and error fields. The fields are either read from a
 * parsed key-value map or set directly from an error code and optional user info. isSuccessCode
 * and isSuccessToken decide whether the reply is usable.
 */
package com.peltetor.android.sso.data;

import android.text.TextUtils;

import java.util.Map;

public class LoginResponse
{
    private String mAccessToken;
    private String mRefreshToken;
    private String mIdToken;
    private String mTokenType;
    private long mExpiresIn;
    private String mErrorCode;
    private String mResultValue;
    private String mUserInfo;
    private String mPniToken;
    private String mCode;
    private String mState;
    
    public LoginResponse(Map<String, String> parseResult)
    {
        // Keys absent from the map leave their fields null.
        mAccessToken = parseResult.get("access_token");
        mRefreshToken = parseResult.get("refresh_token");
        mIdToken = parseResult.get("id_token");
        mTokenType = parseResult.get("token_type");
        try
        {
            // A missing expires_in makes parseLong(null) throw, as does a non-numeric value, so
            // both fall back to 3600; '7200' parses to 7200.
            mExpiresIn = Long.parseLong(parseResult.get("expires_in"));
        }
        catch(Exception e)
        {
            mExpiresIn = 3600;
        }
        mErrorCode = parseResult.get("error");
        mResultValue = parseResult.get("result");
        mPniToken = parseResult.get("pni_token");
        mCode = parseResult.get("code");
        mState = parseResult.get("state");
    }
    
    /**
     * This constructor and the next leave every token field null and mExpiresIn at 0, not at the
     * 3600 default.
     */
    public LoginResponse(String errorCode)
    {
        mErrorCode = errorCode;
    }
    
    public LoginResponse(final String info, final String errorCode)
    {
        mUserInfo = info;
        mErrorCode = errorCode;
    }

    public String getAccessToken()
    {
        return mAccessToken;
    }
    
    public String getRefreshToken()
    {
        return mRefreshToken;
    }
    
    public String getIdToken()
    {
        return mIdToken;
    }
    
    public String getTokenType()
    {
        return mTokenType;
    }
    
    public long getExpiresIn()
    {
        return mExpiresIn;
    }
    
    public String getErrorCode()
    {
        return mErrorCode;
    }
    
    public String getResultValue()
    {
        return mResultValue;
    }
    
    public String getUserInfo()
    {
        return mUserInfo;
    }
    
    public String getPniToken()
    {
        return mPniToken;
    }

    public String getCode()
    {
        return mCode;
    }

    public String getState()
    {
        return mState;
    }

    public boolean isSuccessCode(String state)
    {
        // True only when there is no error, the stored state matches the given one ignoring case,
        // and a code is present.
        if(TextUtils.isEmpty(mErrorCode) && mState.equalsIgnoreCase(state) && !TextUtils.isEmpty(mCode)) return true;
        else return false;
    }
    
    public boolean isSuccessToken()
    {
        // Needs only an empty error code and a non-empty access token; the refresh and id tokens
        // are not checked.
        if(TextUtils.isEmpty(mErrorCode) && !TextUtils.isEmpty(mAccessToken)) return true;
        else return false;
    }
}
