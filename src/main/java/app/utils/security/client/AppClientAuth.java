/*
 * Produces HTTP Authorization header values by requesting access tokens in one of two ways. The
 * legacy path posts a password-grant form to a configured token endpoint with java.net.http and
 * parses the JSON reply with Jackson. The JWT path sends a client-credentials request with the
 * Nimbus OAuth SDK. Each setter wraps the matching getter in a GetAuthHeaderFun lambda and adds an
 * AsyncClientInterceptor to a CXF client factory, so no token request is made at registration
 * time. The HttpClient and ObjectMapper are static and shared by all calls.
 */
package app.utils.security.client;

import app.utils.config.AppConfig;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.nimbusds.oauth2.sdk.AccessTokenResponse;
import com.nimbusds.oauth2.sdk.ClientCredentialsGrant;
import com.nimbusds.oauth2.sdk.TokenRequest;
import com.nimbusds.oauth2.sdk.TokenResponse;
import com.nimbusds.oauth2.sdk.auth.ClientAuthentication;
import com.nimbusds.oauth2.sdk.auth.ClientSecretBasic;
import com.nimbusds.oauth2.sdk.auth.Secret;
import com.nimbusds.oauth2.sdk.http.HTTPResponse;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.token.AccessToken;

import java.io.InputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.apache.cxf.jaxrs.AbstractJAXRSFactoryBean;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AppClientAuth {

    private static final Logger LOG = LoggerFactory.getLogger(AppClientAuth.class);

    private static final String DEFAULT_LEGACY_PUBLIC_CLIENT_ID = "YOUR_PUBLIC_CLIENT_ID";
    private static final String DEFAULT_LEGACY_OIDC_SCOPE = "openid";
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();
    /**
     * Lets Jackson read the token response body directly into a map from String to String.
     */
    private static final TypeReference<HashMap<String, String>> HASH_MAP_TYPE_REF = new TypeReference<>() {};
    private static final HttpClient httpClient = HttpClient.newHttpClient();

    @FunctionalInterface
    public interface GetAuthHeaderFun {
        String generate() throws Exception;
    }

    /**
     * Get token for OIDC user credentials authentication/authorization as done in the legacy services.
     *
     * @param oidcUsername - OIDC username defined on OIDC Server
     * @param oidcPassword - Password for OIDC user defined on OIDC Server
     * @return string to be set as the value for http "Authorization" header
     * @throws IllegalArgumentException in case if any required parameter is null
     */
    public static String getLegacyOIDCAuthHeader(String oidcUsername, String oidcPassword) throws Exception {
        // The username must be non-empty, but the password only has to be non-null, so an empty
        // password is sent.
        if (oidcUsername == null || oidcUsername.isEmpty()) {
            throw new IllegalArgumentException("OIDC username is a required parameter");
        }
        if (oidcPassword == null) {
            throw new IllegalArgumentException("OIDC password is a required parameter");
        }

        String tokenEndpoint = AppConfig.getString("token.endpoint");
        if (tokenEndpoint == null || tokenEndpoint.isEmpty()) {
            throw new Exception("Token endpoint setting is null or empty");
        }
        String clientId = AppConfig.getString("public.client.id");
        // A missing client ID falls back to the default, but one that is present and empty is
        // rejected. A missing scope becomes "openid", while an empty scope is sent as it is.
        if (clientId == null) {
            clientId = DEFAULT_LEGACY_PUBLIC_CLIENT_ID;
        }
        else {
            if (clientId.isEmpty()) {
                throw new Exception("OIDC client ID setting is empty");
            }
        }
        String scope = AppConfig.getString("scope");
        if (scope == null) {
            scope = DEFAULT_LEGACY_OIDC_SCOPE;
        }

        // Each value is URL-encoded with UTF-8, so a password such as "a b&c" is sent as "a+b%26c"
        // and cannot break the form.
        var requestBody = "grant_type=password" +
            "&scope=" + URLEncoder.encode(scope, StandardCharsets.UTF_8) +
            "&username=" + URLEncoder.encode(oidcUsername, StandardCharsets.UTF_8) +
            "&password=" + URLEncoder.encode(oidcPassword, StandardCharsets.UTF_8) +
            "&client_id=" + URLEncoder.encode(clientId, StandardCharsets.UTF_8);

        var request = HttpRequest.newBuilder()
            .uri(URI.create(tokenEndpoint))
            .header("Content-Type", "application/x-www-form-urlencoded")
            .POST(HttpRequest.BodyPublishers.ofString(requestBody))
            .build();

        HttpResponse<InputStream> httpResponse = httpClient.send(request, HttpResponse.BodyHandlers.ofInputStream());
        Map<String, String> responseMap;
        try {
            // The body is parsed before the status is checked so that a JSON "error" field from a
            // failed reply can be reported. A body that is not JSON fails here whatever the
            // status.
            responseMap = OBJECT_MAPPER.readValue(httpResponse.body(), HASH_MAP_TYPE_REF);
        }
        catch (Exception ex) {
            throw new Exception("Can not parse response from  OIDC Access Token service: ", ex);
        }

        if (httpResponse.statusCode() != 200) {
            if (responseMap.get("error") != null) {
                throw new Exception("OIDC Access Token request failed: " + responseMap.get("error"));
            }

            throw new Exception("OIDC token endpoint replied with HTTTP " + httpResponse.statusCode() +
                " on token request");
        }
        // The comparison is case-sensitive, so a token_type of "bearer" is rejected.
        if (!"Bearer".equals(responseMap.get("token_type"))) {
            throw new Exception("Token returned from OIDC Access Token service is not of Bearer type");
        }

        return "Bearer " + responseMap.get("access_token");
    }

    public static void setLegacyOIDCAuthHeader(AbstractJAXRSFactoryBean clientFactory,
                                               String username,
                                               String password) {

        // The credentials are captured in the lambda, and each invocation performs a fresh token
        // request.
        GetAuthHeaderFun authHeaderFun = () -> getLegacyOIDCAuthHeader(username, password);
        AsyncClientInterceptor outInterceptor = new AsyncClientInterceptor(authHeaderFun);

        clientFactory.getOutInterceptors().add(outInterceptor);
    }

    /**
     * Get a JWT token using client credentials grant type.
     *
     * @return string to be set as the value for http "Authorization" header
     */
    public static String getJWTAuthHeader() throws Exception {
        ClientID clientID = new ClientID(AppConfig.getString("oauth.client.id"));
        Secret clientSecret = new Secret(AppConfig.getString("oauth.client.secret"));
        URI tokenEndpoint = new URI(AppConfig.getString("oauth.provider.token.endpoint"));

        ClientAuthentication clientAuth = new ClientSecretBasic(clientID, clientSecret);
        TokenRequest request = new TokenRequest(tokenEndpoint, clientAuth, new ClientCredentialsGrant());
        // Sends the client-credentials POST synchronously, with the client ID and secret in an
        // HTTP Basic header.
        HTTPResponse httpResponse = request.toHTTPRequest().send();

        if (httpResponse.getStatusCode() != 200) {
            throw new Exception(String.format("JWT Access Token request failed with HTTP status code %d: %s ",
                httpResponse.getStatusCode(),
                httpResponse.getContent()));
        }

        TokenResponse tokenResponse = TokenResponse.parse(httpResponse);
        AccessToken accessToken = ((AccessTokenResponse) tokenResponse).getTokens().getAccessToken();

        // The prefix comes from the token's own type, so a bearer token "abc" yields "Bearer abc".
        return String.format("%s %s",
            accessToken.getType().getValue(),
            accessToken.getValue());
    }

    public static void setJWTAuthHeader(AbstractJAXRSFactoryBean clientFactory) {

        // Defers the token request until the interceptor calls the supplier.
        GetAuthHeaderFun authHeaderFun = () -> getJWTAuthHeader();
        AsyncClientInterceptor outInterceptor = new AsyncClientInterceptor(authHeaderFun);

        clientFactory.getOutInterceptors().add(outInterceptor);
    }
}
