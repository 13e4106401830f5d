/*
 * Each request goes through handle, which decodes the URL query into a map (a key without '=' gets
 * an empty value, a repeated key its last one) and dispatches on the path; no endpoint reads the
 * request body. A Failure becomes a 400 carrying its message, any other exception an empty 500,
 * and an unknown path a 404. Every token and code points at a Session, so a slo grant that sets
 * active false makes that session's id, access and refresh tokens fail from then on. A code is
 * removed on its first exchange, even when its client_id or redirect_uri then fails to match, and
 * a refresh token is dropped once used and a new pair issued.
 */
package kr.ac.lorvovo.alim.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the SSO sign-in server (serverBasicUrl), on 127.0.0.1: a plain sign-in service with
 * registered clients, sessions, codes and tokens that it makes at random, remembers and checks.
 * Authorize signs in a test user without a login form. A wrong client, code or token gets HTTP 400
 * with {"error": "<ErrorCode value>"}.
 */
public class SsoServer {
    static class Session {
        final String user;
        final String devId;
        final String idToken = UUID.randomUUID().toString();
        volatile boolean active = true;

        Session(String user, String devId) {
            this.user = user;
            this.devId = devId;
        }
    }

    static class Code {
        final Session session;
        final String clientId;
        final String redirectUri;

        Code(Session session, String clientId, String redirectUri) {
            this.session = session;
            this.clientId = clientId;
            this.redirectUri = redirectUri;
        }
    }

    static class Failure extends Exception {
        Failure(String error) {
            super(error);
        }
    }

    private final HttpServer server;
    private final Map<String, String> clients = new ConcurrentHashMap<>();
    private final Map<String, Session> idTokens = new ConcurrentHashMap<>();
    private final Map<String, Session> accessTokens = new ConcurrentHashMap<>();
    private final Set<String> expiredAccessTokens = ConcurrentHashMap.newKeySet();
    private final Map<String, Session> refreshTokens = new ConcurrentHashMap<>();
    private final Map<String, Code> codes = new ConcurrentHashMap<>();
    private final Map<String, List<String>> agents = new ConcurrentHashMap<>();

    public SsoServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void addClient(String clientId, String clientSecret) {
        clients.put(clientId, clientSecret);
    }

    public void addAgent(String user, String agent) {
        agents.computeIfAbsent(user, u -> new ArrayList<>()).add(agent);
    }

    /** Time passing on the server: the access token has expired there, whatever the app's clock says. */
    public void expire(String accessToken) {
        expiredAccessTokens.add(accessToken);
    }

    /** The SSO app's own sign-in of its user on a device: a new session, whose id token it keeps. */
    public String signIn(String user, String devId) {
        Session session = new Session(user, devId);
        idTokens.put(session.idToken, session);
        return session.idToken;
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> q = query(exchange.getRequestURI().getRawQuery());
        try {
            switch (exchange.getRequestURI().getPath()) {
                case "/usr/oauth/login/authorize": {
                    client(q, false);
                    Session session = new Session("testuser", null);
                    idTokens.put(session.idToken, session);
                    String code = code(session, q.get("client_id"), q.get("redirect_uri"));
                    exchange.getResponseHeaders().set("Location", q.get("redirect_uri") + "?code=" + code + "&state=" + q.get("state"));
                    send(exchange, 302, "");
                    return;
                }
                case "/usr/oauth/api/code": {
                    Session session = session(idTokens, q.get("id_token_hint"), "invalid_id_token");
                    if (!String.valueOf(session.devId).equals(q.get("rp_dev_id"))) throw new Failure("invalid_request");
                    if (!clients.containsKey(String.valueOf(q.get("rp_client_id")))) throw new Failure("invalid_rp_client");
                    String code = code(session, q.get("rp_client_id"), q.get("redirect_uri"));
                    send(exchange, 200, new JSONObject().put("code", code).put("state", q.get("state")).toString());
                    return;
                }
                case "/usr/oauth/api/token":
                    send(exchange, 200, token(q).toString());
                    return;
                case "/usr/oauth/api/userInfo": {
                    client(q, false);
                    String authorization = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
                    String accessToken = authorization.replaceFirst("^Bearer ", "");
                    Session session = accessTokens.get(accessToken);
                    boolean expired = expiredAccessTokens.contains(accessToken);
                    if (session == null || !session.active || expired) {
                        String error = expired ? "expired_access_token" : "invalid_access_token";
                        send(exchange, 400, new JSONObject().put("result", "fail").put("error", error).toString());
                        return;
                    }
                    String userInfo = new JSONObject().put("user_id", session.user).toString();
                    send(exchange, 200, new JSONObject().put("result", "success").put("userInfo", userInfo).toString());
                    return;
                }
                case "/api/lorvovo/agt/list/app": {
                    client(q, false);
                    Session session = session(idTokens, q.get("token"), "invalid_id_token");
                    List<String> list = agents.getOrDefault(session.user, new ArrayList<String>());
                    send(exchange, 200, new JSONObject().put("user_id", session.user).put("agents", new JSONArray(list)).toString());
                    return;
                }
                default:
                    send(exchange, 404, "");
            }
        } catch (Failure failure) {
            send(exchange, 400, "{\"error\":\"" + failure.getMessage() + "\"}");
        } catch (Exception e) {
            send(exchange, 500, "");
        }
    }

    private JSONObject token(Map<String, String> q) throws Exception {
        String grantType = String.valueOf(q.get("grant_type"));
        client(q, true);
        switch (grantType) {
            case "authorization_code": {
                Code code = codes.remove(String.valueOf(q.get("code")));
                if (code == null || !code.clientId.equals(q.get("client_id"))) throw new Failure("invalid_code");
                if (!code.redirectUri.equals(q.get("redirect_uri"))) throw new Failure("invalid_request_uri");
                return tokens(code.session);
            }
            case "token": {
                Session session = session(idTokens, q.get("id_token_hint"), "invalid_id_token");
                if (!String.valueOf(session.devId).equals(q.get("rp_dev_id"))) throw new Failure("invalid_grant");
                return tokens(session);
            }
            case "refresh_token": {
                Session session = session(refreshTokens, q.get("refresh_token"), "invalid_refresh_token");
                refreshTokens.remove(q.get("refresh_token"));
                return tokens(session);
            }
            case "slo":
                session(idTokens, q.get("id_token_hint"), "invalid_id_token").active = false;
                return new JSONObject().put("result", "success");
            case "web":
                session(idTokens, q.get("id_token_hint"), "invalid_id_token");
                return new JSONObject().put("pni_token", UUID.randomUUID().toString());
            default:
                throw new Failure("unsupported_grant_type");
        }
    }

    private JSONObject tokens(Session session) throws Exception {
        String accessToken = UUID.randomUUID().toString();
        String refreshToken = UUID.randomUUID().toString();
        accessTokens.put(accessToken, session);
        refreshTokens.put(refreshToken, session);
        return new JSONObject().put("access_token", accessToken).put("refresh_token", refreshToken)
                .put("id_token", session.idToken).put("token_type", "Bearer").put("expires_in", "3600");
    }

    private String code(Session session, String clientId, String redirectUri) {
        String code = UUID.randomUUID().toString();
        codes.put(code, new Code(session, clientId, String.valueOf(redirectUri)));
        return code;
    }

    private void client(Map<String, String> q, boolean withSecret) throws Failure {
        String secret = clients.get(String.valueOf(q.get("client_id")));
        if (secret == null || (withSecret && !secret.equals(q.get("client_secret")))) throw new Failure("invalid_client");
    }

    private static Session session(Map<String, Session> map, String token, String error) throws Failure {
        Session session = token == null ? null : map.get(token);
        if (session == null || !session.active) throw new Failure(error);
        return session;
    }

    static Map<String, String> query(String raw) throws IOException {
        Map<String, String> map = new HashMap<>();
        if (raw == null || raw.isEmpty()) return map;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            map.put(URLDecoder.decode(key, "UTF-8"), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return map;
    }

    /** The whole stream as UTF-8 text. */
    public static String read(InputStream in) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int read; (read = in.read(buffer)) != -1; ) body.write(buffer, 0, read);
        return body.toString("UTF-8");
    }

    static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
