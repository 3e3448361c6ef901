/*
 * Handles the result of creating the local SDP answer for a PeerConnectionClient. On success it
 * sets the answer as the local description on the client's connection and hands the SDP text to
 * LocalAnswerObserver. A failure to create or set the answer is logged, reported and passed to the
 * client's event observer.
 */
package com.tencent.tcr.sdk.plugin.webrtc;

import androidx.annotation.NonNull;

import com.tencent.component.utils.LogUtils;
import com.tencent.tcr.sdk.plugin.manager.ReportManager;

import org.twebrtc.SdpObserver;
import org.twebrtc.SessionDescription;

class AnswerObserver implements SdpObserver {
    /**
     * The client whose connection and observer this callback reaches through its static accessors.
     */
    public final PeerConnectionClient peerConnectionClient;

    public AnswerObserver(PeerConnectionClient peerConnectionClient) {
        this.peerConnectionClient = peerConnectionClient;
    }

    @Override
    public void onCreateSuccess(@NonNull SessionDescription sessionDescription) {
        final String sdp = sessionDescription.description;
        LogUtils.i(PeerConnectionClient.TAG, "createAnswer.onCreateSuccess:" +
                ((sdp == null) ? "null" : sdp.replace("\n", "\\n").replace("\r", "\\r")));
        // Only the raw SDP string is passed on, so LocalAnswerObserver reports exactly the text
        // that was applied.
        PeerConnectionClient.getPeerConnection(peerConnectionClient).setLocalDescription(new LocalAnswerObserver(this, sdp), sessionDescription);
    }

    @Override
    public void onSetSuccess() {
        LogUtils.i(PeerConnectionClient.TAG, "createAnswer.onSetSuccess.");
    }

    @Override
    public void onCreateFailure(String value) {
        LogUtils.i(PeerConnectionClient.TAG, "createAnswer.onCreateFailure:" + value);
        ReportManager.getInstance().reportLog("createAnswer.onCreateFailure:" + value);
        // PeerConnectionClient.setObserver takes this same class lock, so the observer cannot be
        // swapped between the null check and the call.
        synchronized (PeerConnectionClient.class) {
            if (PeerConnectionClient.getObserver(peerConnectionClient) != null) {
                PeerConnectionClient.getObserver(peerConnectionClient).onCreateLocalAnswerDescriptionFailure(value);
            }
        }
    }

    @Override
    public void onSetFailure(String value) {
        LogUtils.i(PeerConnectionClient.TAG, "createAnswer.onSetFailure:" + value);
        ReportManager.getInstance().reportLog("createAnswer.onSetFailure:" + value);
        synchronized (PeerConnectionClient.class) {
            if (PeerConnectionClient.getObserver(peerConnectionClient) != null) {
                PeerConnectionClient.getObserver(peerConnectionClient).onSetLocalAnswerDescriptionFailure(value);
            }
        }
    }
}
