/*
 * A CXF interceptor asks the given function for a header on every outgoing message and writes it
 * into the protocol headers. Because map put replaces the key, any Authorization value already set
 * on the client, e.g. a stale one, is overwritten.
 */
package app.utils.security.client;

import java.util.List;

import org.apache.cxf.interceptor.Fault;
import org.apache.cxf.message.Message;
import org.apache.cxf.phase.AbstractPhaseInterceptor;
import org.apache.cxf.phase.Phase;
import org.apache.cxf.transport.http.Headers;

/**
 * Sets a freshly generated Authorization header on each outgoing request of a CXF client,
 * synchronous or async, before the request is sent.
 */
public class AsyncClientInterceptor extends AbstractPhaseInterceptor<Message> {

    private final AppClientAuth.GetAuthHeaderFun authHeaderFun;

    public AsyncClientInterceptor(AppClientAuth.GetAuthHeaderFun authHeaderFun) {
        // SETUP is early in the outgoing chain, ahead of the phases that send the message, so the
        // header is in place before the request is sent.
        super(Phase.SETUP);
        this.authHeaderFun = authHeaderFun;
    }

    /**
     * A failure to generate the header fails the call, so no request goes out without it.
     */
    @Override
    public void handleMessage(Message message) throws Fault {
        String authHeader;
        try {
            authHeader = authHeaderFun.generate();
        }
        catch (Exception e) {
            // Wrapping the cause in Fault aborts the chain; callers see it as a
            // ProcessingException whose message carries the cause.
            throw new Fault(e);
        }
        Headers.getSetProtocolHeaders(message).put("Authorization", List.of(authHeader));
    }
}
