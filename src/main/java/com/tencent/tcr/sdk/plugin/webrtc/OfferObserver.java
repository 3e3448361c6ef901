/*
 * Receives the result of createOffer, rewrites the offer's SDP through addStereoToSdp and sets the
 * rewritten offer as the local description. It hands the same text and its own isDataChannelSdp
 * flag to a LocalOfferObserver, which reports the outcome of that set. A create failure is logged,
 * reported and forwarded as onLocalOfferFailure under the PeerConnectionClient class lock.
 */
package com.tencent.tcr.sdk.plugin.webrtc;

import androidx.annotation.NonNull;

import com.tencent.component.utils.LogUtils;
import com.tencent.tcr.sdk.plugin.manager.ReportManager;

import org.twebrtc.SdpObserver;
import org.twebrtc.SessionDescription;

/**
 * isDataChannelSdp holds the value given to createOffer. It is passed through unchanged to
 * onLocalOfferSet.
 */
class OfferObserver implements SdpObserver {
    public final PeerConnectionClient peerConnectionClient;
    public final boolean isDataChannelSdp;

    public OfferObserver(PeerConnectionClient peerConnectionClient, boolean isDataChannelSdp) {
        this.peerConnectionClient = peerConnectionClient;
        this.isDataChannelSdp = isDataChannelSdp;
    }

    @Override
    public void onCreateSuccess(@NonNull SessionDescription sessionDescription) {
        // Stereo is added before the local description is set, so the description set locally and
        // the SDP handed to the observer match.
        final String sdp = PeerConnectionClient.addStereoToSdpOf(peerConnectionClient, sessionDescription.description);
        // The offer type is kept and only the text is replaced, since a new SessionDescription is
        // built instead of the received one being changed.
        SessionDescription newSessionDescription = new SessionDescription(sessionDescription.type, sdp);
        LogUtils.i(PeerConnectionClient.TAG, "createOffer.onCreateSuccess->" + newSessionDescription.description);
        PeerConnectionClient.getPeerConnection(peerConnectionClient).setLocalDescription(new LocalOfferObserver(this, sdp), newSessionDescription);
    }

    @Override
    public void onSetSuccess() {
        LogUtils.i(PeerConnectionClient.TAG, "on set local offer success.");
    }

    @Override
    public void onCreateFailure(String value) {
        LogUtils.i(PeerConnectionClient.TAG, "on create local offer failure:" + value);
        ReportManager.getInstance().reportLog("on create local offer failure:" + value);
        synchronized (PeerConnectionClient.class) {
            if (PeerConnectionClient.getObserver(peerConnectionClient) != null) {
                PeerConnectionClient.getObserver(peerConnectionClient).onLocalOfferFailure();
            }
        }
    }

    @Override
    public void onSetFailure(String value) {
        // Unlike onCreateFailure, this notifies no observer. The outcome of setting the offer is
        // reported by the LocalOfferObserver passed to setLocalDescription above.
        LogUtils.e(PeerConnectionClient.TAG, "on set local offer failure:" + value);
        ReportManager.getInstance().reportLog("on set local offer failure:" + value);
    }
}
