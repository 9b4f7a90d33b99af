/*
 * Stub: stands in for the speed test server http://ipv4.ikoula.testdebit.info, which can't be
 * reached here. A small HTTP server on loopback that really moves the bytes: GET /100M.iso sends
 * 100,000,000 bytes with Content-Length set; POST / reads the body to its end, then answers 200.
 * Start it alone with: java stubs/SpeedTestServer.java PORT
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

/**
 * Serves each request on a cached thread pool: the download writes one zero-filled 64 KiB buffer
 * repeatedly, trimming the last write to the bytes left, and an upload is drained before its empty
 * 200. Client disconnects are swallowed, and the exchange always closes.
 */
public class SpeedTestServer {

    static final long DOWNLOAD_SIZE = 100000000L;

    /** Starts the server on the given port of 127.0.0.1 (0 picks a free one). */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", SpeedTestServer::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        byte[] buffer = new byte[65536];
        try {
            if ("GET".equals(exchange.getRequestMethod()) && "/100M.iso".equals(exchange.getRequestURI().getPath())) {
                exchange.sendResponseHeaders(200, DOWNLOAD_SIZE);
                OutputStream out = exchange.getResponseBody();
                for (long sent = 0; sent < DOWNLOAD_SIZE; sent += buffer.length) {
                    out.write(buffer, 0, (int) Math.min(buffer.length, DOWNLOAD_SIZE - sent));
                }
            } else if ("POST".equals(exchange.getRequestMethod())) {
                InputStream in = exchange.getRequestBody();
                while (in.read(buffer) != -1) {
                    // read the whole upload before answering
                }
                exchange.sendResponseHeaders(200, -1);
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
        } catch (IOException clientStopped) {
            // the client may close its socket before the transfer ends
        } finally {
            exchange.close();
        }
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]));
        System.out.println("speed test stub on http://127.0.0.1:" + server.getAddress().getPort());
    }
}
