/*
 * Holds the parameters of one login attempt and, after setResult, the code, state and error that
 * the attempt returned; isSuccess compares the returned values against the sent state.
 */
package com.peltetor.android.sso.data;

import android.text.TextUtils;
import android.util.Log;

public class LoginData
{
    private static final String LOG_TAG = "LoginData";
    
    private String mServerBasicUrl;
    private String mClientId;
    private String mClientSecret;
    private String mCallbackUrl;
    private String mState;
    private String mResultCode;
    private String mResultState;
    private String mResultErrorCode;

    public LoginData(String serverBasicUrl, String clientId, String clientSecret, String callbackUrl, String state)
    {
        mServerBasicUrl = serverBasicUrl;
        mClientId = clientId;
        mClientSecret = clientSecret;
        mCallbackUrl = callbackUrl;
        mState = state;
    }

    /**
     * Overwrites all three result fields at once, so a later call replaces an earlier result, and
     * nulls are stored as given.
     */
    public void setResult(String code, String state, String errorCode)
    {
        mResultCode = code;
        mResultState = state;
        mResultErrorCode = errorCode;
    }

    /**
     * Succeeds only with no error code, a returned state equal to the sent one ignoring case, and
     * a non-empty code. Sent 'abc' and returned 'ABC' with code 'x1' gives true, while the same
     * states with code '' give false.
     */
    public boolean isSuccess()
    {
        if(TextUtils.isEmpty(mResultErrorCode))
        {
            if(mState.equalsIgnoreCase(mResultState))
            {
                if(!TextUtils.isEmpty(mResultCode)) return true;
            }
            else
            {
                // Logged only when the error code is empty and the states differ; a failure caused
                // by an error code returns false without logging.
                Log.d(LOG_TAG, "state is not valid. init:" + mState + ", check:" + mResultState );
            }
        }
        return false;
    }

    public String getServerBasicUrl()
    {
        return mServerBasicUrl;
    }

    public String getClientId()
    {
        return mClientId;
    }

    public String getClientSecret()
    {
        return mClientSecret;
    }

    public String getCallbackUrl()
    {
        return mCallbackUrl;
    }

    public String getState()
    {
        return mState;
    }
    
    public String getCode()
    {
        return mResultCode;
    }
    
    public String getErrorCode()
    {
        return mResultErrorCode;
    }
}
