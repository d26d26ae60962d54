/* Stand-in for the ad servers that receive tracking requests and serve landing pages and images:
 * a JDK HttpServer on 127.0.0.1 (a free port) that records each request and answers 200. */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

public class TrackingServer {

    private final HttpServer server;
    private final List<String> requests = new ArrayList<>();

    public TrackingServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getRawPath();
                String query = exchange.getRequestURI().getRawQuery();
                synchronized (requests) {
                    requests.add(query == null ? path : path + "?" + query);
                    requests.notifyAll();
                }
                byte[] body = new byte[0];
                if (path.endsWith(".png") || path.endsWith(".jpg")) {
                    ByteArrayOutputStream png = new ByteArrayOutputStream();
                    ImageIO.write(new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB), "png", png);
                    body = png.toByteArray();
                    exchange.getResponseHeaders().set("Content-Type", "image/png");
                }
                exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
        });
        server.start();
    }

    /** The base URL, such as http://127.0.0.1:PORT */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Every request so far, as path?query, in arrival order. */
    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    /** How many requests so far start with the given path?query prefix. */
    public int count(String prefix) {
        int n = 0;
        for (String request : requests()) {
            if (request.startsWith(prefix)) n++;
        }
        return n;
    }

    /** Waits up to timeoutMs until a request starting with the prefix has arrived. */
    public boolean await(String prefix, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        synchronized (requests) {
            while (count(prefix) == 0) {
                long left = end - System.currentTimeMillis();
                if (left <= 0) return false;
                requests.wait(left);
            }
        }
        return true;
    }

    public void stop() {
        server.stop(0);
    }
}
