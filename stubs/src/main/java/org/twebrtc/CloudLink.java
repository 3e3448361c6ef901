// Stand-in for the WebRTC library (org.twebrtc): a small Java replacement written for this project,
// no native code, no GL, no real media.
// Link framing: see the comment in standin/cloud/CloudServer.java
package org.twebrtc;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The transport of one PeerConnection: a TCP connection to the far end's candidate on 127.0.0.1
 * that carries length-prefixed frames. The client sends HELLO (the answer's ice-ufrag) right after
 * connecting and DATA frames; it receives DATA, VIDEO and AUDIO frames. Everything the far end
 * sends is handled on the link's own reader thread, which calls the Listener.
 */
final class CloudLink {
    static final byte HELLO = 'H';
    static final byte DATA = 'D';
    static final byte VIDEO = 'V';
    static final byte AUDIO = 'A';

    private static final Charset UTF_8 = Charset.forName("UTF-8");
    private static final int CONNECT_TIMEOUT_MS = 5000;
    private static final int MAX_FRAME_BYTES = 64 * 1024 * 1024;
    private static final AtomicInteger COUNT = new AtomicInteger();

    interface Listener {
        /**
         * The reader thread starts connecting.
         */
        void onConnecting();

        /**
         * Connected and HELLO written; connectMicros is how long the TCP handshake took.
         */
        void onLinkUp(long connectMicros);

        void onData(String label, byte[] data);

        /**
         * A video frame; augmentedData holds one array per payload (empty when none), picture the
         * bytes that stand for the encoded picture, frameBytes the whole frame as read.
         */
        void onVideo(int width, int height, int rotation, long timestampNs, byte[][] augmentedData, byte[] picture,
                     int frameBytes);

        void onAudio(byte[] payload, int frameBytes);

        /**
         * A frame of a known type whose payload did not parse; it is dropped.
         */
        void onMalformed(byte type, int frameBytes, String reason);

        /**
         * The connect failed, or the far end closed the link or broke it (not called after
         * close()).
         */
        void onLinkDown(String reason);
    }

    private final InetAddress address;
    private final int port;
    private final String iceUfrag;
    private final Listener listener;
    private final Thread reader;
    private final AtomicLong bytesSent = new AtomicLong();
    private final AtomicLong bytesReceived = new AtomicLong();
    private final Object writeLock = new Object();
    private volatile Socket socket;
    private volatile DataOutputStream out;
    private volatile boolean closed;

    CloudLink(InetAddress address, int port, String iceUfrag, Listener listener) {
        this.address = address;
        this.port = port;
        this.iceUfrag = iceUfrag;
        this.listener = listener;
        this.reader = new Thread(new Runnable() {
            @Override
            public void run() {
                runLink();
            }
        }, "twebrtc-link-" + COUNT.incrementAndGet());
        this.reader.setDaemon(true);
    }

    void start() {
        reader.start();
    }

    boolean isReaderThread() {
        return Thread.currentThread() == reader;
    }

    long bytesSent() {
        return bytesSent.get();
    }

    long bytesReceived() {
        return bytesReceived.get();
    }

    /**
     * Writes one DATA frame; false when the link is not up or the write failed.
     */
    boolean sendData(String label, ByteBuffer message) {
        byte[] labelBytes = label.getBytes(UTF_8);
        if (labelBytes.length > 0xffff) {
            return false;
        }
        ByteBuffer body = message.duplicate();
        int length = 1 + 2 + labelBytes.length + body.remaining();
        synchronized (writeLock) {
            DataOutputStream stream = out;
            if (stream == null || closed) {
                return false;
            }
            try {
                stream.writeInt(length);
                stream.writeByte(DATA);
                stream.writeShort(labelBytes.length);
                stream.write(labelBytes);
                byte[] bytes = new byte[body.remaining()];
                body.get(bytes);
                stream.write(bytes);
                stream.flush();
            } catch (IOException e) {
                return false;
            }
        }
        bytesSent.addAndGet(4 + length);
        return true;
    }

    /**
     * Closes the link; the listener hears nothing more. Waits briefly for the reader thread to
     * finish a callback it is in, unless called from that thread.
     */
    void close() {
        closed = true;
        Socket current = socket;
        if (current != null) {
            try {
                current.close();
            } catch (IOException e) {
                // closing anyway
            }
        }
        if (!isReaderThread() && reader.isAlive()) {
            try {
                reader.join(2000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private void runLink() {
        Socket s = new Socket();
        socket = s;
        if (closed) {
            return;
        }
        listener.onConnecting();
        DataInputStream in;
        long connectMicros;
        try {
            long start = System.nanoTime();
            s.connect(new InetSocketAddress(address, port), CONNECT_TIMEOUT_MS);
            connectMicros = Math.max(1, (System.nanoTime() - start) / 1000);
            s.setTcpNoDelay(true);
            in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
            DataOutputStream stream = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
            byte[] ufrag = iceUfrag.getBytes(UTF_8);
            synchronized (writeLock) {
                stream.writeInt(1 + ufrag.length);
                stream.writeByte(HELLO);
                stream.write(ufrag);
                stream.flush();
                out = stream;
            }
            bytesSent.addAndGet(5 + ufrag.length);
        } catch (IOException e) {
            closeQuietly(s);
            if (!closed) {
                listener.onLinkDown("connect to " + address.getHostAddress() + ":" + port + " failed: " + e);
            }
            return;
        }
        if (closed) {
            closeQuietly(s);
            return;
        }
        listener.onLinkUp(connectMicros);
        String reason;
        try {
            while (!closed) {
                readFrame(in);
            }
            return;
        } catch (EOFException e) {
            reason = "link closed by the far end";
        } catch (IOException e) {
            reason = "link broken: " + e;
        }
        synchronized (writeLock) {
            out = null;
        }
        closeQuietly(s);
        if (!closed) {
            listener.onLinkDown(reason);
        }
    }

    private void readFrame(DataInputStream in) throws IOException {
        int length = in.readInt();
        if (length < 1 || length > MAX_FRAME_BYTES) {
            throw new IOException("bad frame length " + length);
        }
        byte[] frame = new byte[length];
        in.readFully(frame);
        bytesReceived.addAndGet(4 + length);
        if (closed) {
            return;
        }
        byte type = frame[0];
        ByteBuffer body = ByteBuffer.wrap(frame, 1, length - 1);
        try {
            switch (type) {
                case DATA: {
                    byte[] label = new byte[body.getShort() & 0xffff];
                    body.get(label);
                    byte[] data = new byte[body.remaining()];
                    body.get(data);
                    listener.onData(new String(label, UTF_8), data);
                    break;
                }
                case VIDEO: {
                    int width = body.getInt();
                    int height = body.getInt();
                    int rotation = body.getInt();
                    long timestampNs = body.getLong();
                    byte[][] augmented = new byte[body.getShort() & 0xffff][];
                    for (int i = 0; i < augmented.length; i++) {
                        augmented[i] = new byte[checkedLength(body.getInt(), body)];
                        body.get(augmented[i]);
                    }
                    byte[] picture = new byte[checkedLength(body.getInt(), body)];
                    body.get(picture);
                    listener.onVideo(width, height, rotation, timestampNs, augmented, picture, 4 + length);
                    break;
                }
                case AUDIO: {
                    byte[] payload = new byte[checkedLength(body.getInt(), body)];
                    body.get(payload);
                    listener.onAudio(payload, 4 + length);
                    break;
                }
                default:
                    listener.onMalformed(type, 4 + length, "unknown frame type");
            }
        } catch (BufferUnderflowException | IllegalArgumentException e) {
            listener.onMalformed(type, 4 + length, "short or bad payload: " + e);
        }
    }

    private static int checkedLength(int length, ByteBuffer body) {
        if (length < 0 || length > body.remaining()) {
            throw new IllegalArgumentException("length " + length + " exceeds the frame");
        }
        return length;
    }

    private static void closeQuietly(Socket s) {
        try {
            s.close();
        } catch (IOException e) {
            // nothing left to do
        }
    }
}
