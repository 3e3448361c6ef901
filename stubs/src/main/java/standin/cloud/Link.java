/*
 * Stands in for the cloud and the app's backends (see CloudServer): the cloud's end of one WebRTC
 * connection. Link framing: see the comment in standin/cloud/CloudServer.java.
 */
package standin.cloud;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * One TCP connection from a PeerConnection stand-in. Its reader thread waits for the HELLO frame,
 * hands the link to the session named by the HELLO's ice-ufrag, then passes every DATA frame to
 * that session. Media (video and audio frames) is written by the link's own scheduler, so a slow
 * reader on the client side stalls only this link.
 */
final class Link implements Runnable {

    static final byte HELLO = 'H';
    static final byte DATA = 'D';
    static final byte VIDEO = 'V';
    static final byte AUDIO = 'A';
    /** Largest frame accepted from a client (a data channel message is at most a few KB). */
    private static final int MAX_FRAME = 16 * 1024 * 1024;
    /** Audio packets go out every 20 ms with 160 bytes, as a 64 kbit/s voice codec would. */
    private static final int AUDIO_PERIOD_MS = 20;
    private static final int AUDIO_BYTES = 160;

    private final CloudServer server;
    private final Socket socket;
    private final DataOutputStream out;
    private final ScheduledExecutorService media;
    private ScheduledFuture<?> videoTask;
    private int videoFps;
    private volatile boolean closed;
    volatile CloudSession session;
    long framesSent;

    Link(CloudServer server, Socket socket) throws IOException {
        this.server = server;
        this.socket = socket;
        socket.setTcpNoDelay(true);
        this.out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
        this.media = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "cloud-link-media-" + socket.getPort());
            t.setDaemon(true);
            return t;
        });
    }

    @Override
    public void run() {
        try {
            DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            // The first frame must be HELLO; a client that names no known session is dropped.
            socket.setSoTimeout(10000);
            byte[] hello = readFrame(in);
            if (hello == null || hello[0] != HELLO) {
                return;
            }
            socket.setSoTimeout(0);
            String ufrag = new String(hello, 1, hello.length - 1, StandardCharsets.UTF_8).trim();
            CloudSession s = server.attach(this, ufrag);
            if (s == null) {
                return;
            }
            session = s;
            media.scheduleAtFixedRate(this::sendAudioTick, AUDIO_PERIOD_MS, AUDIO_PERIOD_MS, TimeUnit.MILLISECONDS);
            s.onLinkUp(this);
            while (!closed) {
                byte[] frame = readFrame(in);
                if (frame == null) {
                    break;
                }
                if (frame[0] == DATA && frame.length >= 3) {
                    int labelLength = ((frame[1] & 0xff) << 8) | (frame[2] & 0xff);
                    if (3 + labelLength > frame.length) {
                        continue;
                    }
                    String label = new String(frame, 3, labelLength, StandardCharsets.UTF_8);
                    byte[] message = new byte[frame.length - 3 - labelLength];
                    System.arraycopy(frame, 3 + labelLength, message, 0, message.length);
                    server.record(label, message);
                    try {
                        s.onData(this, label, message);
                    } catch (RuntimeException e) {
                        System.err.println("[cloud] message on " + label + " not handled: " + e);
                    }
                }
            }
        } catch (IOException ignored) {
            // EOF or a reset: the client went away
        } finally {
            close();
        }
    }

    /** Returns type + payload, or null at EOF. */
    private static byte[] readFrame(DataInputStream in) throws IOException {
        int length;
        try {
            length = in.readInt();
        } catch (EOFException e) {
            return null;
        }
        if (length < 1 || length > MAX_FRAME) {
            throw new IOException("bad frame length " + length);
        }
        byte[] frame = new byte[length];
        in.readFully(frame);
        return frame;
    }

    /** Starts (or re-times) the video frames at {@code fps}; 0 stops them. */
    synchronized void setVideoFps(int fps) {
        if (closed || fps == videoFps) {
            return;
        }
        if (videoTask != null) {
            videoTask.cancel(false);
            videoTask = null;
        }
        videoFps = fps;
        if (fps > 0) {
            long periodUs = 1000000L / fps;
            videoTask = media.scheduleAtFixedRate(this::sendVideoTick, 0, periodUs, TimeUnit.MICROSECONDS);
        }
    }

    private void sendVideoTick() {
        CloudSession s = session;
        if (s == null || closed) {
            return;
        }
        try {
            s.sendVideoFrame(this);
        } catch (IOException e) {
            close();
        }
    }

    private void sendAudioTick() {
        CloudSession s = session;
        if (s == null || closed || s.isPaused()) {
            return;
        }
        try {
            byte[] packet = new byte[AUDIO_BYTES];
            long n = System.currentTimeMillis() / AUDIO_PERIOD_MS;
            for (int i = 0; i < packet.length; i++) {
                packet[i] = (byte) (n + i);
            }
            synchronized (out) {
                out.writeInt(1 + 4 + packet.length);
                out.writeByte(AUDIO);
                out.writeInt(packet.length);
                out.write(packet);
                out.flush();
            }
        } catch (IOException e) {
            close();
        }
    }

    /** Writes a DATA frame. */
    void sendData(String label, byte[] message) throws IOException {
        if (closed) {
            throw new IOException("link closed");
        }
        byte[] l = label.getBytes(StandardCharsets.UTF_8);
        synchronized (out) {
            out.writeInt(1 + 2 + l.length + message.length);
            out.writeByte(DATA);
            out.writeShort(l.length);
            out.write(l);
            out.write(message);
            out.flush();
        }
    }

    /** Writes a VIDEO frame: the size, rotation, capture time, augmented data and picture bytes. */
    void sendVideo(int width, int height, int rotation, long timestampNs, List<byte[]> augmented, byte[] picture)
            throws IOException {
        if (closed) {
            throw new IOException("link closed");
        }
        int length = 1 + 4 + 4 + 4 + 8 + 2 + 4 + picture.length;
        for (byte[] a : augmented) {
            length += 4 + a.length;
        }
        synchronized (out) {
            out.writeInt(length);
            out.writeByte(VIDEO);
            out.writeInt(width);
            out.writeInt(height);
            out.writeInt(rotation);
            out.writeLong(timestampNs);
            out.writeShort(augmented.size());
            for (byte[] a : augmented) {
                out.writeInt(a.length);
                out.write(a);
            }
            out.writeInt(picture.length);
            out.write(picture);
            out.flush();
        }
        framesSent++;
    }

    boolean isClosed() {
        return closed;
    }

    /** Closes the socket (the client sees EOF) and stops the media; idempotent. */
    void close() {
        synchronized (this) {
            if (closed) {
                return;
            }
            closed = true;
        }
        media.shutdownNow();
        try {
            socket.close();
        } catch (IOException ignored) {
            // already gone
        }
        server.detach(this);
    }
}
