/*
 * Runs a throwaway HTTP server on the loopback address for tests. The constructor binds and starts
 * it, serve maps a path to a handler or to a fixed 200 response, and url builds the address a
 * client fetches.
 */
package com.zentelix.developer;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

/**
 * An HTTP server on 127.0.0.1 that the tests give their answers; an unknown path gets 404.
 */
class LocalServer {
    private final HttpServer server;

    LocalServer() throws IOException {
        // Port 0 lets the system pick a free port, which url reads back from the bound address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    String serve(String path, final String type, final byte[] body) {
        return serve(path, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                exchange.getResponseHeaders().set("Content-Type", type);
                // An empty body gives a length of 0, which makes HttpServer send the body with
                // chunked encoding.
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
        });
    }

    String serve(String path, HttpHandler handler) {
        // Contexts match by path prefix, and registering the same path twice makes createContext
        // throw.
        server.createContext(path, handler);
        return url(path);
    }

    void stop() {
        // A delay of 0 closes the server at once, without waiting for open exchanges.
        server.stop(0);
    }
}
