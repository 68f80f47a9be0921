// Stand-in for the OAuth2/OIDC token server, the sign-in service that AppClientAuth asks for
// tokens. It is not a rebuild of one: it knows the name:secret pairs given on its command line,
// serves the password and client credentials grants at http://127.0.0.1:<port>/token, and issues
// a new random bearer token for each accepted request.
//
// Start: java stubs/TokenServer.java [port] name:secret ...   (port 8090 unless given)

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

public class TokenServer {

    private static final int EXPIRES_IN_SECONDS = 3600;
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Map<String, String> KNOWN = new HashMap<>();

    public static void main(String[] args) throws IOException {
        int port = 8090;
        for (String arg : args) {
            int colon = arg.indexOf(':');
            if (colon < 0) {
                port = Integer.parseInt(arg);
            }
            else {
                KNOWN.put(arg.substring(0, colon), arg.substring(colon + 1));
            }
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/token", TokenServer::handle);
        server.start();
        System.out.printf("Token server at http://127.0.0.1:%d/token, %d known names%n", port, KNOWN.size());
    }

    private static void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String grant = form.get("grant_type");
        String name = null;
        int status = 200;
        String error = null;
        if ("client_credentials".equals(grant)) {
            String[] credentials = basicCredentials(exchange.getRequestHeaders().getFirst("Authorization"));
            name = credentials[0];
            if (!isKnown(name, credentials[1])) {
                // The stub sends 401 with no WWW-Authenticate header, while RFC 6749 requires that
                // header when the client authenticated through the Authorization header.
                status = 401;
                error = "invalid_client";
            }
        }
        else if ("password".equals(grant)) {
            name = form.get("username");
            // Only the user's name and password are checked here; client_id and scope in the form
            // are ignored, so any client id is accepted.
            if (!isKnown(name, form.get("password"))) {
                status = 400;
                error = "invalid_grant";
            }
        }
        else {
            status = 400;
            error = "unsupported_grant_type";
        }

        String body;
        if (error == null) {
            byte[] token = new byte[24];
            RANDOM.nextBytes(token);
            body = String.format("{\"access_token\":\"%s\",\"token_type\":\"Bearer\",\"expires_in\":%d}",
                Base64.getUrlEncoder().withoutPadding().encodeToString(token), EXPIRES_IN_SECONDS);
        }
        else {
            body = String.format("{\"error\":\"%s\"}", error);
        }
        System.out.printf("grant=%s name=%s -> %d %s%n", grant, name, status, error == null ? body : error);

        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // Only Content-Type is set, while RFC 6749 requires token responses to carry
        // Cache-Control: no-store.
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static boolean isKnown(String name, String secret) {
        return name != null && secret != null && secret.equals(KNOWN.get(name));
    }

    /**
     * HTTP Basic: base64 of the form-encoded name and secret, joined by the first colon. Both are
     * null when the header is missing or malformed.
     */
    private static String[] basicCredentials(String authorization) {
        if (authorization == null || !authorization.startsWith("Basic ")) {
            return new String[2];
        }
        try {
            String decoded = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
            int colon = decoded.indexOf(':');
            return (colon < 0)
                ? new String[2]
                : new String[] {decode(decoded.substring(0, colon)), decode(decoded.substring(colon + 1))};
        }
        catch (IllegalArgumentException e) {
            // Not base64, or a bad %-escape in the name or secret.
            return new String[2];
        }
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> result = new HashMap<>();
        for (String pair : body.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                result.put(decode(pair.substring(0, equals)), decode(pair.substring(equals + 1)));
            }
        }
        return result;
    }

    private static String decode(String value) {
        return URLDecoder.decode(value, StandardCharsets.UTF_8);
    }
}
