// Stands in for the Duo Auth API server (an outside HTTPS service): preauth and auth calls signed with the admin's keys.
package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A Duo Auth API server on localhost over HTTPS. It checks each request's signature (HMAC-SHA1 of the
 * date, method, host, path and sorted parameters, with the secret key of the integration key in the
 * Authorization header) and answers {@code GET /auth/v2/check} (the keys are good), {@code POST
 * /auth/v2/preauth} ("auth" with a push device for a user it knows, else "enroll" with an enrolment URL)
 * and {@code POST /auth/v2/auth} ("allow" or "deny", as set for the user with {@link #answer}). Opening
 * the enrolment URL makes the user known, answering "allow".
 * <p>
 * At start it makes a key pair and a self-signed certificate for localhost with the JDK's keytool, and
 * writes the certificate alone to a trust store (PKCS12, password {@link #TRUST_STORE_PASSWORD}); a JVM
 * that calls it trusts it with {@code -Djavax.net.ssl.trustStore=<file>
 * -Djavax.net.ssl.trustStorePassword=changeit}.
 */
public class DuoServer {

    private static final Log LOGGER = LogFactory.getLog(DuoServer.class);
    public static final String TRUST_STORE_PASSWORD = "changeit";

    private final HttpsServer server;
    private final String integrationKey;
    private final String secretKey;
    private final Map<String, Boolean> users = new ConcurrentHashMap<>();

    private DuoServer(HttpsServer server, String integrationKey, String secretKey) {
        this.server = server;
        this.integrationKey = integrationKey;
        this.secretKey = secretKey;
    }

    /**
     * Arguments: port, integration key, secret key, trust store file, then the users it knows as
     * {@code name=allow} or {@code name=deny}.
     */
    public static void main(String[] args) throws Exception {
        DuoServer duo = start(Integer.parseInt(args[0]), args[1], args[2], Paths.get(args[3]));
        for (int i = 4; i < args.length; i++) {
            String[] user = args[i].split("=", 2);
            duo.answer(user[0], "allow".equals(user[1]));
        }
        LOGGER.info("Duo API host name " + duo.getHostName() + ", trust store " + args[3]);
    }

    /** Serves on localhost at the port (0 picks a free one) and writes its certificate to the trust store file. */
    public static DuoServer start(int port, String integrationKey, String secretKey, Path trustStore) throws Exception {
        Path keyStore = Files.createTempFile("duo-server", ".p12");
        Files.delete(keyStore);
        char[] password = TRUST_STORE_PASSWORD.toCharArray();
        Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "duo", "-keyalg", "RSA", "-keysize", "2048", "-validity", "7", "-dname", "CN=localhost",
                "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12", "-keystore", keyStore.toString(),
                "-storepass", TRUST_STORE_PASSWORD).redirectErrorStream(true).start();
        String output = new String(keytool.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (keytool.waitFor() != 0) {
            throw new IOException("keytool could not make the key: " + output);
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keyStore)) {
            keys.load(in, password);
        }
        Files.delete(keyStore);
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        trusted.load(null, password);
        trusted.setCertificateEntry("duo", keys.getCertificate("duo"));
        Files.createDirectories(trustStore.toAbsolutePath().getParent());
        try (OutputStream out = Files.newOutputStream(trustStore)) {
            trusted.store(out, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        DuoServer duo = new DuoServer(server, integrationKey, secretKey);
        server.createContext("/auth/v2/", duo::api);
        server.createContext("/portal", duo::enroll);
        server.start();
        return duo;
    }

    /** The host name the admin stores, e.g. localhost:8443. */
    public String getHostName() {
        return "localhost:" + server.getAddress().getPort();
    }

    /** Makes the user known; its auth calls are allowed or denied. */
    public void answer(String username, boolean allow) {
        users.put(username, allow);
    }

    public void stop() {
        server.stop(0);
    }

    private void api(HttpExchange exchange) throws IOException {
        Map<String, String> parameters = HttpExchanges.decode(exchange.getRequestURI().getRawQuery(),
                HttpExchanges.decode(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), new TreeMap<>()));
        if (!isSigned(exchange, parameters)) {
            reply(exchange, 401, new JSONObject().put("stat", "FAIL").put("code", 40103)
                    .put("message", "Invalid signature in request credentials"));
            return;
        }
        String username = parameters.getOrDefault("username", "");
        Boolean allow = users.get(username);
        String path = exchange.getRequestURI().getPath();
        JSONObject response = new JSONObject();
        if ("GET".equals(exchange.getRequestMethod()) && path.equals("/auth/v2/check")) {
            response.put("time", System.currentTimeMillis() / 1000);
        } else if ("POST".equals(exchange.getRequestMethod()) && path.equals("/auth/v2/preauth")) {
            if (allow == null) {
                response.put("result", "enroll").put("status_msg", "Enroll an authentication device to proceed")
                        .put("enroll_portal_url", "https://" + getHostName() + "/portal?user=" + URLEncoder.encode(username, StandardCharsets.UTF_8));
            } else {
                response.put("result", "auth").put("status_msg", "Account is active").put("devices", new JSONArray()
                        .put(new JSONObject().put("device", "PHONE1").put("type", "phone").put("capabilities", new JSONArray().put("push").put("mobile_otp"))));
            }
        } else if ("POST".equals(exchange.getRequestMethod()) && path.equals("/auth/v2/auth") && allow != null) {
            // The same answer comes back whatever the factor, device or passcode. The real Auth
            // API checks a passcode, and for a push it waits for the user or returns a transaction
            // ID when async is set.
            String result = allow ? "allow" : "deny";
            LOGGER.info("Duo " + parameters.get("factor") + " for " + username + ": " + result);
            response.put("result", result).put("status", result).put("status_msg", allow ? "Success. Logging you in..." : "Login request denied.");
        } else {
            reply(exchange, 400, new JSONObject().put("stat", "FAIL").put("code", 40002).put("message", "Invalid request parameters"));
            return;
        }
        reply(exchange, 200, new JSONObject().put("stat", "OK").put("response", response));
    }

    /** Recomputes the request's signature: date, method, lower-case host, path and the sorted, encoded parameters. */
    private boolean isSigned(HttpExchange exchange, Map<String, String> parameters) {
        String date = exchange.getRequestHeaders().getFirst("Date");
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (date == null || authorization == null || !authorization.startsWith("Basic ")) {
            return false;
        }
        String[] credentials = new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8).split(":", 2);
        StringBuilder canon = new StringBuilder(date).append('\n').append(exchange.getRequestMethod()).append('\n')
                .append(exchange.getRequestHeaders().getFirst("Host").toLowerCase()).append('\n')
                .append(exchange.getRequestURI().getPath()).append('\n');
        String separator = "";
        for (Map.Entry<String, String> parameter : parameters.entrySet()) {
            canon.append(separator).append(encode(parameter.getKey())).append('=').append(encode(parameter.getValue()));
            separator = "&";
        }
        try {
            Mac hmac = Mac.getInstance("HmacSHA1");
            hmac.init(new SecretKeySpec(secretKey.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            StringBuilder signature = new StringBuilder();
            for (byte b : hmac.doFinal(canon.toString().getBytes(StandardCharsets.UTF_8))) {
                signature.append(String.format("%02x", b));
            }
            return credentials.length == 2 && integrationKey.equals(credentials[0])
                    && MessageDigest.isEqual(signature.toString().getBytes(StandardCharsets.UTF_8), credentials[1].getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException e) {
            LOGGER.error("Could not check the signature", e);
            return false;
        }
    }

    private static String encode(String text) {
        return URLEncoder.encode(text, StandardCharsets.UTF_8).replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
    }

    private void enroll(HttpExchange exchange) throws IOException {
        String username = HttpExchanges.decode(exchange.getRequestURI().getRawQuery(), new TreeMap<>()).getOrDefault("user", "");
        // Opening the link enrols the user at once, whereas Duo's enrolment portal first needs the
        // user to activate a device.
        answer(username, true);
        HttpExchanges.reply(exchange, 200, "text/plain; charset=utf-8", "Enrolled " + username + " for push");
    }

    private static void reply(HttpExchange exchange, int status, JSONObject json) throws IOException {
        HttpExchanges.reply(exchange, status, "application/json", json.toString());
    }
}
