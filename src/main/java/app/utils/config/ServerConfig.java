/*
 * Resolves the server's protocol, host, port and path settings from AppConfig, applying defaults,
 * and derives addresses and management endpoint data from them. Every getter reads the
 * configuration again on each call, so only the TLS parameters are held between calls. reload()
 * first copies the resolved protocol, host, port and context path into JVM system properties. When
 * the protocol resolves to https, it then builds CXF TLS server parameters from the key store and
 * trust store settings and stores them for getTLSConfig. Until reload runs with https,
 * getTLSConfig returns null.
 */
package app.utils.config;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.cxf.configuration.jsse.TLSServerParameters;
import org.apache.cxf.configuration.jsse.TLSServerParametersConfig;
import org.apache.cxf.configuration.security.ClientAuthentication;
import org.apache.cxf.configuration.security.KeyManagersType;
import org.apache.cxf.configuration.security.KeyStoreType;
import org.apache.cxf.configuration.security.TLSServerParametersType;
import org.apache.cxf.configuration.security.TrustManagersType;
import org.apache.http.client.utils.URIBuilder;
import org.eclipse.jetty.http.HttpScheme;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class reads, caches and provides access to the server configuration for the microservice.
 */
public class ServerConfig {

    private static final Logger LOG = LoggerFactory.getLogger(ServerConfig.class);

    /**
     * Each reload writes these keys, so the resolved values can be read through
     * System.getProperty.
     */
    public static final String PROTOCOL_SYS_PROP_KEY = "microservice.server.protocol";
    public static final String HOST_SYS_PROP_KEY = "microservice.server.host";
    public static final String PORT_SYS_PROP_KEY = "microservice.server.port";
    public static final String SERVLET_CONTEXT_PATH_SYS_PROP_KEY = "microservice.server.servlet.context-path";

    public static final String DEFAULT_PROTOCOL = "http";
    public static final String HTTPS_PROTOCOL = "https";
    public static final String DEFAULT_HOST = "127.0.0.1";
    public static final int DEFAULT_PORT = 8065;
    public static final String DEFAULT_SERVLET_CONTEXT_PATH = "/";

    public static final String MGMT_JOLOKIA_ENDPOINT = "jolokia";
    public static final String MGMT_PROMETHEUS_ENDPOINT = "prometheus";
    public static final String MGMT_HEALTH_ENDPOINT = "health";
    public static final String MGMT_CAMEL_HEALTH_ENDPOINT = "ready";
    public static final String MGMT_INFO_ENDPOINT = "info";
    public static final String MGMT_SHUTDOWN_ENDPOINT = "shutdown";
    /**
     * Immutable list that getMgmtEndpointsToAdd returns unchanged when the exposure setting
     * contains "*".
     */
    public static final List<String> MGMT_ALL_ENDPOINTS = List.of(MGMT_JOLOKIA_ENDPOINT,
        MGMT_PROMETHEUS_ENDPOINT,
        MGMT_HEALTH_ENDPOINT,
        MGMT_INFO_ENDPOINT,
        MGMT_SHUTDOWN_ENDPOINT
    );
    public static final String DEFAULT_MGMT_BASE_PATH = "/";

    /**
     * Only reload assigns this field. It is null for http. If loading throws, the value from the
     * previous reload stays in place, which is null on the first call.
     */
    private static TLSServerParameters tlsConfig;

    public static TLSServerParameters getTLSConfig() {
        return tlsConfig;
    }

    public static void reload() {
        setSystemProperties();
        // getProtocol only ever returns lowercase "http" or "https", so this matches exactly when
        // https was resolved.
        if (HttpScheme.HTTPS.toString().equalsIgnoreCase(getProtocol())) {
            try {
                tlsConfig = loadTLSConfig();
            }
            catch (IOException | GeneralSecurityException e) {
                // The exception is logged and not rethrown, so reload finishes without TLS
                // parameters rather than failing.
                LOG.error(String.format("Loading SSL/TLS from %s resulted in exception, startup errors may occur",
                    AppConfig.getString("server.ssl.key-store", "config/servicestore.jks")), e);
            }
        }
        else {
            tlsConfig = null;
        }
    }

    private static void setSystemProperties() {
        System.setProperty(PROTOCOL_SYS_PROP_KEY, getProtocol());
        System.setProperty(HOST_SYS_PROP_KEY, getHost());
        System.setProperty(PORT_SYS_PROP_KEY, Integer.toString(getPort()));
        System.setProperty(SERVLET_CONTEXT_PATH_SYS_PROP_KEY, getServletContextPath());
    }

    /**
     * Builds the CXF parameter type in three steps: the certificate alias, then the
     * client-authentication mode, then the key manager. A trust store is attached only for the
     * NEED and WANT modes.
     */
    private static TLSServerParametersConfig loadTLSConfig() throws IOException, GeneralSecurityException {
        TLSServerParametersType tlsServerParameters = new TLSServerParametersType();

        tlsServerParameters.setCertAlias(AppConfig.getString("server.ssl.key-store-alias"));
        // Upper-casing makes "need", "Need" and "NEED" equivalent. Any value other than NEED or
        // WANT falls through to the default branch, which turns off client authentication.
        String clientAuth = AppConfig.getString("server.ssl.client-auth", "none").toUpperCase();

        ClientAuthentication cau = new ClientAuthentication();
        switch (clientAuth) {
            case "NEED":
                cau.setRequired(true);
                cau.setWant(false);
                setupTrustStore(tlsServerParameters);
                break;
            case "WANT":
                cau.setRequired(false);
                cau.setWant(true);
                setupTrustStore(tlsServerParameters);
                break;
            case "NONE":
            default:
                cau.setRequired(false);
                cau.setWant(false);
        }
        tlsServerParameters.setClientAuthentication(cau);

        KeyManagersType kmt = new KeyManagersType();
        kmt.setKeyStore(getKeystore());
        // The key password reuses the key store password setting; there is no separate key
        // password setting.
        kmt.setKeyPassword(AppConfig.getString("server.ssl.key-store-password"));

        tlsServerParameters.setKeyManagers(kmt);

        return new TLSServerParametersConfig(tlsServerParameters);
    }

    private static void setupTrustStore(TLSServerParametersType tlsServerParameters) {
        TrustManagersType tmt = new TrustManagersType();
        tmt.setKeyStore(getTruststore());
        tlsServerParameters.setTrustManagers(tmt);
    }

    private static KeyStoreType getKeystore() {
        KeyStoreType kst = new KeyStoreType();

        String source = AppConfig.getString("server.ssl.key-store", "config/servicestore.jks");
        // A path that exists on disk is loaded as a file. Anything else is passed to CXF as a
        // resource name. For example, the default "config/servicestore.jks" is used as a resource
        // when there is no such file under the working directory.
        if (Files.exists(Path.of(source))) {
            kst.setFile(source);
        }
        else {
            kst.setResource(source);
        }
        kst.setPassword(AppConfig.getString("server.ssl.key-store-password"));
        kst.setType(AppConfig.getString("server.ssl.key-store-type"));

        return kst;
    }

    private static KeyStoreType getTruststore() {
        KeyStoreType kst = new KeyStoreType();

        String source = AppConfig.getString("server.ssl.trust-store", "config/truststore.jks");
        if (Files.exists(Path.of(source))) {
            kst.setFile(source);
        }
        else {
            kst.setResource(source);
        }
        kst.setPassword(AppConfig.getString("server.ssl.trust-store-password"));
        kst.setType(AppConfig.getString("server.ssl.trust-store-type"));

        return kst;
    }

    public static String getProtocol() {
        // When security.require-ssl is true, it overrides server.protocol. Otherwise https is
        // chosen only when server.protocol equals "https" ignoring case, and a missing or other
        // value gives http.
        boolean isSSLEnabled = AppConfig.getBoolean("security.require-ssl", false);

        if (isSSLEnabled) {
            return HTTPS_PROTOCOL;
        }

        String protocol = AppConfig.getString("server.protocol");
        if (HTTPS_PROTOCOL.equalsIgnoreCase(protocol)) {
            return HTTPS_PROTOCOL;
        }
        return DEFAULT_PROTOCOL;
    }

    public static String getHost() {
        return AppConfig.getNonEmptyString("server.host", DEFAULT_HOST);
    }

    public static int getPort() {
        // -1 is the missing-value sentinel. Any negative value gives 8065, while 0 and positive
        // values are returned unchanged.
        int result = AppConfig.getInt("server.port", -1);
        return (result <= -1) ? DEFAULT_PORT : result;
    }

    public static String getAddress() {
        return String.format("%s://%s:%s", getProtocol(), getHost(), getPort());
    }

    public static String getAddress(String endpointFromContextFile) throws URISyntaxException {
        return getURI(endpointFromContextFile).toString();
    }

    public static URI getURI(String endpointFromContextFile) throws URISyntaxException {
        URIBuilder uriBuilder = new URIBuilder(endpointFromContextFile);
        uriBuilder.setScheme(getProtocol());
        uriBuilder.setHost(getHost());
        uriBuilder.setPort(getPort());
        return uriBuilder.build();
    }

    public static String getServletContextPath() {
        String result = AppConfig.getNonEmptyString("server.servlet.context-path", DEFAULT_SERVLET_CONTEXT_PATH);
        // Strips one trailing slash unless the path is just "/". So "/app/" becomes "/app", "/"
        // stays "/", and "/app//" becomes "/app/".
        return (result.length() > 1 && result.endsWith("/"))
            ? result.substring(0, result.length() - 1)
            : result;
    }

    public static String getMgmtContextPath() {
        String result = AppConfig.getNonEmptyString("management.server.base-path", DEFAULT_MGMT_BASE_PATH);
        return (result.length() > 1 && result.endsWith("/"))
            ? result.substring(0, result.length() - 1)
            : result;
    }

    public static String getMgmtEndpointsPrefix() {
        String mgmtPath = getMgmtContextPath();
        if (mgmtPath.endsWith("/")) {
            return String.format("%s%s", getAddress(), mgmtPath);
        }
        else {
            return String.format("%s%s/", getAddress(), mgmtPath);
        }
    }

    /**
     * An unset setting exposes only health, and a blank one exposes nothing. A "*" token returns
     * every endpoint as soon as it is reached. Otherwise the names are lower-cased and
     * deduplicated through a HashSet, so the order of the returned list is not tied to the input
     * order.
     */
    public static List<String> getMgmtEndpointsToAdd() {
        String stringValue = AppConfig.getString("management.endpoints.web.exposure.include", null);
        if (null == stringValue) {
            return List.of(MGMT_HEALTH_ENDPOINT);
        }
        // Removes all whitespace, including inside names, so " Health , info " is read as
        // "Health,info".
        stringValue = stringValue.replaceAll("\\s+", "");
        if ("".equals(stringValue)) {
            return List.of();
        }

        Set<String> endpointsToAdd = new HashSet<String>();
        for (String endpoint : stringValue.split(",")) {
            if ("*".equals(endpoint)) {
                return MGMT_ALL_ENDPOINTS;
            }
            endpointsToAdd.add(endpoint.toLowerCase());
        }
        return List.copyOf(endpointsToAdd);
    }

}
