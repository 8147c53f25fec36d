/*
 * Copies a Netty 3 HTTP request, with its method, URI, headers, chunked flag and content, into a
 * new request object. The query parameters of the URI are decoded once in the constructor, and the
 * getters read that decoded map.
 */
package de.selbenor.easproxy.http;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.handler.codec.http.DefaultHttpRequest;
import org.jboss.netty.handler.codec.http.HttpRequest;
import org.jboss.netty.handler.codec.http.QueryStringDecoder;

/**
 * A copy of an HTTP request that also gives the parameters of its URI's query. The content is
 * copied into a buffer of its own size, so getContent().array() holds exactly the body.
 */
public class ExtendedHttpRequest extends DefaultHttpRequest {

    private final Map<String, List<String>> parameters;

    public ExtendedHttpRequest(final HttpRequest request) {
        super(request.getProtocolVersion(), request.getMethod(), request.getUri());
        // Copies all header entries into this request's own headers.
        headers().set(request.headers());
        setChunked(request.isChunked());
        // The copied buffer is independent of the source, so later changes to the original
        // request's content do not reach this copy.
        setContent(ChannelBuffers.copiedBuffer(request.getContent()));
        // Only the URI's query is parsed; parameters in a form-encoded body are not included.
        parameters = new QueryStringDecoder(request.getUri()).getParameters();
    }

    /**
     * @return the first value of the parameter, or null when the query does not name it
     */
    public String getParameter(final String name) {
        final List<String> values = parameters.get(name);
        // Example: for "?a=1&a=2" getParameter("a") gives "1"; for an absent name it gives null.
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    /**
     * Returns the decoder's map itself, not a copy.
     */
    public Map<String, List<String>> getParameterMap() {
        return parameters;
    }

    public Set<String> getParameterNames() {
        return parameters.keySet();
    }
}
