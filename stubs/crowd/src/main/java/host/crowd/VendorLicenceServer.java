// Stand-in for the add-on vendor's customer and licence server: it refuses every call.
package host.crowd;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Serves HTTP on this machine at the URL of the system property lanvirio.customer.url (default
 * http://localhost:8099) and answers every call, whatever its path, with 403 and a FAILED status: no
 * customer account is found and no licence key is verified.
 */
public class VendorLicenceServer {

    private static final Log LOGGER = LogFactory.getLog(VendorLicenceServer.class);

    private static final byte[] REFUSAL =
            "{\"status\":\"FAILED\",\"message\":\"Refused: this server verifies no customer and no licence\"}"
                    .getBytes(StandardCharsets.UTF_8);

    private final HttpServer server;

    /**
     * Starts the server at the vendor URL the add-on reads.
     *
     * @throws IOException when the port is taken
     */
    public VendorLicenceServer() throws IOException {
        URI url = URI.create(System.getProperty("lanvirio.customer.url", "http://localhost:8099"));
        server = HttpServer.create(new InetSocketAddress("localhost", url.getPort()), 0);
        server.createContext("/", exchange -> {
            LOGGER.info("Refusing " + exchange.getRequestMethod() + " " + exchange.getRequestURI());
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(403, REFUSAL.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(REFUSAL);
            }
        });
        server.start();
        LOGGER.info("Vendor licence server stand-in refuses every call at " + url);
    }

    /** Stops the server. */
    public void stop() {
        server.stop(0);
    }
}
