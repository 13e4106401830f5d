package com.peltetor.android.sso.data;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

/**
 * SSO Library 인증정보 관리
 */
public class StoreManager 
{
	private static final String LOG_TAG = "StoreManager";
	
	/**
	 * Each constant names one SharedPreferences entry and the Java type used to read and write it.
	 * All of them work on StoreManager's static mPref, so they fail until a StoreManager has been
	 * built with a non-null Context.
	 */
	protected enum PREF_KEY
	{
		SSO_APP_LOGIN_FLAG("SSO_APP_LOGIN_FLAG", Boolean.class),
        SERVER_BASIC_URL("SERVER_BASIC_URL", String.class),
		CLIENT_ID("CLIENT_ID", String.class),
		CLIENT_SECRET("CLIENT_SECRET", String.class),
		ACCESS_TOKEN("ACCESS_TOKEN", String.class),
        REFRESH_TOKEN("REFRESH_TOKEN", String.class),
        ID_TOKEN("ID_TOKEN", String.class),
        EXPIRES_AT("EXPIRES_AT", long.class),
        CALLBACK_URL("CALLBACK_URL",String.class),
        ERROR_CODE("ERROR_CODE", String.class);

		
		private String mKey = null;
		private String mType = null;
		
		private PREF_KEY(String key, Class<?> type)
		{
			mKey = key;
			// Stores the canonical type name, such as 'java.lang.Boolean' for Boolean.class and
			// 'long' for long.class; setSub and getSub compare against it to pick the typed
			// accessor.
			mType = type.getCanonicalName();
		}

		// 값 설정
		public boolean set(Object value)
		{
			boolean retVal = false;
			int tryCnt = 0;
			// Makes up to three attempts, sleeping 50 ms before each retry, and returns false if
			// all three fail.
			while(retVal == false && tryCnt < 3)
			{
				if(tryCnt > 0)
				{
					Log.e(LOG_TAG, "preference set() fail (cnt:"+tryCnt+")");
					try 
					{
						Thread.sleep(50);	
					} 
					catch (Exception e) 
					{
						e.printStackTrace();
					}
				}
				
                retVal = setSub(mPref, value);
				tryCnt++;
			}
			return retVal;
		}
		
		
		// 값 읽기
		public Object get()
		{
            return getSub(mPref);
		}
		
		
		// 값 삭제
		public boolean del()
		{
			return delSub(mPref);
		}
		
				
		private boolean setSub(SharedPreferences pref, Object value)
		{
			try
			{
				@SuppressLint("CommitPrefEdits") SharedPreferences.Editor editor = pref.edit();
				if(editor != null)
				{
					// The value is cast to the entry's type, so a mismatched value throws
					// ClassCastException, which is caught, logged and returned as false. A type
					// that matches no branch still commits with nothing written.
					if (mType.equals(int.class.getCanonicalName()))
					{
						editor.putInt(mKey, (Integer) value);
					} 
					else if (mType.equals(long.class.getCanonicalName()))
					{
						editor.putLong(mKey, (Long) value);
					}
					else if(mType.equals(String.class.getCanonicalName()))
					{
						editor.putString(mKey, (String)value);
					}
					else if (mType.equals(Boolean.class.getCanonicalName())) 
					{
						editor.putBoolean(mKey, (Boolean) value);
					}
					// commit writes synchronously and reports success, which set() uses to decide
					// whether to retry.
					return editor.commit();
				}
			}
			catch(Exception e)
			{
				Log.e(LOG_TAG, "Prefernce Set() fail, key:"+mKey+", mType:"+mType +"e:"+e.getMessage());
			}
			return false;
		}
		
		
		private Object getSub(SharedPreferences pref)
		{
			Object retObj = null;
			
			try
			{				
				// Missing entries return the type's default of 0, 0L, '' or false; null comes back
				// only if reading throws, for example while mPref is still null.
				if (mType.equals(int.class.getCanonicalName())) 
				{
					retObj = pref.getInt(mKey, 0);				
				}
				else if (mType.equals(long.class.getCanonicalName())) 
				{
					retObj = pref.getLong(mKey, 0);				
				}
				else if (mType.equals(String.class.getCanonicalName())) 
				{
					retObj = pref.getString(mKey, "");
				} 
				else if (mType.equals(Boolean.class.getCanonicalName())) 
				{
					retObj = pref.getBoolean(mKey, false);
				}				
			}
			catch(Exception e)
			{
				Log.e(LOG_TAG, "get(), key:"+mKey+", pref:" + ((pref == null)? "null" : "ok"));

			}
			
			return retObj;
		}
		
		private boolean delSub(SharedPreferences pref)
		{
			try
			{
				SharedPreferences.Editor editor = pref.edit();
				if(editor != null)
				{
					editor.remove(mKey);
					return editor.commit();
				}
			}
			catch(Exception e)
			{
				Log.e(LOG_TAG, "Prefernce del() fail, key:"+mKey+", mType:"+mType +"e:"+e.getMessage());
			}
			return false;
		}
		
	}	
	
	private static final String PREF_NAME = "PassNiSSOPreferenceData";
	/**
	 * Static and shared by all instances: the first non-null Context creates it and later
	 * instances reuse it, although each constructor still replaces mContext.
	 */
	private static SharedPreferences mPref = null;
	private static Context mContext = null;
	
	/**
	 * Must run with a non-null Context before any getter or setter is used, since the enum methods
	 * read mPref directly.
	 */
	public StoreManager(Context context)
	{
		mContext = context;
		
		if(context != null)
		{
			if(mPref == null) mPref = mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		}
		else
		{
			Log.e(LOG_TAG, "context is null!");
		}
	}
	
	public void setSso_app_login_flag(boolean login_flag)
	{
		PREF_KEY.SSO_APP_LOGIN_FLAG.set(login_flag);
	}
	
	public boolean getSso_app_login_flag()
	{
		return (Boolean)PREF_KEY.SSO_APP_LOGIN_FLAG.get();
	}

	public void setServer_basic_url(String serverBasicUrl)
	{
		PREF_KEY.SERVER_BASIC_URL.set(serverBasicUrl);
	}

	public String getServer_basic_url()
	{
		return (String)PREF_KEY.SERVER_BASIC_URL.get();
	}

	public void setClient_id(String clientId)
	{
		PREF_KEY.CLIENT_ID.set(clientId);
	}
	
	public String getClient_id()
	{
		return (String)PREF_KEY.CLIENT_ID.get();
	}
	
	public void setClient_secret(String clientSecret)
	{
		PREF_KEY.CLIENT_SECRET.set(clientSecret);
	}
	
	public String getClient_secret()
	{
		return (String)PREF_KEY.CLIENT_SECRET.get();
	}

	public void setAccess_token(String accessToken)
	{
		PREF_KEY.ACCESS_TOKEN.set(accessToken);
	}
	
	public String getAccess_token()
	{
		String token = (String)PREF_KEY.ACCESS_TOKEN.get();

		// Returns the token only while the current Unix second is below the stored expiry. With an
		// expiry of 1000, the token is returned at second 999, but at 1000 it counts as expired
		// and null comes back, as it does for an empty token.
		if (TextUtils.isEmpty(token) == false && (System.currentTimeMillis()/1000 - getExpires_at()) < 0)
		{
			return token;
		}
		else
		{
			Log.d(LOG_TAG, "access token is expired.");
			return null;
		}
	}

	public void setRefresh_token(String refreshToken)
	{
		PREF_KEY.REFRESH_TOKEN.set(refreshToken);
	}

	public String getRefresh_token()
	{
		return (String)PREF_KEY.REFRESH_TOKEN.get();
	}

	public void setId_token(String idToken)
	{
		PREF_KEY.ID_TOKEN.set(idToken);
	}

	public String getId_token()
	{
		return (String)PREF_KEY.ID_TOKEN.get();
	}

	public void setExpires_at(long expiresIn)
	{
		// 서버에서 전달해 주는 expiresIn 을 만료일 (Unix Time) 으로 변환하고 10분 여유를 둔다.
		long expiresAt = (System.currentTimeMillis()/1000) + expiresIn - 600;
		// With expiresIn 3600 set at second 5000, the stored expiry is 5000 + 3600 - 600 = 8000;
		// an expiresIn under 600 yields a time already past.
		PREF_KEY.EXPIRES_AT.set(expiresAt);
	}

	public long getExpires_at()
	{
		Long expires = (Long)PREF_KEY.EXPIRES_AT.get();
		// getSub returns 0 for a missing entry, so null here comes only from a failed read; both
		// cases yield 0, which makes getAccess_token treat the token as expired.
		return (expires == null) ? 0 : expires;
	}

	public void setCallback_url(String callbackUrl)
	{
		PREF_KEY.CALLBACK_URL.set(callbackUrl);
	}

	public String getCallback_url()
	{
		return (String)PREF_KEY.CALLBACK_URL.get();
	}

	public void setError_code(String errorCode)
	{
		PREF_KEY.ERROR_CODE.set(errorCode);
	}

	public String getError_code()
	{
		return (String)PREF_KEY.ERROR_CODE.get();
	}
}
