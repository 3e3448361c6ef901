/*
 * Drives the TcrXrSdk singleton the way a headset app does. initBasic comes first, then init with
 * a config, which reports STATE_INITED with a client session string. The cloud turns that string
 * into a server session, start connects it, and the tests then send poses and controller input,
 * feed frames, and pause, resume or stop. One observer sorts everything the SDK reports into
 * shared lists: it counts VR info requests, collects ON_FRAME frames, records other events and
 * keeps the connection time and each client session. setUp resets the SDK and tearDown stops it,
 * because the singleton lives across tests.
 */
package com.tencent.tcr.xr.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.tencent.tcr.sdk.SessionFixture;
import com.tencent.tcr.sdk.api.TcrSdk;
import com.tencent.tcr.xr.api.bean.BaseInput;
import com.tencent.tcr.xr.api.bean.EyeInfo;
import com.tencent.tcr.xr.api.bean.VrInfo;
import com.tencent.tcr.xr.api.bean.math.Fov;
import com.tencent.tcr.xr.api.bean.math.Pose;
import com.tencent.tcr.xr.hide.graphics.RenderPipelineManager;
import com.tencent.tcr.xr.hide.graphics.Texture;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** TcrXrSdk driven as a headset app drives it, against the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TcrXrSdkTest {
    private static final String PICO = "pico/neo3_controller";
    /**
     * The arguments are left, right, top and bottom, as the reads of getLeft, getRight and "top"
     * below show. Both eyes share this FOV, with an IPD of 0.064.
     */
    private static final Fov FOV = new Fov(-0.8f, 0.8f, 0.7f, -0.7f);

    private final TcrXrSdk xr = TcrXrSdk.getInstance();
    private SessionFixture f;
    private final List<TcrXrObserver.Event> events = new CopyOnWriteArrayList<>();
    private final List<String> inited = new CopyOnWriteArrayList<>();
    private final List<VideoFrame> frames = new CopyOnWriteArrayList<>();
    private final AtomicInteger vrInfoRequests = new AtomicInteger();
    /**
     * Written from the observer's thread and read by the test thread.
     */
    private volatile long connectedAt;
    private final TcrXrObserver observer = (event, data) -> {
        if (event == TcrXrObserver.Event.REQUEST_VR_INFO) {
            vrInfoRequests.incrementAndGet();
        } else if (event == TcrXrObserver.Event.ON_FRAME) {
            frames.add((VideoFrame) data);
        } else {
            events.add(event);
            if (event == TcrXrObserver.Event.STATE_CONNECTED) {
                connectedAt = System.currentTimeMillis();
            } else if (event == TcrXrObserver.Event.STATE_INITED) {
                inited.add((String) data);
            }
        }
    };

    @Before
    public void setUp() throws Exception {
        f = new SessionFixture();
        SessionFixture.resetSdk();
    }

    @After
    public void tearDown() {
        xr.stop();
        f.close();
    }

    private TcrXrConfig.Builder builder(String controller) {
        return TcrXrConfig.builder(observer, controller, new EyeInfo(FOV, FOV, 0.064f));
    }

    private String init(TcrXrConfig config) {
        xr.initBasic(RuntimeEnvironment.getApplication());
        // The count taken before init makes the wait below look for a new client session, not one
        // left from an earlier init.
        int before = inited.size();
        xr.init(config);
        assertTrue(events.toString(), SessionFixture.idleUntil(() -> inited.size() > before));
        return inited.get(inited.size() - 1);
    }

    private void connect(TcrXrConfig config) {
        // Kept in the fixture so the stop test can retry start with the same server session.
        f.serverSession = f.cloud.serverSession(init(config));
        assertTrue(xr.start(f.serverSession));
        assertTrue(events.toString(), SessionFixture.idleUntil(() -> events.contains(TcrXrObserver.Event.STATE_CONNECTED)));
    }

    private static JSONObject json(byte[] message) {
        try {
            return new JSONObject(new String(message, StandardCharsets.UTF_8));
        } catch (JSONException e) {
            // A JSONException becomes an AssertionError, so callers and lambdas need not declare
            // it.
            throw new AssertionError(e);
        }
    }

    /** The messages of this type the cloud received on "xr". */
    private List<JSONObject> messages(String type) {
        List<JSONObject> messages = new ArrayList<>();
        for (byte[] message : f.cloud.received("xr")) {
            JSONObject event = json(message);
            if (type.equals(event.optString("type"))) {
                messages.add(event);
            }
        }
        return messages;
    }

    /** Sends a pose and returns its display_time as the cloud received it. */
    private long sendPose(Pose pose, Object data, float ipd) throws Exception {
        // The cloud's list only grows, so the message at index before is the one sent by this
        // call.
        int before = messages("hmd").size();
        xr.sendVrInfo(new VrInfo(pose, data, ipd));
        assertTrue(SessionFixture.idleUntil(() -> messages("hmd").size() > before));
        return messages("hmd").get(before).getLong("display_time");
    }

    private static Pose pose(float y) {
        return new Pose(new float[]{0f, y, 0f}, new float[]{0f, 0f, 0f, 1f});
    }

    /**
     * Each string becomes one augmented-data buffer of a 1920x1080 frame, in the order given.
     */
    private static org.twebrtc.VideoFrame frame(String... sei) {
        ByteBuffer[] augmented = new ByteBuffer[sei.length];
        for (int i = 0; i < sei.length; i++) {
            augmented[i] = ByteBuffer.wrap(sei[i].getBytes(StandardCharsets.UTF_8));
        }
        return new org.twebrtc.VideoFrame(1920, 1080, 0, 0, augmented);
    }

    private static void waitMs(long ms) throws InterruptedException {
        Thread.sleep(ms);
        // After the real-time sleep, the fixture idles once with a condition that never holds and
        // a zero timeout. This gives queued work a turn without any further wait.
        SessionFixture.idleUntil(() -> false, 0);
    }

    @Test
    public void configBuildAcceptsTheTwoKnownControllersWithAResolution() {
        // build returns null for a controller other than the known ones, for a config without a
        // resolution and for a zero height.
        assertNotNull(builder(PICO).resolution(1920, 1920).build());
        assertNull(builder("htc/vive_controller").resolution(1920, 1920).build());
        assertNull(builder(PICO).build());
        assertNull(builder(PICO).resolution(1920, 0).build());
    }

    @Test
    public void initCreatesAnXrSessionOnceUntilStop() throws Exception {
        // The flag is cleared through reflection because the singleton may still carry initBasic
        // from an earlier test.
        Field initBasic = TcrXrSdk.class.getDeclaredField("mHasInitBasic");
        initBasic.setAccessible(true);
        initBasic.setBoolean(xr, false);
        // Without initBasic there is no shared GL context, and that is reported as -1.
        assertEquals(-1, xr.getGLSharedContext());
        xr.init(builder(PICO).resolution(1920, 1920).build());
        assertFalse("init before initBasic is ignored", xr.start("x"));

        xr.initBasic(RuntimeEnvironment.getApplication());
        // After initBasic, the shared context is the native handle of TcrSdk's EGL context.
        assertEquals(TcrSdk.getInstance().getEGLContext().getNativeHandle(), xr.getGLSharedContext());
        // a refused config (null) fails, and leaves init open for a good one
        assertThrows(NullPointerException.class, () -> xr.init(builder("htc/vive_controller").resolution(1920, 1920).build()));
        String clientSession = init(builder(PICO).resolution(1920, 1920).enableWideFov(true).build());

        // The client session is Base64 of a JSON object whose "xr" field is itself JSON text,
        // hence the two parses.
        JSONObject session = new JSONObject(new String(Base64.decode(clientSession, Base64.NO_WRAP), StandardCharsets.UTF_8));
        JSONObject extra = new JSONObject(session.getString("xr"));
        assertEquals(PICO, extra.getString("controller"));
        // FFR was not enabled in this config, so enable_ffr is false.
        assertFalse(extra.getBoolean("enable_ffr"));
        assertEquals(0.064, extra.getDouble("ipd"), 1e-6);
        // Wide FOV pushes each edge outward by FOV_6_DEGREES: the left edge -0.8 becomes -0.8 -
        // FOV_6_DEGREES and the top 0.7 becomes 0.7 + FOV_6_DEGREES.
        assertEquals(-0.8 - TcrXrSdk.FOV_6_DEGREES, extra.getJSONObject("left_fov").getDouble("left"), 1e-5);
        assertEquals(0.7 + TcrXrSdk.FOV_6_DEGREES, extra.getJSONObject("right_fov").getDouble("top"), 1e-5);

        xr.init(builder(PICO).resolution(1920, 1920).build());
        // Idles 300 ms so that a second STATE_INITED, had one been sent, would have been recorded.
        SessionFixture.idleUntil(() -> false, 300);
        assertEquals("a second init is ignored", 1, inited.size());
        // stop reopens init, so the next init reports a second client session.
        xr.stop();
        init(builder(PICO).resolution(1920, 1920).build());
        assertEquals(2, inited.size());
    }

    @Test
    public void connectedSessionRequestsVrInfoEvery5Ms() throws Exception {
        connect(builder(PICO).resolution(1920, 1920).build());
        waitMs(1000);
        // Elapsed time is sampled both before and after the count is read, so each bound holds
        // whichever moment the count reflects.
        long before = System.currentTimeMillis() - connectedAt;
        int requests = vrInfoRequests.get();
        // After about 1000 ms at one request per 5 ms, at most 1000 / 5 + 1 = 201 requests may
        // have arrived. At least 1000 / 10 = 100, half the nominal rate, are required.
        long after = System.currentTimeMillis() - connectedAt;
        // at a fixed rate from the connection on: the n-th request no sooner than n * 5 ms, late ones catch up
        assertTrue(requests + " requests in " + after + " ms", requests <= after / 5 + 1 && requests >= before / 10);
    }

    @Test
    public void sendVrInfoSendsThePoseOnXrAndTheEyeDataOnlyOnAnIpdChange() throws Exception {
        connect(builder(PICO).resolution(1920, 1920).build());
        // The IPDs 0.0611, 0.0611, 0.0633, 0.0639 and 0.0645 send eye data on the first, third and
        // fifth calls. The second repeats the last value sent, 0.0639 is only 0.0006 from 0.0633,
        // and 0.0645 is 0.0012 from it.
        sendPose(pose(1.6f), null, 0.0611f);
        sendPose(pose(1.7f), null, 0.0611f);
        long displayTime = sendPose(pose(1.8f), null, 0.0633f);
        // a change is measured from the IPD last sent: 0.0639 is not sent, 0.0645 is
        sendPose(pose(1.8f), null, 0.0639f);
        sendPose(pose(1.8f), null, 0.0645f);
        // Five hmd messages plus three eye messages make the 8 awaited on "xr".
        f.cloud.awaitReceived("xr", 8, SessionFixture.TIMEOUT_MS);
        // The third pose is the one at height 1.8, and the identity quaternion puts 1.0 at
        // orientation index 3.
        JSONObject hmd = messages("hmd").get(2);
        assertEquals(1.8, hmd.getJSONArray("position").getDouble(1), 1e-6);
        assertEquals(1.0, hmd.getJSONArray("orientation").getDouble(3), 1e-6);
        assertTrue(displayTime > 1);
        // the eye data goes with the first pose (an IPD change from the last sent) and then only on a change
        List<JSONObject> eyes = messages("eye");
        assertEquals(3, eyes.size());
        assertEquals(0.0633, eyes.get(1).getDouble("ipd"), 1e-6);
        assertEquals(0.0645, eyes.get(2).getDouble("ipd"), 1e-6);
        // The eye data carries the configured FOV unchanged, because wide FOV is off in this
        // config.
        assertEquals(-0.8, eyes.get(1).getJSONObject("left_fov").getDouble("left"), 1e-6);
    }

    @Test
    public void sendControllerEventDropsEmptyListsAndCallsWithin15Ms() throws Exception {
        connect(builder(PICO).resolution(1920, 1920).build());
        xr.sendControllerEvent(Collections.<BaseInput>emptyList());
        long burstStart = System.currentTimeMillis();
        for (int i = 1; i <= 10; i++) {
            // Ten trigger values, 0.1 to 1.0, go out back to back, so most of them fall inside the
            // 15 ms window.
            xr.sendControllerEvent(Collections.singletonList(new BaseInput("/user/hand/right/input/trigger/value", i / 10f)));
        }
        long burstMs = System.currentTimeMillis() - burstStart;
        // Waiting 20 ms, longer than the 15 ms window, lets the two-input call below through, so
        // it marks the end of the burst.
        waitMs(20);
        xr.sendControllerEvent(Arrays.asList(new BaseInput("/user/hand/left/input/x/click", 1f),
                new BaseInput("/user/hand/left/input/thumbstick/x", -1f)));
        assertTrue(SessionFixture.idleUntil(() -> {
            List<JSONObject> ctrl = messages("ctrl");
            return !ctrl.isEmpty() && ctrl.get(ctrl.size() - 1).optJSONArray("inputs").length() == 2;
        }));
        List<JSONObject> ctrl = messages("ctrl");
        // Every message before the final two-input one came from the burst. A 20 ms burst, for
        // example, may send at most 20 / 15 + 1 = 2 of them.
        int burstSent = ctrl.size() - 1;
        assertTrue("calls within 15 ms dropped: " + burstSent + " sent in " + burstMs + " ms",
                burstSent >= 1 && burstSent <= burstMs / 15 + 1);
        // The first ctrl message carries 0.1, the burst's first value.
        assertEquals("the empty list was not sent", 0.1, ctrl.get(0).getJSONArray("inputs").getJSONObject(0).getDouble("value"), 1e-6);
        JSONObject last = ctrl.get(burstSent).getJSONArray("inputs").getJSONObject(1);
        assertEquals("/user/hand/left/input/thumbstick/x", last.getString("path"));
        assertEquals(-1.0, last.getDouble("value"), 1e-6);
    }

    @Test
    public void framesCarryingAPoseTimeBecomeOnFrameWithThatPose() throws Exception {
        connect(builder(PICO).resolution(1920, 1920).build());
        // No pose has been sent during these 300 ms, so no frame can carry a pose time yet.
        waitMs(300);
        assertTrue("frames without a display_time are dropped", frames.isEmpty());

        Pose pose = pose(1.6f);
        Object data = new Object();
        long displayTime = sendPose(pose, data, 0.064f);
        assertTrue(SessionFixture.idleUntil(() -> !frames.isEmpty()));

        VideoFrame frame = frames.get(0);
        // The frame hands back the same Pose and data objects that were passed to sendVrInfo,
        // together with the configured FOVs.
        assertSame(pose, frame.pose);
        assertSame(data, frame.associateData);
        assertEquals(-0.8f, frame.leftFov.getLeft(), 1e-6);
        assertEquals(0.8f, frame.rightFov.getRight(), 1e-6);
        assertTrue(frame.timeCostMs >= 0 && frame.timeCostMs < SessionFixture.TIMEOUT_MS);
        // The first augmented buffer holds the SEI JSON, whose display_time matches the one the
        // cloud received with the pose.
        String sei = StandardCharsets.UTF_8.decode(frame.frame.getAugmentedData()[0]).toString();
        assertEquals("{\"xr\":{\"display_time\":" + displayTime + "}}", sei);
        // without FFR the SDK drew the frame into a texture of its own size
        assertEquals(frame.frame.getRotatedWidth(), frame.texture.width);
        assertEquals(frame.frame.getRotatedHeight(), frame.texture.height);
    }

    @Test
    public void pauseDetachesTheRendererAndResumeReattachesIt() throws Exception {
        connect(builder(PICO).resolution(1920, 1920).build());
        sendPose(pose(1.6f), null, 0.064f);
        assertTrue(SessionFixture.idleUntil(() -> !frames.isEmpty()));

        // The count is sampled right after pauseStreaming, then 300 ms pass; at most one more
        // frame may arrive in that time.
        xr.pauseStreaming();
        int paused = frames.size();
        waitMs(300);
        int detached = frames.size();
        // only a frame that was being delivered when the renderer was detached may still come
        assertTrue(detached + " after " + paused, detached <= paused + 1);

        // resumeStreaming must bring new frames beyond the count reached while paused.
        xr.resumeStreaming();
        assertTrue(SessionFixture.idleUntil(() -> frames.size() > detached));
    }

    @Test
    public void onFrameReadsTheFirstDisplayTimeInTheSeiAndLooksUpItsPose() throws Exception {
        connect(builder(PICO).resolution(1920, 1920).build());
        // no frame of this session carries a pose time before the poses below, so none becomes ON_FRAME
        xr.pauseStreaming();
        // Two poses 5 ms apart give two cached display times, t1 before t2, each tied to its data
        // string.
        Pose first = pose(1.6f);
        Pose second = pose(1.7f);
        long t1 = sendPose(first, "first", 0.064f);
        waitMs(5);
        long t2 = sendPose(second, "second", 0.064f);
        assertTrue(t2 > t1);

        // None of these frames yields ON_FRAME: one without augmented data, one whose first
        // display_time is 1, a malformed display_time, text that is not JSON, and JSON without
        // "xr".
        xr.onFrame(new org.twebrtc.VideoFrame(1920, 1080, 0, 0, null));
        xr.onFrame(frame("{\"xr\":{\"display_time\":1}}", "{\"xr\":{\"display_time\":}}", "no json", "{\"rtt_detect\":[]}"));
        assertTrue(frames.isEmpty());

        // Buffers are read in order. "garbage" is skipped, and the second buffer, with NUL bytes
        // around its JSON, gives t1, so this frame gets "first" and the later t2 is not used.
        xr.onFrame(frame("garbage", "\0\0{\"xr\":{\"display_time\":" + t1 + "}}\0", "{\"xr\":{\"display_time\":" + t2 + "}}"));
        // This frame gets "second" and removes the t1 entry from the cache.
        xr.onFrame(frame("{\"xr\":{\"display_time\":" + t2 + "}}"));
        // a frame for the second pose drops the first, so a late frame for it gets the newest cached pose, as an
        // unknown time does
        xr.onFrame(frame("{\"xr\":{\"display_time\":" + t1 + "}}"));
        // Eight more poses make "newer7" the newest cached entry.
        for (int i = 0; i < 8; i++) {
            sendPose(pose(1.8f), "newer" + i, 0.064f);
        }
        // A time 100000 past t2 matches no cached pose, so the frame gets the newest one,
        // "newer7".
        xr.onFrame(frame("{\"xr\":{\"display_time\":" + (t2 + 100000) + "}}"));
        // There are four frames in all: "first", "second", the late t1 frame's "second", and
        // "newer7".
        assertEquals(4, frames.size());
        assertEquals(Arrays.asList("first", "second", "second", "newer7"), Arrays.asList(frames.get(0).associateData,
                frames.get(1).associateData, frames.get(2).associateData, frames.get(3).associateData));
    }

    @Test
    public void stopReleasesTheSessionAndTheRenderPasses() throws Exception {
        // FFR is on here, with a per-eye resolution of 1056x928.
        connect(builder(PICO).resolution(1056, 928).enableFFR(true).build());
        sendPose(pose(1.6f), null, 0.064f);
        assertTrue(SessionFixture.idleUntil(() -> !frames.isEmpty()));
        // the SDK drew the compressed frame and uncompressed both eyes (GL calls do nothing under Robolectric)
        RenderPipelineManager pipeline = RenderPipelineManager.SingletonHolder.INSTANCE;
        Texture output = frames.get(0).texture;
        // The output holds both eyes, so it is 2 * 1056 = 2112 wide and 928 high.
        assertEquals(2 * 1056, output.width);
        assertEquals(928, output.height);
        // The render target's texture is read before stop, because stop nulls renderTarget.
        Texture input = pipeline.renderTarget.texture;

        xr.stop();

        assertTrue(events.toString(), events.contains(TcrXrObserver.Event.STATE_CLOSED));
        assertNull(pipeline.renderTarget);
        assertNull(pipeline.foveatedPass);
        // stop deletes both textures, which leaves their ids at 0.
        assertEquals(0, output.textureId);
        assertEquals(0, input.textureId);
        // After stop, the old server session can no longer be started.
        assertFalse(xr.start(f.serverSession));
        int requests = vrInfoRequests.get();
        int sent = f.cloud.received("xr").size();
        // A stopped SDK neither asks for VR info nor sends this pose, so both counts stay as they
        // were sampled above.
        xr.sendVrInfo(new VrInfo(pose(1.7f), null, 0.07f));
        waitMs(100);
        assertEquals(requests, vrInfoRequests.get());
        assertEquals(sent, f.cloud.received("xr").size());
    }
}
