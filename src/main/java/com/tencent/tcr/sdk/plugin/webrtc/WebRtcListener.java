/*
 * Callbacks WebRtcClient raises to its owner: data-channel messages, per-second stats, connection
 * state, SDP offer and answer results, first audio and video packet, and copied SEI buffers.
 * Restart flags separate a first connection from a rebuilt one.
 */
package com.tencent.tcr.sdk.plugin.webrtc;

import com.tencent.tcr.sdk.plugin.constant.PerfValue;

import java.nio.ByteBuffer;

public interface WebRtcListener {

    void onReceive(String label, ByteBuffer message);

    void onStatsDelivered(PerfValue perfValue);

    void onDisconnection();

    void onPeerConnected(boolean isRestart);

    void onSetRemoteDescriptionFailed(boolean restart, String reason);

    void onSetLocalOfferSuccess(boolean isDataChannelSdp, String sdp, boolean restart);

    void onSetLocalOfferFailure(boolean restart);

    void onFirstAudioPacketReceived();

    void onFirstVideoPacketReceived();

    void onCreateLocalAnswerDescriptionFailure(String error);

    void onSetLocalAnswerDescriptionSuccess(String sdp);

    void onSetLocalAnswerDescriptionFailure(String error);

    void onSEIReceived(ByteBuffer sei);
}
