/*
 * Moves peer connection events onto the thread of the given Looper. Each PeerConnectionEvents
 * method packs its arguments into a Message with its own code and posts it to this handler.
 * handleMessage later unpacks the message on that thread and calls the observer set through
 * setObserver. Events with two arguments travel as a Pair. A message handled while no observer is
 * set is logged and dropped, not kept for later.
 */
package com.tencent.tcr.sdk.plugin.webrtc;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.tencent.component.utils.LogUtils;

import java.nio.ByteBuffer;

import org.twebrtc.MediaStream;
import org.twebrtc.PeerConnection;
import org.twebrtc.RtpReceiver;

public class WebRtcEventHandler extends Handler implements PeerConnectionClient.PeerConnectionEvents {
    private static final String TAG = "WebRtcClientEventTreadHandler";

    /**
     * Message codes, one per event; each one that handleMessage knows has its own case in the
     * switch.
     */
    private static final int MSG_CONNECTION_CHANGE = 1;
    private static final int MSG_ADD_TRACK = 2;
    private static final int MSG_REMOVE_STREAM = 3;
    private static final int MSG_SET_REMOTE_FAILURE = 4;
    private static final int MSG_LOCAL_OFFER_SET = 5;
    private static final int MSG_LOCAL_OFFER_FAILURE = 6;
    private static final int MSG_CREATE_ANSWER_FAILURE = 7;
    private static final int MSG_SET_LOCAL_ANSWER_FAILURE = 8;
    private static final int MSG_LOCAL_ANSWER_SET = 9;
    private static final int MSG_SEI_RECEIVED = 10;
    private static final int MSG_DATA_MESSAGE = 11;
    private static final int MSG_STATS_REPORT = 12;

    /**
     * volatile so an observer set from another thread is seen by handleMessage on the Looper
     * thread.
     */
    @Nullable
    private volatile PeerConnectionClient.PeerConnectionEvents observer;

    public WebRtcEventHandler(@NonNull final Looper looper) {
        super(looper);
    }

    /**
     * Makes an independent heap copy of bytes 0 up to the original's limit, ready to read from
     * position 0; the original is rewound before and after, so it ends at position 0 whatever its
     * position was before.
     */
    private static ByteBuffer copyBuffer(final ByteBuffer original) {
        final ByteBuffer clone = ByteBuffer.allocate(original.capacity());
        original.rewind();
        clone.put(original);
        original.rewind();
        clone.flip();
        return clone;
    }

    public void setObserver(final PeerConnectionClient.PeerConnectionEvents observer) {
        this.observer = observer;
    }

    /**
     * Runs on the Looper thread; each cast relies on the sending method having put the matching
     * object type under that code.
     */
    @Override
    public void handleMessage(@NonNull final Message msg) {
        // Read once, so a setObserver(null) meanwhile cannot null it between check and call.
        final PeerConnectionClient.PeerConnectionEvents observer = this.observer;
        if (observer == null) {
            LogUtils.d(TAG, "handleMessage() mObserver=null");
            return;
        }
        switch (msg.what) {
            case MSG_CONNECTION_CHANGE:
                observer.onConnectionChange((PeerConnection.PeerConnectionState) msg.obj);
                break;
            case MSG_ADD_TRACK:
                // Receiver and its streams, in the order onAddTrack put them into the Pair.
                Pair<RtpReceiver, MediaStream[]> pair = (Pair<RtpReceiver, MediaStream[]>) msg.obj;
                observer.onAddTrack(pair.first, pair.second);
                break;
            case MSG_REMOVE_STREAM:
                observer.onRemoveStream((MediaStream) msg.obj);
                break;
            case MSG_LOCAL_ANSWER_SET:
                observer.onLocalAnswerSet((String) msg.obj);
                break;
            case MSG_LOCAL_OFFER_SET:
                // The flag tells whether the SDP is for the data channel, as passed to
                // onLocalOfferSet.
                Pair<Boolean, String> offerPair = (Pair<Boolean, String>) msg.obj;
                observer.onLocalOfferSet(offerPair.first, offerPair.second);
                break;
            case MSG_LOCAL_OFFER_FAILURE:
                observer.onLocalOfferFailure();
                break;
            case MSG_CREATE_ANSWER_FAILURE:
                observer.onCreateLocalAnswerDescriptionFailure((String) msg.obj);
                break;
            case MSG_SET_LOCAL_ANSWER_FAILURE:
                observer.onSetLocalAnswerDescriptionFailure((String) msg.obj);
                break;
            case MSG_SET_REMOTE_FAILURE:
                observer.onSetRemoteDescriptionFailure((String) msg.obj);
                break;
            case MSG_SEI_RECEIVED:
                observer.onSEIReceived((ByteBuffer) msg.obj);
                break;
            case MSG_DATA_MESSAGE:
                Pair<String, ByteBuffer> dataPair = (Pair<String, ByteBuffer>) msg.obj;
                observer.onDataChannelMessage(dataPair.first, dataPair.second);
                break;
            // Any code without a case above is only logged.
            default:
                LogUtils.w(TAG, "msg not handled msg:" + msg.what);
        }
    }

    /**
     * Can be called from any thread: the message is queued and the observer runs later on the
     * Looper thread, so the caller does not wait for it.
     */
    @Override
    public void onAddTrack(final RtpReceiver receiver, final MediaStream[] mediaStreams) {
        obtainMessage(MSG_ADD_TRACK, new Pair<>(receiver, mediaStreams)).sendToTarget();
    }

    @Override
    public void onRemoveStream(final MediaStream stream) {
        obtainMessage(MSG_REMOVE_STREAM, stream).sendToTarget();
    }

    @Override
    public void onConnectionChange(final PeerConnection.PeerConnectionState state) {
        obtainMessage(MSG_CONNECTION_CHANGE, state).sendToTarget();
    }

    @Override
    public void onSetRemoteDescriptionFailure(final String error) {
        obtainMessage(MSG_SET_REMOTE_FAILURE, error).sendToTarget();
    }

    @Override
    public void onLocalOfferSet(final boolean isDataChannelSdp, final String sdp) {
        obtainMessage(MSG_LOCAL_OFFER_SET, new Pair<>(isDataChannelSdp, sdp)).sendToTarget();
    }

    @Override
    public void onLocalOfferFailure() {
        // No payload, so obj stays null and the handler reads nothing from it.
        obtainMessage(MSG_LOCAL_OFFER_FAILURE).sendToTarget();
    }

    @Override
    public void onCreateLocalAnswerDescriptionFailure(final String error) {
        obtainMessage(MSG_CREATE_ANSWER_FAILURE, error).sendToTarget();
    }

    @Override
    public void onSetLocalAnswerDescriptionFailure(final String error) {
        obtainMessage(MSG_SET_LOCAL_ANSWER_FAILURE, error).sendToTarget();
    }

    @Override
    public void onLocalAnswerSet(final String sdp) {
        obtainMessage(MSG_LOCAL_ANSWER_SET, sdp).sendToTarget();
    }

    @Override
    public void onSEIReceived(final ByteBuffer buffer) {
        // The SEI buffer is posted as it is, without a copy.
        obtainMessage(MSG_SEI_RECEIVED, buffer).sendToTarget();
    }

    @Override
    public void onDataChannelMessage(@NonNull final String label, @NonNull final ByteBuffer byteBuffer) {
        // The payload is copied before posting because the message is handled later, and the copy
        // does not depend on what the caller does to its own buffer afterwards.
        obtainMessage(MSG_DATA_MESSAGE, new Pair<>(label, copyBuffer(byteBuffer))).sendToTarget();
    }
}
