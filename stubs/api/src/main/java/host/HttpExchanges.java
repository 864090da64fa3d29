// Helper of the outside-server stand-ins (SmsGateway, DuoServer) on the JDK's HTTP server: form decoding and replies.
package host;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Decodes {@code name=value&...} text and writes whole replies.
 */
final class HttpExchanges {

    private HttpExchanges() {
    }

    /** Adds the decoded pairs of a query string or form body (null or empty adds none) to the map and returns it. */
    static <M extends Map<String, String>> M decode(String encoded, M parameters) {
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                String[] nameAndValue = pair.split("=", 2);
                parameters.put(URLDecoder.decode(nameAndValue[0], StandardCharsets.UTF_8),
                        nameAndValue.length > 1 ? URLDecoder.decode(nameAndValue[1], StandardCharsets.UTF_8) : "");
            }
        }
        return parameters;
    }

    /** Sends the status and the text as the whole reply. */
    static void reply(HttpExchange exchange, int status, String contentType, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
