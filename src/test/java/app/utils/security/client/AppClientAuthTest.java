/*
 * AppClientAuth is run against an in-process HTTP server with two endpoints: /token, whose reply
 * each test sets, and /echo, which returns the Authorization header it received. The token handler
 * records the last form body and Authorization header and counts requests. Tokens are numbered by
 * that count, so a test predicts the next token as "token" + (tokenRequests + 1).
 */
package app.utils.security.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

import jakarta.ws.rs.ProcessingException;

import org.apache.cxf.jaxrs.client.JAXRSClientFactoryBean;
import org.apache.cxf.jaxrs.client.WebClient;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class AppClientAuthTest {

    private static final String BEARER_REPLY = "{\"access_token\":\"TOKEN\",\"token_type\":\"Bearer\",\"expires_in\":60}";
    /**
     * These keys are cleared after each test so settings cannot carry over between tests.
     */
    private static final List<String> KEYS = List.of("token.endpoint", "public.client.id", "scope",
        "oauth.client.id", "oauth.client.secret", "oauth.provider.token.endpoint");

    private static HttpServer server;
    private static String baseAddress;
    // What the token endpoint replies, where TOKEN becomes a new token for each request.
    private static volatile int replyStatus;
    /**
     * These fields are volatile because the server handler writes them on its own thread while the
     * test thread reads them.
     */
    private static volatile String replyBody;
    private static volatile int tokenRequests;
    private static volatile String receivedForm;
    private static volatile String receivedAuthorization;

    @BeforeAll
    static void startServer() throws IOException {
        // Port 0 picks a free port, and backlog 0 uses the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/token", exchange -> {
            receivedForm = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            receivedAuthorization = exchange.getRequestHeaders().getFirst("Authorization");
            // The count is bumped before the reply is built, so the first request gets "token1".
            tokenRequests++;
            respond(exchange, replyStatus, replyBody.replace("TOKEN", "token" + tokenRequests));
        });
        // The service that the CXF client calls: it returns the Authorization header it received.
        server.createContext("/echo", exchange ->
            respond(exchange, 200, exchange.getRequestHeaders().getFirst("Authorization")));
        server.start();
        baseAddress = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterAll
    static void stopServer() {
        server.stop(0);
    }

    @BeforeEach
    void setSettings() {
        System.setProperty("token.endpoint", baseAddress + "/token");
        System.setProperty("oauth.provider.token.endpoint", baseAddress + "/token");
        System.setProperty("oauth.client.id", "service");
        System.setProperty("oauth.client.secret", "s3cret");
        // Each test starts from a successful Bearer reply and overrides it as needed.
        reply(200, BEARER_REPLY);
    }

    @AfterEach
    void clearSettings() {
        KEYS.forEach(System::clearProperty);
    }

    private static void respond(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        // The length is taken from the encoded bytes, not the characters, so the declared length
        // matches what is written.
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private static void reply(int status, String body) {
        replyStatus = status;
        replyBody = body;
    }

    @Test
    void passwordGrantGivesABearerHeader() throws Exception {
        assertEquals("Bearer token" + (tokenRequests + 1), AppClientAuth.getLegacyOIDCAuthHeader("alice", "p&w=d"));
        assertTrue(receivedForm.contains("grant_type=password"));
        // "p&w=d" is sent as p%26w%3Dd, and the surrounding & show username and password as
        // separate fields in that order.
        assertTrue(receivedForm.contains("&username=alice&password=p%26w%3Dd&"));
        // With scope and public.client.id unset, the form carries openid and
        // YOUR_PUBLIC_CLIENT_ID.
        assertTrue(receivedForm.contains("&scope=openid"));
        assertTrue(receivedForm.contains("&client_id=YOUR_PUBLIC_CLIENT_ID"));
    }

    @Test
    void passwordGrantRejectsBadRepliesAndSettings() {
        reply(400, "{\"error\":\"invalid_grant\"}");
        Exception error = assertThrows(Exception.class, () -> AppClientAuth.getLegacyOIDCAuthHeader("alice", "x"));
        // The token endpoint's error body is carried into the exception message.
        assertTrue(error.getMessage().contains("invalid_grant"));
        reply(200, BEARER_REPLY.replace("Bearer", "mac"));
        error = assertThrows(Exception.class, () -> AppClientAuth.getLegacyOIDCAuthHeader("alice", "x"));
        // A reply with token_type other than Bearer is rejected even with status 200.
        assertTrue(error.getMessage().contains("not of Bearer type"));

        int requests = tokenRequests;
        assertThrows(IllegalArgumentException.class, () -> AppClientAuth.getLegacyOIDCAuthHeader("", "x"));
        System.setProperty("public.client.id", "");
        assertThrows(Exception.class, () -> AppClientAuth.getLegacyOIDCAuthHeader("alice", "x"));
        System.clearProperty("token.endpoint");
        assertThrows(Exception.class, () -> AppClientAuth.getLegacyOIDCAuthHeader("alice", "x"));
        // An empty username, an empty public client id and a missing token endpoint are all
        // rejected before any request, as the unchanged count shows.
        assertEquals(requests, tokenRequests);
    }

    @Test
    void clientCredentialsGrantSendsHttpBasic() throws Exception {
        assertEquals("Bearer token" + (tokenRequests + 1), AppClientAuth.getJWTAuthHeader());
        // The client id and secret are sent as HTTP Basic of "service:s3cret".
        assertEquals("Basic " + Base64.getEncoder().encodeToString("service:s3cret".getBytes(StandardCharsets.UTF_8)),
            receivedAuthorization);
        assertTrue(receivedForm.contains("grant_type=client_credentials"));

        reply(503, "{}");
        Exception error = assertThrows(Exception.class, AppClientAuth::getJWTAuthHeader);
        // A non-200 status such as 503 appears in the message.
        assertTrue(error.getMessage().contains("503"));
    }

    @Test
    void clientRequestsCarryAFreshAuthorizationHeader() throws Exception {
        JAXRSClientFactoryBean clientFactory = new JAXRSClientFactoryBean();
        clientFactory.setAddress(baseAddress + "/echo");
        AppClientAuth.setJWTAuthHeader(clientFactory);
        // The preset "Basic stale" header must be replaced by the interceptor for the echo to show
        // a bearer token.
        WebClient client = clientFactory.createWebClient().header("Authorization", "Basic stale");
        assertEquals("Bearer token" + (tokenRequests + 1), client.get(String.class));
        // The async call also fetches a new token, one more than the synchronous call before it.
        assertEquals("Bearer token" + (tokenRequests + 1), client.async().get(String.class).get());

        JAXRSClientFactoryBean legacyFactory = new JAXRSClientFactoryBean();
        legacyFactory.setAddress(baseAddress + "/echo");
        AppClientAuth.setLegacyOIDCAuthHeader(legacyFactory, "alice", "secret");
        assertEquals("Bearer token" + (tokenRequests + 1), legacyFactory.createWebClient().get(String.class));

        reply(401, "{\"error\":\"invalid_client\"}");
        // A token failure during a client call surfaces as ProcessingException carrying the 401
        // status.
        ProcessingException error = assertThrows(ProcessingException.class, () -> client.get(String.class));
        assertTrue(error.getMessage().contains("401"));
    }
}
