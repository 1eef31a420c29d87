// Stand-in for the app's config server (a plain JVM program, never loaded by the app itself):
// answers GET /apiversion with the ApiVersion JSON kept in apiversion.json beside this file.
// The app reaches it through the api_base_url string resource. Run it with
// java -cp target/classes com.ixritec.imageartlab.apidemo.ConfigServer [port] [json file]
package com.ixritec.imageartlab.apidemo;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Serves the file on loopback only and rereads it for each request, so edits show without a
 * restart; start hands the running server back to its caller.
 */
public class ConfigServer {
    public static final int PORT = 47310;
    public static final Path JSON = Paths.get("stubs/java/com/ixritec/imageartlab/apidemo/apiversion.json");

    public static HttpServer start(int port, Path json) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/apiversion", exchange -> {
            byte[] body = Files.readAllBytes(json);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
        Path json = args.length > 1 ? Paths.get(args[1]) : JSON;
        start(port, json);
        System.out.println("Config server on http://127.0.0.1:" + port + "/apiversion serving " + json);
    }
}
