/*
 * Stands in for the TLS front of the chat servers: the server side of one TLS connection run on
 * an SSLEngine over the plain socket streams (so the first byte, read to tell TLS from plain
 * HTTP, is fed back in, and whichever security provider the JVM puts first does the work).
 */
package stubserver.uc;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLException;

/**
 * Runs the server side of TLS on an SSLEngine over raw socket streams, with every protocol the
 * engine supports enabled. handshake drives the engine by its status: it runs delegated tasks,
 * wraps empty buffers to send handshake data, and unwraps records, throwing EOFException if the
 * socket ends first. Reads through in unwrap records into appIn, reading more socket bytes on
 * underflow and doubling buffers that are too small; they also wrap whenever the engine needs to
 * send. Writes through out are wrapped under writeLock so that concurrent writers do not
 * interleave records. Once input ends or the engine reports closed, inboundDone stays set and
 * reads return -1.
 */
final class TlsConnection {
    private final SSLEngine engine;
    private final InputStream rawIn;
    private final OutputStream rawOut;
    private ByteBuffer netIn;
    private ByteBuffer appIn;
    private final Object writeLock = new Object();
    private boolean inboundDone;

    TlsConnection(SSLContext context, InputStream rawIn, OutputStream rawOut) {
        this.engine = context.createSSLEngine();
        this.engine.setUseClientMode(false);
        this.engine.setEnabledProtocols(engine.getSupportedProtocols());
        this.rawIn = rawIn;
        this.rawOut = rawOut;
        int packet = engine.getSession().getPacketBufferSize();
        netIn = ByteBuffer.allocate(packet);
        netIn.flip();
        appIn = ByteBuffer.allocate(engine.getSession().getApplicationBufferSize());
        appIn.flip();
    }

    void handshake() throws IOException {
        engine.beginHandshake();
        while (true) {
            SSLEngineResult.HandshakeStatus hs = engine.getHandshakeStatus();
            if (hs == SSLEngineResult.HandshakeStatus.NOT_HANDSHAKING
                    || hs == SSLEngineResult.HandshakeStatus.FINISHED) {
                return;
            }
            if (hs == SSLEngineResult.HandshakeStatus.NEED_TASK) {
                runTasks();
            } else if (hs == SSLEngineResult.HandshakeStatus.NEED_WRAP) {
                wrap(ByteBuffer.allocate(0));
            } else if (unwrapOnce() < 0) {
                // NEED_UNWRAP (or NEED_UNWRAP_AGAIN) and the peer went away
                throw new EOFException("closed during handshake");
            }
        }
    }

    private void runTasks() {
        Runnable task;
        while ((task = engine.getDelegatedTask()) != null) {
            task.run();
        }
    }

    /** Unwraps one record into appIn, reading from the socket as needed; -1 at the end. */
    private int unwrapOnce() throws IOException {
        if (inboundDone) {
            return -1;
        }
        while (true) {
            appIn.compact();
            SSLEngineResult result;
            try {
                result = engine.unwrap(netIn, appIn);
            } finally {
                appIn.flip();
            }
            switch (result.getStatus()) {
                case OK:
                    if (result.getHandshakeStatus() == SSLEngineResult.HandshakeStatus.NEED_TASK) {
                        runTasks();
                    }
                    return result.bytesProduced();
                case BUFFER_UNDERFLOW:
                    if (!readMore()) {
                        inboundDone = true;
                        return -1;
                    }
                    break;
                case BUFFER_OVERFLOW:
                    ByteBuffer bigger = ByteBuffer.allocate(appIn.capacity() * 2);
                    bigger.put(appIn);
                    bigger.flip();
                    appIn = bigger;
                    break;
                default:
                    inboundDone = true;
                    return -1;
            }
        }
    }

    private boolean readMore() throws IOException {
        if (netIn.limit() == netIn.capacity() && netIn.position() == 0) {
            ByteBuffer bigger = ByteBuffer.allocate(netIn.capacity() * 2);
            bigger.put(netIn);
            bigger.flip();
            netIn = bigger;
        }
        netIn.compact();
        try {
            int n = rawIn.read(netIn.array(), netIn.arrayOffset() + netIn.position(), netIn.remaining());
            if (n < 0) {
                return false;
            }
            netIn.position(netIn.position() + n);
            return true;
        } finally {
            netIn.flip();
        }
    }

    private void wrap(ByteBuffer src) throws IOException {
        synchronized (writeLock) {
            ByteBuffer netOut = ByteBuffer.allocate(engine.getSession().getPacketBufferSize());
            do {
                netOut.clear();
                SSLEngineResult result = engine.wrap(src, netOut);
                if (result.getStatus() == SSLEngineResult.Status.BUFFER_OVERFLOW) {
                    netOut = ByteBuffer.allocate(netOut.capacity() * 2);
                    continue;
                }
                if (result.getStatus() == SSLEngineResult.Status.CLOSED && netOut.position() == 0) {
                    throw new SSLException("engine closed");
                }
                rawOut.write(netOut.array(), 0, netOut.position());
                if (result.getHandshakeStatus() == SSLEngineResult.HandshakeStatus.NEED_TASK) {
                    runTasks();
                }
            } while (src.hasRemaining());
            rawOut.flush();
        }
    }

    final InputStream in = new InputStream() {
        @Override
        public int read() throws IOException {
            byte[] one = new byte[1];
            int n = read(one, 0, 1);
            return n < 0 ? -1 : one[0] & 0xff;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            if (len == 0) {
                return 0;
            }
            while (!appIn.hasRemaining()) {
                if (engine.getHandshakeStatus() == SSLEngineResult.HandshakeStatus.NEED_WRAP) {
                    wrap(ByteBuffer.allocate(0));
                    continue;
                }
                if (unwrapOnce() < 0) {
                    return -1;
                }
            }
            int n = Math.min(len, appIn.remaining());
            appIn.get(b, off, n);
            return n;
        }

        @Override
        public int available() {
            return appIn.remaining();
        }
    };

    final OutputStream out = new OutputStream() {
        @Override
        public void write(int b) throws IOException {
            write(new byte[] {(byte) b}, 0, 1);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            wrap(ByteBuffer.wrap(b, off, len));
        }

        @Override
        public void flush() throws IOException {
            rawOut.flush();
        }
    };
}
