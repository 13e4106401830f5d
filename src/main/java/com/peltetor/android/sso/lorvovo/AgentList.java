/*
 * Fetches the agent list for the signed-in app from the SSO server and returns it either as a JSON
 * string or as a short error code string. getAgentList reads the id token, client id and server
 * base URL from StoreManager. generateApiAgentListUrl then adds the list path and a
 * percent-encoded query. requestAgentList sends the request through request, which runs
 * CommonConnect.request in an AsyncTask and waits for the result. Failures are not thrown to the
 * caller; they come back as codes such as invalid_id_token, server_error, connection_error or
 * parsing_fail.
 */
package com.peltetor.android.sso.lorvovo;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.peltetor.android.sso.connect.CommonConnect;
import com.peltetor.android.sso.connect.ResponseData;
import com.peltetor.android.sso.connect.ResponseData.ResponseDataStat;
import com.peltetor.android.sso.data.StoreManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class AgentList {
    private static final String API_AGENT_LIST_URL_APP = "/api/lorvovo/agt/list/app?";

    private static AgentList instance;
    /**
     * Creates the shared instance on the first call and returns that same instance on every later
     * call.
     */
    public static AgentList getInstance() {
        if (null == instance) {
            instance = new AgentList();
        }

        return instance;
    }

    /** Agent 목록 조회
     * @param activity
     * @return Agent 목록 JSON 또는 오류 코드
     */
    public String getAgentList(Context activity) {
        StoreManager storeManager = new StoreManager(activity);
        String id_token = storeManager.getId_token();
        String clientId = storeManager.getClient_id();
        String apiAgentListUrl = "";
        // With no id token the method returns invalid_id_token at once and sends no request.
        if (!TextUtils.isEmpty(id_token)) {
            apiAgentListUrl = storeManager.getServer_basic_url();
            apiAgentListUrl = generateApiAgentListUrl(apiAgentListUrl, id_token, clientId);
        } else {
            return "invalid_id_token";
        }

        // The empty string goes to CommonConnect.request as its second argument; the token travels
        // in the URL query instead.
        return requestAgentList(apiAgentListUrl, "");
    }

    /** Agent 목록 조회 URL Generator
     * @param serverBasicUrl : 서버 기본 URL
     * @param token
     * @param client_id
     * @return
     */
    public String generateApiAgentListUrl(final String serverBasicUrl, String token, String client_id) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("srvc_se", "android");
        params.put("token", token);
        params.put("client_id", client_id);
        // Example: base URL B with token t and client id c gives
        // B/api/lorvovo/agt/list/app?srvc_se=android&token=t&client_id=c. The three pairs may come
        // in any order, because HashMap iteration order is not fixed. The base URL is joined as
        // stored, with no separator added.
        return String.format("%s%s", serverBasicUrl + API_AGENT_LIST_URL_APP, getParameter(params));
    }

    /** Agent List URL 파라미터
     * @param mapData
     * @return
     */
    private String getParameter(Map<String, String> mapData) {
        Set<String> keys = mapData.keySet();
        Iterator<String> iterKeys = keys.iterator();

        StringBuilder sb = new StringBuilder();
        while(iterKeys.hasNext()){
            String key = iterKeys.next();
            String value = mapData.get(key);

            // Pairs whose key or value is null are skipped; the ampersand is written only between
            // pairs, never before the first one.
            if (key != null && value != null) {
                if (sb.length() > 0) {
                    sb.append("&");
                }

                sb.append(key);
                sb.append("=");
                try {
                    sb.append(percentEncode(value));
                } catch (UnsupportedEncodingException e) {
                    sb.append(value);
                }
            }
        }

        return sb.toString();
    }

    /** URLEncode
     * @param value
     * @return
     * @throws UnsupportedEncodingException
     */
    private String percentEncode(String value) throws UnsupportedEncodingException {
        // An empty or null value becomes an empty string, so the pair is written as key= with
        // nothing after it.
        if (TextUtils.isEmpty(value)) {
            return "";
        }

        // URLEncoder does form encoding, and the replacements turn it into percent encoding. For
        // example, a b*~ first becomes a+b*%7E and then a%20b%2A~.
        return URLEncoder.encode(value, "UTF-8")
                .replace("+", "%20")
                .replace("*", "%2A")
                .replace("%7E", "~");
    }

    /** Agent List 요청
     * @param apiAgentListUrl
     * @return
     */
    private String requestAgentList(final String apiAgentListUrl, String token) {
        ResponseData respData = request(apiAgentListUrl, token);
        // A non-empty error code from request is returned in place of the data.
        if (!TextUtils.isEmpty(respData.getErrorCode())) {
            return respData.getErrorCode();
        }

        String data = respData.mContent;
        try {
            // The body is parsed only to check that it is a JSON object. The parsed object is
            // dropped and the original string is returned, or parsing_fail if the body is not
            // valid JSON.
            new JSONObject(data);
        } catch (JSONException e) {
            e.printStackTrace();
            return "parsing_fail";
        }

        return data;
    }

    /** HTTP 요청
     * @param url
     * @return
     */
    private ResponseData request(String url, String value){
        ResponseData respData = null;
        try{
            // get() blocks the calling thread until the background call finishes, so this method
            // always works with a finished result.
            respData = new ResponseDataTask().execute(url, value).get();

            // Success clears the error code. Otherwise the HTTP status is checked before the
            // connection state, so a 503 reported with CONNECTION_FAIL yields server_error, not
            // connection_error. States not listed below yield no_catagorized.
            if (respData.mStat.equals(ResponseDataStat.SUCCESS)) {
                respData.setErrorCode("");
            } else {
                if (respData.mStatusCode == 500 || respData.mStatusCode == 503) {
                    respData.setErrorCode("server_error");
                } else {
                    if (respData.mStat.equals(ResponseDataStat.CONNECTION_TIMEOUT)
                            || respData.mStat.equals(ResponseDataStat.CONNECTION_FAIL)) {
                        respData.setErrorCode("connection_error");
                    } else if (respData.mStat.equals(ResponseDataStat.NO_PEER_CERTIFICATE)) {
                        respData.setErrorCode("certification_error");
                    } else {
                        respData.setErrorCode("no_catagorized");
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();

            // respData is still null when get() itself threw, so a new ResponseData is made to
            // carry the EXCEPTION_FAIL result and the message.
            if (respData == null) {
                respData = new ResponseData();
            }
            respData.setResultCode(ResponseDataStat.EXCEPTION_FAIL, "unknown fail : " + e.getMessage());
        }

        return respData;
    }

    /**
     * Runs CommonConnect.request off the calling thread; value[0] is the URL and value[1] is the
     * second string passed by request.
     */
    private class ResponseDataTask extends AsyncTask<String, Void, ResponseData> {
        @Override
        protected ResponseData doInBackground(String ... value) {
            return CommonConnect.request(value[0], value[1]);
        }
    }
}
