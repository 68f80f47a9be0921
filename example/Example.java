// The library's example: a microservice that serves one resource at ServerConfig's address and
// calls it through a CXF client that AppClientAuth authenticates. The resource returns the
// Authorization header it received, which the example prints.
//
// Run (after the build): java -cp "target/classes:$(cat target/classpath.txt)" -D<setting>=<value> ... example/Example.java [username password]
// With a username and a password it uses the password grant, else the client credentials grant.

import app.utils.config.ServerConfig;
import app.utils.security.client.AppClientAuth;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.HeaderParam;
import jakarta.ws.rs.Path;

import org.apache.cxf.Bus;
import org.apache.cxf.BusFactory;
import org.apache.cxf.endpoint.Server;
import org.apache.cxf.jaxrs.JAXRSServerFactoryBean;
import org.apache.cxf.jaxrs.client.JAXRSClientFactoryBean;
import org.apache.cxf.transport.http_jetty.JettyHTTPServerEngineFactory;

/**
 * Mapping the resource at "/" lets the client's plain GET on the same address reach echo.
 */
@Path("/")
public class Example {

    @GET
    public String echo(@HeaderParam("Authorization") String authorization) {
        // Without the header the parameter is null, and the reply reads "Authorization received:
        // null".
        return "Authorization received: " + authorization;
    }

    public static void main(String[] args) throws Exception {
        ServerConfig.reload();
        Bus bus = BusFactory.getDefaultBus();
        if (ServerConfig.HTTPS_PROTOCOL.equals(ServerConfig.getProtocol())) {
            // TLS parameters are registered for the port before create() below opens it.
            bus.getExtension(JettyHTTPServerEngineFactory.class)
                .setTLSServerParametersForPort(ServerConfig.getPort(), ServerConfig.getTLSConfig());
        }
        JAXRSServerFactoryBean serverFactory = new JAXRSServerFactoryBean();
        serverFactory.setServiceBean(new Example());
        serverFactory.setAddress(ServerConfig.getAddress());
        Server server = serverFactory.create();
        try {
            JAXRSClientFactoryBean clientFactory = new JAXRSClientFactoryBean();
            clientFactory.setAddress(ServerConfig.getAddress());
            // Exactly two arguments choose the password grant; any other count, one or three
            // included, uses client credentials.
            if (args.length == 2) {
                AppClientAuth.setLegacyOIDCAuthHeader(clientFactory, args[0], args[1]);
            }
            else {
                AppClientAuth.setJWTAuthHeader(clientFactory);
            }
            // The header is set on the outgoing request by the interceptor AppClientAuth installs,
            // so the printed reply shows the header the server saw.
            System.out.println(clientFactory.createWebClient().get(String.class));
        }
        finally {
            // Both steps run in finally, so the port and the bus are released even when the call
            // throws.
            server.destroy();
            bus.shutdown(true);
        }
    }
}
