/*
 * Stands in for the web front of the chat servers: one port that speaks HTTP/1.1 both in plain text
 * and over TLS (told apart by the first byte a client sends), with keep-alive, Content-Length and
 * chunked bodies, and long-lived streamed replies for the message channel.
 */
package stubserver.uc;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLContext;

final class HttpServerCore {

    interface Handler {
        /** Answers one request; a streamed reply writes through {@link Exchange#startStream()}. */
        void handle(Exchange exchange) throws IOException;
    }

    /** One request and the means to answer it. */
    static final class Exchange {
        final String method;
        final String path;
        final String query;
        final Map<String, String> headers;
        final byte[] body;
        final boolean secure;
        final int localPort;
        final InetSocketAddress remoteAddress;
        final InetSocketAddress localAddress;
        private final OutputStream out;
        private final Socket socket;
        private Map<String, String> params;
        boolean answered;
        boolean keepAlive;

        Exchange(String method, String target, Map<String, String> headers, byte[] body, boolean secure,
                Socket socket, OutputStream out) {
            this.method = method;
            int q = target.indexOf('?');
            this.path = q >= 0 ? target.substring(0, q) : target;
            this.query = q >= 0 ? target.substring(q + 1) : "";
            this.headers = headers;
            this.body = body;
            this.secure = secure;
            this.socket = socket;
            this.localPort = socket.getLocalPort();
            this.remoteAddress = (InetSocketAddress) socket.getRemoteSocketAddress();
            this.localAddress = (InetSocketAddress) socket.getLocalSocketAddress();
            this.out = out;
            this.keepAlive = !"close".equalsIgnoreCase(header("connection"));
        }

        String header(String name) {
            return headers.get(name.toLowerCase(Locale.ROOT));
        }

        String bodyText() {
            return new String(body, StandardCharsets.UTF_8);
        }

        /** Query parameters and, for a form body, its fields; the last value of a repeated name wins. */
        Map<String, String> params() {
            if (params == null) {
                params = new LinkedHashMap<>();
                parseForm(query, params);
                String type = header("content-type");
                if (type != null && type.toLowerCase(Locale.ROOT).startsWith("application/x-www-form-urlencoded")) {
                    parseForm(bodyText(), params);
                }
            }
            return params;
        }

        /** scheme://host:port the client used to reach this server (the Host header). */
        String baseUrl() {
            String host = header("host");
            if (host == null || host.isEmpty()) {
                host = "localhost:" + localPort;
            } else if (host.indexOf(':') < 0 || host.endsWith("]")) {
                host = host + ":" + localPort;
            }
            return (secure ? "https://" : "http://") + host;
        }

        void respond(int status, String contentType, byte[] content) throws IOException {
            StringBuilder sb = new StringBuilder();
            sb.append("HTTP/1.1 ").append(status).append(' ').append(reason(status)).append("\r\n");
            sb.append("Content-Type: ").append(contentType).append("\r\n");
            sb.append("Content-Length: ").append(content.length).append("\r\n");
            sb.append("Connection: ").append(keepAlive ? "keep-alive" : "close").append("\r\n\r\n");
            synchronized (out) {
                out.write(sb.toString().getBytes(StandardCharsets.ISO_8859_1));
                out.write(content);
                out.flush();
            }
            answered = true;
        }

        void respondJson(String json) throws IOException {
            respond(200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
        }

        /**
         * Starts a chunked reply that stays open while the handler keeps the calling thread;
         * each {@link Stream#send} is one chunk.
         */
        Stream startStream() throws IOException {
            String head = "HTTP/1.1 200 OK\r\nContent-Type: text/plain; charset=utf-8\r\n"
                    + "Transfer-Encoding: chunked\r\nConnection: keep-alive\r\n\r\n";
            synchronized (out) {
                out.write(head.getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
            }
            answered = true;
            keepAlive = false;
            return new Stream(socket, out);
        }
    }

    /** An open chunked reply. */
    static final class Stream {
        private final Socket socket;
        private final OutputStream out;

        Stream(Socket socket, OutputStream out) {
            this.socket = socket;
            this.out = out;
        }

        void send(String text) throws IOException {
            byte[] data = text.getBytes(StandardCharsets.UTF_8);
            synchronized (out) {
                out.write((Integer.toHexString(data.length) + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
                out.write(data);
                out.write("\r\n".getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
            }
        }

        void close() {
            try {
                synchronized (out) {
                    out.write("0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                    out.flush();
                }
            } catch (IOException ignored) {
            }
            closeQuietly(socket);
        }

        boolean isClosed() {
            return socket.isClosed();
        }
    }

    private final Handler handler;
    private final SSLContext sslContext;
    private final Set<Socket> openSockets = Collections.newSetFromMap(new ConcurrentHashMap<Socket, Boolean>());
    private ServerSocket serverSocket;
    private volatile boolean running;

    HttpServerCore(Handler handler, SSLContext sslContext) {
        this.handler = handler;
        this.sslContext = sslContext;
    }

    void start(InetAddress bindAddress, int port) throws IOException {
        serverSocket = new ServerSocket();
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress(bindAddress, port), 50);
        running = true;
        Thread acceptor = new Thread(this::acceptLoop, "ucserver-accept-" + serverSocket.getLocalPort());
        acceptor.setDaemon(true);
        acceptor.start();
    }

    int getPort() {
        return serverSocket == null ? -1 : serverSocket.getLocalPort();
    }

    void stop() {
        running = false;
        closeQuietly(serverSocket);
        for (Socket socket : new ArrayList<>(openSockets)) {
            closeQuietly(socket);
        }
        openSockets.clear();
    }

    private void acceptLoop() {
        while (running) {
            try {
                final Socket socket = serverSocket.accept();
                openSockets.add(socket);
                Thread worker = new Thread(() -> serve(socket), "ucserver-conn");
                worker.setDaemon(true);
                worker.start();
            } catch (IOException e) {
                if (!running) {
                    return;
                }
            }
        }
    }

    private void serve(Socket socket) {
        Socket raw = socket;
        try {
            raw.setSoTimeout(120000);
            InputStream rawIn = raw.getInputStream();
            int first = rawIn.read();
            if (first < 0) {
                return;
            }
            // a TLS handshake record starts with 0x16; an SSLv2-format client hello has the high bit set
            boolean secure = first == 0x16 || (first & 0x80) != 0;
            InputStream in;
            OutputStream out;
            if (secure) {
                TlsConnection tls = new TlsConnection(sslContext, new PrefixedStream(first, rawIn),
                        raw.getOutputStream());
                tls.handshake();
                in = new BufferedInputStream(tls.in);
                out = tls.out;
            } else {
                in = new BufferedInputStream(new PrefixedStream(first, rawIn));
                out = raw.getOutputStream();
            }
            while (running) {
                Exchange exchange = readRequest(in, socket, out, secure);
                if (exchange == null) {
                    break;
                }
                try {
                    handler.handle(exchange);
                    if (!exchange.answered) {
                        exchange.respond(404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                    }
                } catch (RuntimeException e) {
                    if (!exchange.answered) {
                        exchange.keepAlive = false;
                        exchange.respond(500, "text/plain",
                                String.valueOf(e).getBytes(StandardCharsets.UTF_8));
                    }
                }
                if (!exchange.keepAlive) {
                    break;
                }
            }
        } catch (SocketException ignored) {
            // closed by the client or by stop()
        } catch (IOException | RuntimeException ignored) {
            // broken request or handshake
        } finally {
            closeQuietly(socket);
            openSockets.remove(socket);
        }
    }

    private static Exchange readRequest(InputStream in, Socket socket, OutputStream out, boolean secure)
            throws IOException {
        String requestLine = readLine(in);
        while (requestLine != null && requestLine.isEmpty()) {
            requestLine = readLine(in);
        }
        if (requestLine == null) {
            return null;
        }
        String[] parts = requestLine.split(" ");
        if (parts.length < 2) {
            throw new IOException("bad request line: " + requestLine);
        }
        Map<String, String> headers = new LinkedHashMap<>();
        String line;
        while ((line = readLine(in)) != null && !line.isEmpty()) {
            int colon = line.indexOf(':');
            if (colon > 0) {
                headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), line.substring(colon + 1).trim());
            }
        }
        byte[] body;
        String length = headers.get("content-length");
        if ("chunked".equalsIgnoreCase(headers.get("transfer-encoding"))) {
            body = readChunked(in);
        } else if (length != null) {
            body = readFully(in, Integer.parseInt(length.trim()));
        } else {
            body = new byte[0];
        }
        return new Exchange(parts[0].toUpperCase(Locale.ROOT), parts[1], headers, body, secure, socket, out);
    }

    private static byte[] readChunked(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        while (true) {
            String sizeLine = readLine(in);
            if (sizeLine == null) {
                throw new IOException("chunked body ended early");
            }
            int semi = sizeLine.indexOf(';');
            int size = Integer.parseInt((semi >= 0 ? sizeLine.substring(0, semi) : sizeLine).trim(), 16);
            if (size == 0) {
                String trailer;
                while ((trailer = readLine(in)) != null && !trailer.isEmpty()) {
                    // trailers are ignored
                }
                return buffer.toByteArray();
            }
            buffer.write(readFully(in, size));
            readLine(in);
        }
    }

    private static byte[] readFully(InputStream in, int length) throws IOException {
        byte[] data = new byte[length];
        int off = 0;
        while (off < length) {
            int n = in.read(data, off, length - off);
            if (n < 0) {
                throw new IOException("body ended early");
            }
            off += n;
        }
        return data;
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) >= 0) {
            if (c == '\n') {
                break;
            }
            if (c != '\r') {
                line.write(c);
            }
        }
        if (c < 0 && line.size() == 0) {
            return null;
        }
        return new String(line.toByteArray(), StandardCharsets.ISO_8859_1);
    }

    static void parseForm(String text, Map<String, String> into) {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = eq >= 0 ? pair.substring(0, eq) : pair;
            String value = eq >= 0 ? pair.substring(eq + 1) : "";
            into.put(decode(name), decode(value));
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }

    private static String reason(int status) {
        switch (status) {
            case 200:
                return "OK";
            case 400:
                return "Bad Request";
            case 401:
                return "Unauthorized";
            case 404:
                return "Not Found";
            default:
                return status >= 500 ? "Server Error" : "Status";
        }
    }

    static void closeQuietly(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }

    /** The raw stream with the sniffed first byte put back in front. */
    private static final class PrefixedStream extends InputStream {
        private int first;
        private final InputStream rest;

        PrefixedStream(int first, InputStream rest) {
            this.first = first;
            this.rest = rest;
        }

        @Override
        public int read() throws IOException {
            if (first >= 0) {
                int b = first;
                first = -1;
                return b;
            }
            return rest.read();
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            if (len == 0) {
                return 0;
            }
            if (first >= 0) {
                b[off] = (byte) first;
                first = -1;
                return 1;
            }
            return rest.read(b, off, len);
        }

        @Override
        public int available() throws IOException {
            return (first >= 0 ? 1 : 0) + rest.available();
        }
    }
}
