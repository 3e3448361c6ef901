// Stand-in for the WebRTC library (org.twebrtc): a small Java replacement written for this project,
// no native code, no GL, no real media.
// Link framing: see the comment in standin/cloud/CloudServer.java
package org.twebrtc;

import java.nio.ByteBuffer;

/**
 * A data channel of a PeerConnection, known to the far end by its label. It is CONNECTING until
 * the connection's link is up, then OPEN (a channel created while the link is up is OPEN at
 * once). send() writes (label, bytes) over the link; the far end's messages for this label arrive
 * as onMessage on the link's reader thread. After dispose() the observer hears nothing more and
 * state() throws IllegalStateException.
 */
public class DataChannel {
    /**
     * Options for a new channel; the stand-in's channels are ordered and reliable.
     */
    public static class Init {
    }

    public static class Buffer {
        public final ByteBuffer data;
        public final boolean binary;

        public Buffer(ByteBuffer data, boolean binary) {
            this.data = data;
            this.binary = binary;
        }
    }

    public interface Observer {
        void onBufferedAmountChange(long previousAmount);

        void onStateChange();

        void onMessage(Buffer buffer);
    }

    public enum State {
        CONNECTING,
        OPEN,
        CLOSING,
        CLOSED
    }

    private final PeerConnection owner;
    private final String label;
    private volatile State state = State.CONNECTING;
    private volatile Observer observer;
    private volatile boolean disposed;

    DataChannel(PeerConnection owner, String label) {
        this.owner = owner;
        this.label = label;
    }

    public void registerObserver(Observer observer) {
        this.observer = observer;
    }

    public void unregisterObserver() {
        this.observer = null;
    }

    public State state() {
        if (disposed) {
            throw new IllegalStateException("DataChannel has been disposed.");
        }
        return state;
    }

    /**
     * Sends the bytes between the buffer's position and limit (the buffer is not consumed).
     * Returns false unless the channel is OPEN and the link took the message.
     */
    public boolean send(Buffer buffer) {
        // A disposed channel gives false here, unlike WebRTC, which throws IllegalStateException;
        // the buffer's binary flag is not passed on, and its position is left as is, while WebRTC
        // reads the bytes out of the buffer.
        if (disposed || state != State.OPEN || buffer == null || buffer.data == null) {
            return false;
        }
        return owner.sendData(label, buffer.data);
    }

    public void dispose() {
        if (disposed) {
            return;
        }
        disposed = true;
        state = State.CLOSED;
        observer = null;
        owner.removeDataChannel(this);
    }

    String label() {
        return label;
    }

    /**
     * CONNECTING -> OPEN, telling the observer.
     */
    void open() {
        synchronized (this) {
            if (disposed || state != State.CONNECTING) {
                return;
            }
            state = State.OPEN;
        }
        Observer target = observer;
        if (target != null) {
            target.onStateChange();
        }
    }

    /**
     * Hands a message from the far end to the observer (OPEN channels only); false when dropped.
     */
    boolean deliver(byte[] message) {
        Observer target = observer;
        if (disposed || state != State.OPEN || target == null) {
            return false;
        }
        // Every incoming message is marked as text (binary false) in this stub, whatever the far
        // end sent; WebRTC keeps the sender's flag.
        target.onMessage(new Buffer(ByteBuffer.wrap(message), false));
        return true;
    }

    /**
     * Closes the channel when its connection is disposed, telling no one.
     */
    void closeSilently() {
        state = State.CLOSED;
        observer = null;
    }

    @Override
    public String toString() {
        return "DataChannel[" + label + ", " + state + (disposed ? ", disposed" : "") + "]";
    }
}
