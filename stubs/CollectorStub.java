// Stand-in for the collector server's collector.php, which can't be had here, written from what
// ServerApi sends: a form post with the queue's column names. It listens on 127.0.0.1, checks the
// fields, stores each accepted reading as one tab-separated line in FILE, does not store one whose
// HX711 is 0 and answers "ignored", and refuses a malformed request with 400.
// By hand: java stubs/CollectorStub.java PORT FILE; tests call CollectorStub.start(port, file).
package collector;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class CollectorStub {
    private static final List<String> FIELDS = List.of("id", "btn_key", "btn_long", "sleep_timer", "hx711",
            "ble_number", "phone_id", "raw_data", "received_at", "attempt_count");
    private static final List<String> NUMBERS = List.of("btn_key", "btn_long", "sleep_timer", "hx711",
            "received_at", "attempt_count");

    public static HttpServer start(int port, Path file) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            int code = 200;
            String answer;
            try {
                if (!"POST".equals(exchange.getRequestMethod())) throw new IllegalArgumentException("POST only");
                Map<String, String> form = new HashMap<>();
                for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                    String[] parts = pair.split("=", 2);
                    if (parts.length != 2) throw new IllegalArgumentException("malformed field " + pair);
                    form.put(parts[0], URLDecoder.decode(parts[1], StandardCharsets.UTF_8));
                }
                List<String> values = new ArrayList<>();
                for (String field : FIELDS) {
                    String value = form.get(field);
                    if (value == null || value.isBlank()) throw new IllegalArgumentException("missing " + field);
                    if (NUMBERS.contains(field)) Long.parseLong(value);
                    values.add(value.strip());
                }
                if (Long.parseLong(form.get("hx711")) == 0) {
                    answer = "ignored";
                } else {
                    synchronized (CollectorStub.class) {
                        Files.writeString(file, String.join("\t", values) + "\n", StandardCharsets.UTF_8,
                                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                    }
                    answer = "stored";
                }
            } catch (IllegalArgumentException e) {
                code = 400;
                answer = "refused: " + e.getMessage();
            }
            byte[] body = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(code, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), Path.of(args[1]));
        System.out.println("collector stand-in: http://127.0.0.1:" + server.getAddress().getPort() + "/Hopperbag/collector.php");
    }
}
