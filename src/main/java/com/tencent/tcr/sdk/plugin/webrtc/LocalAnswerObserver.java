/*
 * Handles the result of the setLocalDescription call that AnswerObserver makes with a freshly
 * created answer. It reaches the client through answerObserver and the static accessors of
 * PeerConnectionClient. On success it hands the stored answer text to onLocalAnswerSet. Create and
 * set failures are logged at error level, reported through ReportManager and forwarded to the
 * matching answer failure callback. Every observer call runs while holding the
 * PeerConnectionClient class lock, which setObserver also takes.
 */
package com.tencent.tcr.sdk.plugin.webrtc;

import androidx.annotation.NonNull;

import com.tencent.component.utils.LogUtils;
import com.tencent.tcr.sdk.plugin.manager.ReportManager;

import org.twebrtc.SdpObserver;
import org.twebrtc.SessionDescription;

/**
 * Reports the outcome of setting the local answer. Only after a successful set does the observer
 * receive the answer SDP to send on.
 */
class LocalAnswerObserver implements SdpObserver {
    /**
     * Kept only to reach its peerConnectionClient. The observer is looked up again on each
     * callback, so an observer set through setObserver after this object was made is the one
     * notified.
     */
    public final AnswerObserver answerObserver;
    /**
     * This is the SDP text of the created answer. It is not read back from the connection.
     */
    public final String sdp;

    public LocalAnswerObserver(AnswerObserver answerObserver, String sdp) {
        this.answerObserver = answerObserver;
        this.sdp = sdp;
    }

    @Override
    public void onCreateSuccess(@NonNull SessionDescription sessionDescription) {
        LogUtils.i(PeerConnectionClient.TAG, "createAnswer.setLocalDescription.onCreateSuccess:" + sessionDescription.description);
    }

    @Override
    public void onSetSuccess() {
        LogUtils.i(PeerConnectionClient.TAG, "createAnswer.setLocalDescription.onSetSuccess.");
        // The null check and the call both read the observer under the class lock, and setObserver
        // takes the same lock, so the observer cannot change between the check and the call.
        synchronized (PeerConnectionClient.class) {
            if (PeerConnectionClient.getObserver(answerObserver.peerConnectionClient) != null) {
                PeerConnectionClient.getObserver(answerObserver.peerConnectionClient).onLocalAnswerSet(sdp);
            }
        }
    }

    @Override
    public void onCreateFailure(String value) {
        LogUtils.e(PeerConnectionClient.TAG, "createAnswer.setLocalDescription.onCreateFailure:" + value);
        ReportManager.getInstance().reportLog("createAnswer.setLocalDescription.onCreateFailure:" + value);
        synchronized (PeerConnectionClient.class) {
            if (PeerConnectionClient.getObserver(answerObserver.peerConnectionClient) != null) {
                PeerConnectionClient.getObserver(answerObserver.peerConnectionClient).onCreateLocalAnswerDescriptionFailure(value);
            }
        }
    }

    @Override
    public void onSetFailure(String value) {
        LogUtils.e(PeerConnectionClient.TAG, "createAnswer.setLocalDescription.onSetFailure:" + value);
        ReportManager.getInstance().reportLog("createAnswer.setLocalDescription.onSetFailure:" + value);
        synchronized (PeerConnectionClient.class) {
            if (PeerConnectionClient.getObserver(answerObserver.peerConnectionClient) != null) {
                PeerConnectionClient.getObserver(answerObserver.peerConnectionClient).onSetLocalAnswerDescriptionFailure(value);
            }
        }
    }
}
