/*
 * Calls the session's controls and checks what reaches the fixture's cloud: pause, resume,
 * restart, stream profile, paste, mobile pointer, desktop size, volume, mic and local video. On
 * plan 2 these arrive as JSON "ack" requests; on plan 1 they arrive as binary "cg_publisher"
 * frames. The shared callback writes its outcome into result[0], which tests poll. acks filters
 * the received ack requests by data.type. field reads private fields by reflection through the
 * superclass chain, and pcc uses it to reach the session's PeerConnectionClient so that tracks and
 * senders can be checked.
 */
package com.tencent.tcr.sdk.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.hardware.Camera;

import com.tencent.tcr.sdk.SessionFixture;
import com.tencent.tcr.sdk.api.config.TcrSessionConfig;
import com.tencent.tcr.sdk.plugin.webrtc.PeerConnectionClient;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.twebrtc.AudioTrack;
import org.twebrtc.PeerConnection;
import org.twebrtc.RtpParameters;
import org.twebrtc.RtpTransceiver;

/** The session's controls reach the cloud stand-in as "ack" requests or plan-1 "cg_publisher" frames. */
@RunWith(RobolectricTestRunner.class)
public class SessionControlsTest {
    private SessionFixture f;
    /**
     * Null until the callback runs, then "success" or "code:msg"; JUnit builds a new instance per
     * test, so each test starts with null.
     */
    private final String[] result = new String[1];
    private final AsyncCallback<Void> callback = new AsyncCallback<Void>() {
        @Override
        public void onSuccess(Void v) {
            result[0] = "success";
        }

        @Override
        public void onFailure(int code, String msg) {
            result[0] = code + ":" + msg;
        }
    };

    @Before
    public void setUp() throws Exception {
        f = new SessionFixture();
    }

    @After
    public void tearDown() {
        f.close();
    }

    /** The data of the "ack" requests of {@code type} the cloud received, once there are {@code count}. */
    static List<JSONObject> acks(SessionFixture f, String type, int count) {
        List<JSONObject> found = new ArrayList<>();
        SessionFixture.idleUntil(() -> {
            // Cleared on each poll because every received ack is read again.
            found.clear();
            for (byte[] m : f.cloud.received("ack")) {
                try {
                    JSONObject data = new JSONObject(new String(m, StandardCharsets.UTF_8)).getJSONObject("data");
                    if (type.equals(data.optString("type"))) {
                        found.add(data);
                    }
                } catch (JSONException e) {
                    // An ack that is not JSON with a data object fails the test rather than being
                    // skipped.
                    throw new AssertionError(e);
                }
            }
            // At least count, so a caller can get more than it asked for, which the size asserts
            // then catch.
            return found.size() >= count;
        });
        return found;
    }

    static Object field(Object o, String name) {
        // Walks from the runtime class upward, so a field declared in a superclass is found; the
        // first class that declares the name wins over any same-named field higher up.
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(o);
            } catch (ReflectiveOperationException e) {
                // look in the superclass
            }
        }
        // Reached only when no class in the chain declares the name.
        throw new AssertionError("no field " + name);
    }

    private PeerConnectionClient pcc() {
        // The session's mWebRTC field holds an object whose peerConnectionClient field is the
        // client.
        return (PeerConnectionClient) field(field(f.session, "mWebRTC"), "peerConnectionClient");
    }

    @Test
    public void pauseResumeAndRestartSendTheirGameOpAcks() throws Exception {
        f.connect(TcrSessionConfig.builder().build());

        f.session.pauseStreaming();
        f.session.resumeStreaming();
        f.session.restartCloudApp();

        // The three game_op requests must arrive in call order: pause, resume, restart.
        List<JSONObject> ops = acks(f, "game_op", 3);
        assertEquals(3, ops.size());
        assertEquals("pause", ops.get(0).getString("op"));
        assertEquals("resume", ops.get(1).getString("op"));
        assertEquals("restart", ops.get(2).getString("op"));
        // the restarted cloud app says so on "svr"
        assertTrue(f.events.toString(), SessionFixture.idleUntil(() -> f.events.stream()
                .anyMatch(e -> e.startsWith("game_start_complete:{") && e.contains("\"code\":0"))));
    }

    @Test
    public void setStreamProfileClampsAndCallsBackOnTheReply() throws Exception {
        f.connect(TcrSessionConfig.builder().build());

        // fps 90 and max 20000 exceed the limits, so the request carries fps 60 and max_bitrate
        // 15000, while min 500 passes unchanged.
        f.session.setStreamProfile(90, 500, 20000, callback);

        JSONObject profile = acks(f, "res_mode", 1).get(0);
        assertEquals(60, profile.getInt("fps"));
        assertEquals(500, profile.getInt("min_bitrate"));
        assertEquals(15000, profile.getInt("max_bitrate"));
        assertTrue(SessionFixture.idleUntil(() -> result[0] != null));
        assertEquals("success", result[0]);

        // Low values are raised: fps 5 becomes 10 and max 10 becomes 1000. The callback here is
        // null.
        f.session.setStreamProfile(5, 800, 10, null);
        // Index 1 is this second res_mode request; index 0 is the one above.
        profile = acks(f, "res_mode", 2).get(1);
        assertEquals(10, profile.getInt("fps"));
        assertEquals(1000, profile.getInt("max_bitrate"));
    }

    @Test
    public void aRequestTheCloudDoesNotAnswerTimesOutWith100010() throws Exception {
        // With reconnect refused, the dropped link stays down, so the later request gets no reply.
        f.cloud.refuseReconnect(true);
        f.connect(TcrSessionConfig.builder().build());
        f.cloud.dropLink();
        assertTrue(SessionFixture.idleUntil(() -> f.events.contains("on_event_reconnect_failed:")));

        f.session.setStreamProfile(30, 1000, 3000, callback);

        // Waits up to 8000 rather than the default, long enough for the request timeout to report
        // code 100010.
        assertTrue(SessionFixture.idleUntil(() -> result[0] != null, 8000));
        assertEquals("100010:setStreamProfile timeout.", result[0]);
    }

    @Test
    public void onPlanOneProfileAndDesktopSizeGoAsBinaryFramesOnCgPublisher() throws Exception {
        f.cloud.setPlan("1");
        f.create(TcrSessionConfig.builder().build());
        // A renderer is set so that frames arrive; no render view is created on this path.
        f.session.setRenderer(frame -> { });
        f.init();
        f.start();

        f.session.setStreamProfile(90, 500, 20000, callback);
        f.session.setRemoteDesktopResolution(1920, 1080);
        // Neither pasteText nor pauseStreaming adds anything here: exactly two frames arrive and
        // no ack requests at all.
        f.session.pasteText("not on plan 1");
        f.session.pauseStreaming();

        List<byte[]> frames = f.cloud.awaitReceived("cg_publisher", 2, SessionFixture.TIMEOUT_MS);
        assertEquals(2, frames.size());
        // 0x58 profile: min 500, max 15000 (clamped), fps 60 (clamped); 16-bit little-endian
        assertArrayEquals(new byte[]{0x58, 0x01, (byte) 0xf4, 0x01, (byte) 0x98, 0x3a, 60, 0}, frames.get(0));
        assertArrayEquals(new byte[]{0x53, 0x01, (byte) 0x80, 0x07, 0x38, 0x04}, frames.get(1));
        assertTrue(f.cloud.received("ack").isEmpty());
        // plan 1 has no reply: the profile's callback succeeds once the command is sent
        assertTrue(SessionFixture.idleUntil(() -> result[0] != null));
        assertEquals("success", result[0]);
    }

    @Test
    public void pasteTextMobilePointerAndDesktopSizeOnPlanTwo() throws Exception {
        f.connect(TcrSessionConfig.builder().build());

        // An empty text sends nothing, so only the "hello" paste is found.
        f.session.pasteText("");
        f.session.pasteText("hello");
        f.session.mobileCmdPointer(true);
        f.session.setRemoteDesktopResolution(1920, 1080);

        List<JSONObject> pastes = acks(f, "paste_text", 1);
        assertEquals(1, pastes.size());
        assertEquals("hello", pastes.get(0).getString("text"));
        assertTrue(acks(f, "mobile_pointer", 1).get(0).getBoolean("visible"));
        JSONObject size = acks(f, "set_resolution", 1).get(0);
        assertEquals(1920, size.getInt("width"));
        assertEquals(1080, size.getInt("height"));
        // the resized remote desktop reaches the session on "km"
        assertTrue(f.events.toString(), SessionFixture.idleUntil(() -> f.events.stream()
                .anyMatch(e -> e.startsWith("remote_desktop_info:") && e.contains("1920"))));
    }

    @Test
    public void setVolumeReachesTheRemoteAudioTracks() throws Exception {
        f.connect(TcrSessionConfig.builder().build());
        // The client's PeerConnection, read through the client's static getter.
        PeerConnection pc = PeerConnectionClient.getPeerConnection(pcc());

        f.session.setVolume(0.5f);

        int audioTracks = 0;
        for (RtpTransceiver t : pc.getTransceivers()) {
            if (t.getReceiver().track() instanceof AudioTrack) {
                // Each remote audio track's private volume field must hold exactly 0.5.
                assertEquals(0.5, (double) field(t.getReceiver().track(), "volume"), 0);
                audioTracks++;
            }
        }
        // The connection has exactly one remote audio track.
        assertEquals(1, audioTracks);
    }

    @Test
    public void enableMicAndLocalVideoRenegotiateAndTheSenderTakesBitrateAndFps() throws Exception {
        // Both permissions and a back camera are set up before connecting, so the mic and the
        // camera can open.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.CAMERA);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        f.connect(TcrSessionConfig.builder().build());
        PeerConnection pc = PeerConnectionClient.getPeerConnection(pcc());

        f.session.enableMic(true);
        JSONObject offer = acks(f, "user_sdk_update", 1).get(0);
        // Turning the mic on sends a new offer as a user_sdk_update request, and its SDP must have
        // a sendrecv direction.
        assertTrue(offer.getString("sdp"), offer.getString("sdp").contains("a=sendrecv"));
        // the cloud's answer is applied: the connection is stable again
        assertTrue(SessionFixture.idleUntil(() -> String.valueOf(field(pc, "signalingState")).equals("STABLE")));

        f.session.enableLocalVideo(true);
        // The video renegotiation is checked the same way: a second user_sdk_update, then STABLE
        // again.
        assertEquals(2, acks(f, "user_sdk_update", 2).size());
        assertTrue(SessionFixture.idleUntil(() -> String.valueOf(field(pc, "signalingState")).equals("STABLE")));
        f.session.setLocalVideoBitrate(1500);
        f.session.setLocalVideoFps(24);

        assertNotNull(pcc().getAudioSender());
        RtpParameters.Encoding encoding = pcc().getVideoSender().getParameters().encodings.get(0);
        // Bitrate 1500 is stored as 1500000 bits per second on the sender's first encoding, and
        // fps 24 as maxFramerate.
        assertEquals(Integer.valueOf(1500000), encoding.maxBitrateBps);
        assertEquals(Integer.valueOf(24), encoding.maxFramerate);
        assertTrue(f.events.toString(), !f.events.contains("on_session_stopped:"));

        // turned off, the sources, the camera and its texture helper go too: turning on makes new ones
        Object[] media = {field(pcc(), "audioSource"), field(pcc(), "videoSource"), field(pcc(), "videoCapturer"),
                field(pcc(), "surfaceTextureHelper")};
        f.session.enableMic(false);
        f.session.enableLocalVideo(false);
        for (Object m : media) {
            assertEquals(m.toString(), true, field(m, "disposed"));
        }
    }
}
