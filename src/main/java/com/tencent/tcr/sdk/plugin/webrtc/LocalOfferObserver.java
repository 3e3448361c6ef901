/*
 * Handles the result of the setLocalDescription call that OfferObserver makes with the
 * stereo-edited offer. On success it hands the observer the isDataChannelSdp flag from
 * offerObserver together with the edited SDP. Create and set failures are logged, reported through
 * ReportManager and both forwarded as onLocalOfferFailure, which carries no error text. Observer
 * calls are made under the PeerConnectionClient class lock shared with setObserver.
 */
package com.tencent.tcr.sdk.plugin.webrtc;

import com.tencent.component.utils.LogUtils;
import com.tencent.tcr.sdk.plugin.manager.ReportManager;

import org.twebrtc.SdpObserver;
import org.twebrtc.SessionDescription;

/**
 * Reports the outcome of setting the local offer to the observer.
 */
class LocalOfferObserver implements SdpObserver {
    public final OfferObserver offerObserver;
    /**
     * The SDP after addStereoToSdp, the same text that was set as the local description, so
     * onLocalOfferSet receives exactly what was applied.
     */
    public final String sdp;

    public LocalOfferObserver(OfferObserver offerObserver, String sdp) {
        this.offerObserver = offerObserver;
        this.sdp = sdp;
    }

    @Override
    public void onCreateSuccess(SessionDescription sessionDescription) {
        LogUtils.i(PeerConnectionClient.TAG, "create local description success.");
    }

    @Override
    public void onSetSuccess() {
        LogUtils.i(PeerConnectionClient.TAG, "set local description success.");
        synchronized (PeerConnectionClient.class) {
            if (PeerConnectionClient.getObserver(offerObserver.peerConnectionClient) != null) {
                // Passes the isDataChannelSdp flag and the stereo-edited SDP.
                PeerConnectionClient.getObserver(offerObserver.peerConnectionClient).onLocalOfferSet(offerObserver.isDataChannelSdp, sdp);
            }
        }
    }

    @Override
    public void onCreateFailure(String value) {
        LogUtils.i(PeerConnectionClient.TAG, "on create local description failure:" + value);
        ReportManager.getInstance().reportLog("on create local description failure:" + value);
        // The failure text goes only to the log and the report. The observer learns only that the
        // offer failed.
        synchronized (PeerConnectionClient.class) {
            if (PeerConnectionClient.getObserver(offerObserver.peerConnectionClient) != null) {
                PeerConnectionClient.getObserver(offerObserver.peerConnectionClient).onLocalOfferFailure();
            }
        }
    }

    @Override
    public void onSetFailure(String value) {
        LogUtils.e(PeerConnectionClient.TAG, "on set local description failure:" + value);
        ReportManager.getInstance().reportLog("on set local description failure:" + value);
        synchronized (PeerConnectionClient.class) {
            if (PeerConnectionClient.getObserver(offerObserver.peerConnectionClient) != null) {
                PeerConnectionClient.getObserver(offerObserver.peerConnectionClient).onLocalOfferFailure();
            }
        }
    }
}
