/*
 * Stands in for the servers that sit behind the chat servers' own address (task server, meeting
 * platform ...): hands one request of this server to a com.sun.net.httpserver handler mounted
 * under a path prefix, as that handler's own HttpServer would, and sends back what it answers.
 */
package stubserver.uc;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpPrincipal;

final class MountedExchange extends HttpExchange {
    private final HttpServerCore.Exchange ex;
    private final URI uri;
    private final Headers requestHeaders = new Headers();
    private final Headers responseHeaders = new Headers();
    private final Map<String, Object> attributes = new HashMap<>();
    private InputStream in;
    private OutputStream out;
    private final ByteArrayOutputStream body = new ByteArrayOutputStream();
    private int responseCode = -1;
    private boolean sent;

    /** The request as the handler sees it: its path without the mount prefix. */
    MountedExchange(HttpServerCore.Exchange ex, String pathAfterPrefix) {
        this.ex = ex;
        String path = pathAfterPrefix.isEmpty() ? "/" : pathAfterPrefix;
        this.uri = URI.create(path + (ex.query.isEmpty() ? "" : "?" + ex.query));
        for (Map.Entry<String, String> h : ex.headers.entrySet()) {
            requestHeaders.add(h.getKey(), h.getValue());
        }
        this.in = new ByteArrayInputStream(ex.body);
        this.out = body;
    }

    static void dispatch(HttpHandler handler, HttpServerCore.Exchange ex, String pathAfterPrefix) throws IOException {
        MountedExchange exchange = new MountedExchange(ex, pathAfterPrefix);
        try {
            handler.handle(exchange);
        } finally {
            exchange.close();
        }
    }

    @Override
    public Headers getRequestHeaders() {
        return requestHeaders;
    }

    @Override
    public Headers getResponseHeaders() {
        return responseHeaders;
    }

    @Override
    public URI getRequestURI() {
        return uri;
    }

    @Override
    public String getRequestMethod() {
        return ex.method;
    }

    @Override
    public HttpContext getHttpContext() {
        // Returns null here, whereas a real exchange returns the context that the handler was
        // registered on.
        return null;
    }

    @Override
    public void close() {
        if (sent) {
            return;
        }
        sent = true;
        String type = responseHeaders.getFirst("Content-Type");
        try {
            // If the handler never called sendResponseHeaders, the client gets a 500. The body
            // goes out whole at close and defaults to application/octet-stream, whereas the real
            // server streams it and adds no type.
            ex.respond(responseCode < 0 ? 500 : responseCode, type == null ? "application/octet-stream" : type,
                    body.toByteArray());
        } catch (IOException ignored) {
            // the client went away
        }
    }

    @Override
    public InputStream getRequestBody() {
        return in;
    }

    @Override
    public OutputStream getResponseBody() {
        return out;
    }

    @Override
    public void sendResponseHeaders(int rCode, long responseLength) throws IOException {
        if (responseCode >= 0) {
            throw new IOException("headers already sent");
        }
        // The responseLength argument is ignored here, while the real server treats -1 as no body.
        responseCode = rCode;
    }

    @Override
    public InetSocketAddress getRemoteAddress() {
        return ex.remoteAddress;
    }

    @Override
    public int getResponseCode() {
        return responseCode;
    }

    @Override
    public InetSocketAddress getLocalAddress() {
        return ex.localAddress;
    }

    @Override
    public String getProtocol() {
        // Always gives HTTP/1.1, whereas the real one gives the request's protocol.
        return "HTTP/1.1";
    }

    @Override
    public Object getAttribute(String name) {
        return attributes.get(name);
    }

    @Override
    public void setAttribute(String name, Object value) {
        attributes.put(name, value);
    }

    @Override
    public void setStreams(InputStream i, OutputStream o) {
        if (i != null) {
            in = i;
        }
        if (o != null) {
            out = o;
        }
    }

    @Override
    public HttpPrincipal getPrincipal() {
        return null;
    }
}
