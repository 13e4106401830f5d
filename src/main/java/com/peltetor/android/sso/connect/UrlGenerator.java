/*
 * Builds request URLs for an OAuth-style single sign-on server by appending a fixed endpoint path
 * and a percent-encoded query string to the caller's server base URL. Each public method fills a
 * HashMap with its parameter names and values. It then passes the map to getParameter, which joins
 * the non-null pairs with '&' and encodes each value through percentEncode. Six methods share the
 * token endpoint and differ only in grant_type and the extra fields they send. The class holds no
 * fields, so one instance can be reused for every call.
 */
package com.peltetor.android.sso.connect;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class UrlGenerator
{
    /**
     * Each path ends in '?' so the query string can follow at once; the base URL is prefixed with
     * no separator, so a base ending in '/' yields a doubled slash.
     */
    private static final String LOGIN_AUTHORIZE_URL = "/usr/oauth/login/authorize?";
    private static final String LOGIN_AGREE_URL = "/usr/oauth/login/agree?";
    /**
     * Shared by the six token-endpoint builders below; the server can tell them apart only by the
     * grant_type value each one sets.
     */
    private static final String API_TOKEN_URL = "/usr/oauth/api/token?";
    private static final String API_CODE_URL = "/usr/oauth/api/code?";
    private static final String API_USERINFO_URL = "/usr/oauth/api/userInfo?";
    
    public String generateWebviewLoginAuthorizeUrl(final String serverBasicUrl, final String client_id, final String redirect_uri, final String state)
    {
        String baseUrl = serverBasicUrl + LOGIN_AUTHORIZE_URL;

        Map<String, String> paramString = new HashMap<String, String>();
        paramString.put("response_type", "code");
        paramString.put("client_id", client_id);
        paramString.put("redirect_uri", redirect_uri);
        paramString.put("state", state);

        // The format call only concatenates base and query; any argument passed as null drops that
        // parameter from the URL rather than sending the text 'null'.
        return String.format("%s%s", baseUrl, getParameter(paramString));
    }
    
    /**
     * Sends this client's own values plus a second set prefixed rp_ and an id_token_hint;
     * response_type is always code.
     */
    public String generateWebviewLoginAgreeUrl(final String serverBasicUrl, final String client_id, final String redirect_uri, final String state,
            final String rp_client_id, final String rp_redirect_uri, final String rp_state, final String rp_dev_id, final String id_token_hint)
    {
        String baseUrl = serverBasicUrl + LOGIN_AGREE_URL;

        Map<String, String> paramString = new HashMap<String, String>();
        paramString.put("response_type", "code");
        paramString.put("client_id", client_id);
        paramString.put("redirect_uri", redirect_uri);
        paramString.put("state", state);
        paramString.put("rp_client_id", rp_client_id);
        paramString.put("rp_redirect_uri", rp_redirect_uri);
        paramString.put("rp_state", rp_state);
        paramString.put("rp_dev_id", rp_dev_id);
        paramString.put("id_token_hint", id_token_hint);

        return String.format("%s%s", baseUrl, getParameter(paramString));
    }

    /**
     * Uses grant_type authorization_code and sends redirect_uri again alongside the code and the
     * client credentials.
     */
    public String generateApiAccessTokenUrl(final String serverBasicUrl, final String client_id, final String client_secret, final String code, final String redirect_uri)
    {
        String baseUrl = serverBasicUrl + API_TOKEN_URL;

        Map<String, String> paramString = new HashMap<String, String>();
        paramString.put("grant_type", "authorization_code");
        paramString.put("client_id", client_id);
        paramString.put("client_secret", client_secret);
        paramString.put("code", code);
        paramString.put("redirect_uri", redirect_uri);

        return String.format("%s%s", baseUrl, getParameter(paramString));
    }
    
    public String generateApiTokenUrl(final String serverBasicUrl, final String client_id, final String client_secret, final String rp_dev_id, final String id_token_hint)
    {
        String baseUrl = serverBasicUrl + API_TOKEN_URL;

        Map<String, String> paramString = new HashMap<String, String>();
        paramString.put("grant_type", "token");
        paramString.put("client_id", client_id);
        paramString.put("client_secret", client_secret);
        paramString.put("rp_dev_id", rp_dev_id);
        paramString.put("id_token_hint", id_token_hint);

        return String.format("%s%s", baseUrl, getParameter(paramString));
    }
    
    public String generateApiRefreshAccessTokenUrl(final String serverBasicUrl, final String client_id, final String client_secret, final String refresh_token)
    {
        String baseUrl = serverBasicUrl + API_TOKEN_URL;

        Map<String, String> paramString = new HashMap<String, String>();
        paramString.put("grant_type", "refresh_token");
        paramString.put("client_id", client_id);
        paramString.put("client_secret", client_secret);
        paramString.put("refresh_token", refresh_token);
        
        return String.format("%s%s", baseUrl, getParameter(paramString));
    }
    
    public String generateApiUserInfoUrl(final String serverBasicUrl, final String client_id)
    {
        String baseUrl = serverBasicUrl + API_USERINFO_URL;
        
        Map<String, String> paramString = new HashMap<String, String>();
        paramString.put("client_id", client_id);
        
        // client_id is the only parameter, so a null client_id leaves the URL ending in the bare
        // '?'.
        return String.format("%s%s", baseUrl, getParameter(paramString));
    }
    
    /**
     * Targets the token endpoint rather than a separate path; grant_type slo, with the client
     * credentials and id_token_hint, is what marks the request.
     */
    public String generateApiLogout(final String serverBasicUrl, final String client_id, final String client_secret, final String id_token_hint)
    {
        String baseUrl = serverBasicUrl + API_TOKEN_URL;
        
        Map<String, String> paramString = new HashMap<String, String>();
        paramString.put("grant_type", "slo");
        paramString.put("client_id", client_id);
        paramString.put("client_secret", client_secret);
        paramString.put("id_token_hint", id_token_hint);
        
        return String.format("%s%s", baseUrl, getParameter(paramString));
    }
    
    public String generateApiAppToWebTokenUrl(final String serverBasicUrl, final String client_id, final String client_secret, final String id_token_hint)
    {
        String baseUrl = serverBasicUrl + API_TOKEN_URL;
        
        Map<String, String> paramString = new HashMap<String, String>();
        paramString.put("grant_type", "web");
        paramString.put("client_id", client_id);
        paramString.put("client_secret", client_secret);
        paramString.put("id_token_hint", id_token_hint);
        
        return String.format("%s%s", baseUrl, getParameter(paramString));
    }
    
    /**
     * Mirrors the method above but uses grant_type app, and it sends pni_token and rp_dev_id where
     * the other sends id_token_hint.
     */
    public String generateApiWebToAppTokenUrl(final String serverBasicUrl, final String client_id, final String client_secret, final String pni_token, final String rp_dev_id)
    {
        String baseUrl = serverBasicUrl + API_TOKEN_URL;
        
        Map<String, String> paramString = new HashMap<String, String>();
        paramString.put("grant_type", "app");
        paramString.put("client_id", client_id);
        paramString.put("client_secret", client_secret);
        paramString.put("pni_token", pni_token);
        paramString.put("rp_dev_id", rp_dev_id);
        
        return String.format("%s%s", baseUrl, getParameter(paramString));
    }
    
    /**
     * Uses the code endpoint with the same response_type and rp_ fields as the agree URL, except
     * rp_redirect_uri and rp_state.
     */
    public String generateApiCodeUrl(final String serverBasicUrl, final String client_id, final String redirect_uri, final String state, final String rp_client_id, final String rp_dev_id, final String id_token_hint)
    {
        String baseUrl = serverBasicUrl + API_CODE_URL;

        Map<String, String> paramString = new HashMap<String, String>();
        paramString.put("response_type", "code");
        paramString.put("client_id", client_id);
        paramString.put("redirect_uri", redirect_uri);
        paramString.put("state", state);
        paramString.put("rp_client_id", rp_client_id);
        paramString.put("rp_dev_id", rp_dev_id);
        paramString.put("id_token_hint", id_token_hint);

        return String.format("%s%s", baseUrl, getParameter(paramString));
    }
    
    /**
     * Joins the map into key=value pairs separated by '&' with no leading '?'. For example, state
     * 'a b' and client_id 'c1' give 'client_id=c1&state=a%20b' or the reverse, since HashMap
     * iteration order, not insertion order, decides the sequence.
     */
    private String getParameter(final Map<String, String> map)
    {
        Set<String> keys = map.keySet();
        StringBuilder builder = new StringBuilder();
        for (String key : keys)
        {
            String value = map.get(key);
            // Pairs with a null key or value are skipped entirely; an empty string value is still
            // written, as 'key='.
            if ((key != null) && (value != null))
            {
                // Checking the builder length puts '&' only between pairs and never first, even
                // when earlier entries were skipped.
                if (builder.length() > 0)
                    builder.append("&");
                builder.append(key);
                builder.append("=");
                try
                {
                    builder.append(percentEncode(value));
                }
                catch (UnsupportedEncodingException e)
                {
                    // UTF-8 is always supported on the Java platform, so this fallback is not
                    // expected to run; if it did, the value would go out unencoded.
                    builder.append(value);
                }
            }
        }
        return builder.toString();
    }
    
    private String percentEncode(final String s) throws UnsupportedEncodingException
    {
        // Null and empty input both return an empty string.
        if (TextUtils.isEmpty(s))
        {
            return "";
        }

        // URLEncoder produces form encoding, so the replacements switch it to plain
        // percent-encoding: 'a b*~' first encodes to 'a+b*%7E' and is returned as 'a%20b%2A~'.
        return URLEncoder.encode(s, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
    }
}
