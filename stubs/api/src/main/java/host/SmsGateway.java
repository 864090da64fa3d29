// Stands in for the admin's custom SMS gateway (an outside HTTP service): it records each message it is asked to send.
package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An SMS gateway on localhost. A GET or POST to {@code /send} names the phone number and the text in the
 * parameters {@code phone} and {@code message}, taken from the query string and from a form or JSON body;
 * the gateway records them and answers 200 with the message's number. {@code GET /messages} returns the
 * recorded messages, oldest first, as a JSON array of {@code {"phone", "message"}}. Started with a required
 * Authorization header value, the gateway answers 401 to a request that lacks it.
 */
public class SmsGateway {

    private static final Log LOGGER = LogFactory.getLog(SmsGateway.class);

    private final HttpServer server;
    private final String authorization;
    private final JSONArray messages = new JSONArray();

    private SmsGateway(HttpServer server, String authorization) {
        this.server = server;
        this.authorization = authorization;
    }

    /** Arguments: the port (default 8091) and, optionally, the Authorization header value every request must carry. */
    public static void main(String[] args) throws IOException {
        SmsGateway gateway = start(args.length > 0 ? Integer.parseInt(args[0]) : 8091, args.length > 1 ? args[1] : null);
        LOGGER.info("SMS gateway at " + gateway.getUrl() + "/send, recorded messages at " + gateway.getUrl() + "/messages");
    }

    /** Serves on localhost at the port (0 picks a free one); a null authorization lets every request in. */
    public static SmsGateway start(int port, String authorization) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        SmsGateway gateway = new SmsGateway(server, authorization);
        server.createContext("/send", gateway::send);
        server.createContext("/messages", exchange -> reply(exchange, 200, gateway.getMessages().toString()));
        server.start();
        return gateway;
    }

    /** The gateway's address, e.g. http://localhost:8091. */
    public String getUrl() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    /** The messages recorded so far. */
    public JSONArray getMessages() {
        synchronized (messages) {
            return new JSONArray(messages.toList());
        }
    }

    public void stop() {
        server.stop(0);
    }

    private void send(HttpExchange exchange) throws IOException {
        if (authorization != null && !authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            reply(exchange, 401, new JSONObject().put("status", "ERROR").put("message", "Unauthorized").toString());
            return;
        }
        Map<String, String> parameters = HttpExchanges.decode(exchange.getRequestURI().getRawQuery(), new HashMap<>());
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
        if (body.startsWith("{")) {
            JSONObject json = new JSONObject(body);
            json.keySet().forEach(key -> parameters.put(key, String.valueOf(json.get(key))));
        } else {
            HttpExchanges.decode(body, parameters);
        }
        String phone = parameters.get("phone");
        String message = parameters.get("message");
        if (phone == null || message == null) {
            reply(exchange, 400, new JSONObject().put("status", "ERROR").put("message", "phone and message are required").toString());
            return;
        }
        int id;
        synchronized (messages) {
            messages.put(new JSONObject().put("phone", phone).put("message", message));
            id = messages.length();
        }
        LOGGER.info("SMS " + id + " to " + phone + ": " + message);
        reply(exchange, 200, new JSONObject().put("status", "SENT").put("id", id).toString());
    }

    private static void reply(HttpExchange exchange, int status, String json) throws IOException {
        HttpExchanges.reply(exchange, status, "application/json", json);
    }
}
