/*
 * The tests set system properties, call ServerConfig.reload and check the published properties,
 * addresses, TLS parameters and management endpoint lists. HTTPS is checked end to end with a
 * keytool-made PKCS12 store and a real Jetty server. After each test the server, security and
 * management properties are cleared and reloaded, so every test starts from the defaults. One test
 * starts a second JVM in a temp directory so the config file there is the one read.
 */
package app.utils.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.util.List;
import java.util.Set;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import jakarta.ws.rs.GET;

import org.apache.cxf.BusFactory;
import org.apache.cxf.configuration.jsse.TLSServerParameters;
import org.apache.cxf.endpoint.Server;
import org.apache.cxf.jaxrs.JAXRSServerFactoryBean;
import org.apache.cxf.transport.http_jetty.JettyHTTPServerEngineFactory;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ServerConfigTest {

    /**
     * This is passed to keytool as the store password and to every store setting; for PKCS12,
     * keytool also uses it as the key password.
     */
    private static final String PASSWORD = "changeit";

    @jakarta.ws.rs.Path("/")
    public static class PingResource {
        @GET
        public String ping() {
            return "pong";
        }
    }

    @AfterEach
    void clearSettings() {
        // The clear covers the values reload publishes as system properties too, so one test's
        // settings cannot leak into the next; the reload then republishes the defaults.
        System.getProperties().keySet().removeIf(key -> key.toString().matches("(server|security|management)\\..*"));
        ServerConfig.reload();
    }

    @Test
    void reloadPublishesTheResolvedSettings() {
        ServerConfig.reload();
        assertEquals("http", System.getProperty(ServerConfig.PROTOCOL_SYS_PROP_KEY));
        assertEquals("127.0.0.1", System.getProperty(ServerConfig.HOST_SYS_PROP_KEY));
        assertEquals("8065", System.getProperty(ServerConfig.PORT_SYS_PROP_KEY));
        assertEquals("/", System.getProperty(ServerConfig.SERVLET_CONTEXT_PATH_SYS_PROP_KEY));
        assertEquals("http://127.0.0.1:8065", ServerConfig.getAddress());

        System.setProperty("server.protocol", "ftp");
        System.setProperty("server.host", "svc.local");
        System.setProperty("server.port", "0");
        System.setProperty("server.servlet.context-path", "/api//");
        ServerConfig.reload();
        // An unknown protocol such as "ftp" falls back to http, port 0 is kept as given, and
        // "/api//" is reduced to "/api/".
        assertEquals("http", System.getProperty(ServerConfig.PROTOCOL_SYS_PROP_KEY));
        assertEquals("svc.local", System.getProperty(ServerConfig.HOST_SYS_PROP_KEY));
        assertEquals("0", System.getProperty(ServerConfig.PORT_SYS_PROP_KEY));
        assertEquals("/api/", System.getProperty(ServerConfig.SERVLET_CONTEXT_PATH_SYS_PROP_KEY));

        System.setProperty("server.port", "-5");
        System.setProperty("server.host", "");
        // There is no reload before this call, yet a negative port and an empty host still yield
        // the default address.
        assertEquals("http://127.0.0.1:8065", ServerConfig.getAddress());
    }

    @Test
    void jettyServesHttpsWithTheConfiguredKeyStore(@TempDir Path dir) throws Exception {
        Path keyStore = createKeyStore(dir.resolve("server.p12"));
        System.setProperty("server.protocol", "https");
        System.setProperty("server.port", Integer.toString(freePort()));
        setStore("key-store", keyStore.toString());
        ServerConfig.reload();
        TLSServerParameters tls = ServerConfig.getTLSConfig();
        // With no trust store set, there are no trust managers and client certificates are neither
        // required nor wanted.
        assertNull(tls.getTrustManagers());
        assertTrue(!tls.getClientAuthentication().isRequired() && !tls.getClientAuthentication().isWant());

        // The TLS parameters are registered for the port before create() opens it.
        BusFactory.getDefaultBus().getExtension(JettyHTTPServerEngineFactory.class)
            .setTLSServerParametersForPort(ServerConfig.getPort(), tls);
        JAXRSServerFactoryBean serverFactory = new JAXRSServerFactoryBean();
        serverFactory.setServiceBean(new PingResource());
        serverFactory.setAddress(ServerConfig.getAddress());
        Server server = serverFactory.create();
        try {
            // The client trusts only the configured key, so the handshake proves which key is served.
            TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // The client trusts only this store, so the handshake succeeds only if the server
            // presents the generated key.
            trust.init(KeyStore.getInstance(keyStore.toFile(), PASSWORD.toCharArray()));
            SSLContext sslContext = SSLContext.getInstance("TLS");
            // Null key managers mean the client sends no certificate, which works because client
            // authentication is off here.
            sslContext.init(null, trust.getTrustManagers(), null);
            HttpResponse<String> response = HttpClient.newBuilder().sslContext(sslContext).build()
                .send(HttpRequest.newBuilder(URI.create(ServerConfig.getAddress())).build(),
                    HttpResponse.BodyHandlers.ofString());
            assertEquals("pong", response.body());
        }
        finally {
            server.destroy();
        }
    }

    @Test
    void tlsConfigRules(@TempDir Path dir) throws Exception {
        Path keyStore = createKeyStore(dir.resolve("server.p12"));
        // require-ssl forces https; the key store comes from the classpath when no such file exists.
        Path classpathRoot = Path.of(ServerConfigTest.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        // The copy is placed at the test classes root so "tls-test.p12" resolves as a classpath
        // resource, since no such file exists in the working directory.
        Files.copy(keyStore, classpathRoot.resolve("tls-test.p12"), StandardCopyOption.REPLACE_EXISTING);
        System.setProperty("security.require-ssl", "true");
        System.setProperty("server.ssl.client-auth", "need");
        setStore("key-store", "tls-test.p12");
        setStore("trust-store", keyStore.toString());
        ServerConfig.reload();
        TLSServerParameters tls = ServerConfig.getTLSConfig();
        assertTrue(tls.getClientAuthentication().isRequired());
        // client-auth "need" makes client certificates required, and the trust store yields
        // exactly one trust manager.
        assertEquals(1, tls.getTrustManagers().length);

        System.setProperty("server.ssl.key-store-password", "wrong");
        ServerConfig.reload();
        // With a wrong key store password, reload keeps the previous TLS object rather than
        // replacing it.
        assertSame(tls, ServerConfig.getTLSConfig());

        System.clearProperty("security.require-ssl");
        ServerConfig.reload();
        // The store settings are still set, but without require-ssl or an https protocol there is
        // no TLS config.
        assertNull(ServerConfig.getTLSConfig());
    }

    @Test
    void endpointsAreRebasedOnTheConfiguredServer() throws Exception {
        System.setProperty("server.protocol", "https");
        System.setProperty("server.host", "svc.local");
        System.setProperty("server.port", "9443");
        String endpoint = "http://other:8080/api/items?id=7&q=a%20b";
        // The configured scheme, host and port replace the endpoint's, while the path and the
        // still-encoded query (%20) are kept.
        assertEquals("https://svc.local:9443/api/items?id=7&q=a%20b", ServerConfig.getAddress(endpoint));
        assertEquals(URI.create("https://svc.local:9443/api/items?id=7&q=a%20b"), ServerConfig.getURI(endpoint));
    }

    @Test
    void managementEndpoints() {
        // By default only the health endpoint is exposed, and the prefix is the address plus the
        // "/" context path.
        assertEquals(List.of(ServerConfig.MGMT_HEALTH_ENDPOINT), ServerConfig.getMgmtEndpointsToAdd());
        assertEquals("http://127.0.0.1:8065/", ServerConfig.getMgmtEndpointsPrefix());

        System.setProperty("management.endpoints.web.exposure.include", " ");
        assertEquals(List.of(), ServerConfig.getMgmtEndpointsToAdd());
        System.setProperty("management.endpoints.web.exposure.include", "info, *");
        assertEquals(ServerConfig.MGMT_ALL_ENDPOINTS, ServerConfig.getMgmtEndpointsToAdd());
        // Names are lower-cased and deduplicated, so three entries become two; order is not
        // checked.
        System.setProperty("management.endpoints.web.exposure.include", "Health, INFO,health");
        List<String> endpoints = ServerConfig.getMgmtEndpointsToAdd();
        assertEquals(2, endpoints.size());
        assertEquals(Set.of("health", "info"), Set.copyOf(endpoints));

        System.setProperty("management.server.base-path", "/mgmt/");
        // The trailing slash is dropped from the context path, while the endpoint prefix keeps
        // one.
        assertEquals("/mgmt", ServerConfig.getMgmtContextPath());
        assertEquals("http://127.0.0.1:8065/mgmt/", ServerConfig.getMgmtEndpointsPrefix());
    }

    @Test
    void settingsComeFromTheFileAndSystemPropertiesWin(@TempDir Path dir) throws Exception {
        Files.createDirectories(dir.resolve("config"));
        Files.writeString(dir.resolve("config/application.properties"),
            "server.host=file.local\nserver.port=9000\nmanagement.endpoints.web.exposure.include=\n");
        // The child runs in dir so it reads dir/config/application.properties; -Dserver.port=9100
        // overrides the file's 9000.
        Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
            "-cp", System.getProperty("java.class.path"), "-Dserver.port=9100", ServerConfigTest.class.getName())
            .directory(dir.toFile()).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, process.waitFor());
        // The host comes from the file and the port from the system property, and an empty include
        // in the file gives [] rather than the health default.
        assertEquals("http://file.local:9100 []", output);
    }

    /**
     * The program that the test above runs in its own working directory.
     */
    public static void main(String[] args) {
        // This uses print without a newline, so the parent can compare the whole output exactly.
        System.out.print(ServerConfig.getAddress() + " " + ServerConfig.getMgmtEndpointsToAdd());
    }

    private static void setStore(String store, String source) {
        System.setProperty("server.ssl." + store, source);
        System.setProperty("server.ssl." + store + "-password", PASSWORD);
        System.setProperty("server.ssl." + store + "-type", "PKCS12");
    }

    private static Path createKeyStore(Path file) throws Exception {
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
            "-genkeypair", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=localhost",
            "-ext", "SAN=ip:127.0.0.1", "-validity", "2", "-storetype", "PKCS12", "-keystore", file.toString(),
            "-storepass", PASSWORD).inheritIO().start();
        assertEquals(0, keytool.waitFor());
        return file;
    }

    private static int freePort() throws Exception {
        // Port 0 lets the system choose a free port; the socket is closed so Jetty can bind to
        // that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
