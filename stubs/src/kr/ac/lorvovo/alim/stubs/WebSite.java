package kr.ac.lorvovo.alim.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the app's web site (APP_REAL_DOMAIN), on 127.0.0.1: it records each form POST (push
 * registration, push read) with its fields by path and answers with the status set in `status`
 * (200 unless a test sets another).
 */
public class WebSite {
    public volatile int status = 200;
    private final HttpServer server;
    private final Map<String, BlockingQueue<Map<String, String>>> posts = new ConcurrentHashMap<>();

    public WebSite() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The next form POST to the path, waiting up to five seconds for it; null when none came. */
    public Map<String, String> takePost(String path) throws InterruptedException {
        return queue(path).poll(5, TimeUnit.SECONDS);
    }

    private BlockingQueue<Map<String, String>> queue(String path) {
        return posts.computeIfAbsent(path, p -> new LinkedBlockingQueue<>());
    }

    private void handle(HttpExchange exchange) throws IOException {
        if ("POST".equals(exchange.getRequestMethod())) {
            queue(exchange.getRequestURI().getPath()).add(SsoServer.query(SsoServer.read(exchange.getRequestBody())));
        }
        SsoServer.send(exchange, status, "");
    }
}
