/*
 * Stand-in for the alert server that Service polls (http://updates.example:8080/get),
 * which can't be had here. It is not the real server: it does only what Service's call needs.
 *
 * It listens on 127.0.0.1:8080 and answers POST /get. For M_CMD=ZT it answers with the alerts
 * queued for M_ID in an alerts file, one alert a line: M_ID|alert id|message. The file is read
 * again on every request. Any other command, or an id with no alerts, gets an empty list.
 *
 * Run: java stubs/AlertServer.java <alerts file>
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

public class AlertServer {

    public static HttpServer start(Path alerts) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8080), 0);
        server.createContext("/get", exchange -> {
            Map<String, String> form = new HashMap<>();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            for (String pair : body.split("&")) {
                String[] kv = pair.split("=", 2);
                if (kv.length == 2) form.put(kv[0], URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
            }
            // Answer: "r:" + count of 3 digits, then "|id|message" for each alert, then CR LF
            StringBuilder list = new StringBuilder();
            int count = 0;
            if ("POST".equals(exchange.getRequestMethod()) && "ZT".equals(form.get("M_CMD"))) {
                for (String line : Files.readAllLines(alerts, StandardCharsets.UTF_8)) {
                    String[] alert = line.split("[|]", 3);
                    if (alert.length == 3 && alert[0].equals(form.get("M_ID"))) {
                        list.append('|').append(alert[1]).append('|').append(alert[2]);
                        count++;
                    }
                }
            }
            byte[] answer = String.format("r:%03d%s\r\n", count, list).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        start(Path.of(args[0]));
        System.out.println("AlertServer en 127.0.0.1:8080, alertas de " + args[0]);
    }
}
