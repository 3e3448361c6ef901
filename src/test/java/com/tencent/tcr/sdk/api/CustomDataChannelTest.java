/*
 * Tests TcrSession.createDataChannel over a session connected to the CloudServer. Each test builds
 * a fresh SessionFixture and opens channels with one shared observer that logs its callbacks as
 * strings into heard. It then checks those strings and what the server received under each label.
 * The cases are: the connect request as a JSON "ack" or, on plan 1, a binary "cg_publisher"
 * message; data both ways; close; refusal; a single onConnected across a reconnect; id reuse and
 * the three-channel limit; and send's size limit.
 */
package com.tencent.tcr.sdk.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.tencent.tcr.sdk.SessionFixture;
import com.tencent.tcr.sdk.api.config.TcrSessionConfig;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Custom data channels of a connected session, against the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CustomDataChannelTest {
    private SessionFixture f;
    /** What the observer heard: "connected:id", "message:id:text", "error:id:code". */
    private final List<String> heard = new CopyOnWriteArrayList<>();
    /**
     * One observer serves every channel, so each entry carries the channel id; message text is
     * decoded as UTF-8 from the buffer's position to its limit.
     */
    private final CustomDataChannel.Observer observer = new CustomDataChannel.Observer() {
        @Override
        public void onConnected(int channelID) {
            heard.add("connected:" + channelID);
        }

        @Override
        public void onMessage(int channelID, ByteBuffer data) {
            heard.add("message:" + channelID + ":" + StandardCharsets.UTF_8.decode(data));
        }

        @Override
        public void onError(int channelID, int errCode, String errMsg) {
            heard.add("error:" + channelID + ":" + errCode);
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

    private static ByteBuffer utf8(String text) {
        return ByteBuffer.wrap(text.getBytes(StandardCharsets.UTF_8));
    }

    private void await(String what) {
        // Adds heard to the failure message, so a timeout shows what did arrive.
        assertTrue(what + " in " + heard, SessionFixture.idleUntil(() -> heard.contains(what)));
    }

    /**
     * Decodes, in arrival order, each payload the server received under the label as UTF-8.
     */
    private List<String> receivedTexts(String label) {
        List<String> texts = new ArrayList<>();
        for (byte[] bytes : f.cloud.received(label)) {
            texts.add(new String(bytes, StandardCharsets.UTF_8));
        }
        return texts;
    }

    /**
     * Same steps as connect(), but plan "1" is set before create and a SURFACE render view is
     * attached between create and init.
     */
    private void connectPlanOne() {
        f.cloud.setPlan("1");
        f.create(TcrSessionConfig.builder().build());
        f.session.setRenderView(TcrSdk.getInstance().createTcrRenderView(RuntimeEnvironment.getApplication(),
                f.session, TcrRenderViewType.SURFACE));
        f.init();
        f.start();
    }

    @Test
    public void aChannelConnectsCarriesBytesBothWaysAndCloses() throws Exception {
        f.connect(TcrSessionConfig.builder().build());

        CustomDataChannel channel = f.session.createDataChannel(5000, observer);

        await("connected:5000");
        // The connect request must appear in an "ack" as a udp_trans entry whose port is the id
        // and whose label is custom_trans_ plus the id.
        assertTrue(receivedTexts("ack").toString(), receivedTexts("ack").toString()
                .contains("\"type\":\"udp_trans\",\"port\":5000,\"label\":\"custom_trans_5000\""));
        assertTrue(channel.send(utf8("ping")));
        // the stand-in's cloud app echoes what reaches it
        await("message:5000:ping");
        // Exactly one payload, "ping", reached the server under the channel's label.
        assertEquals(Arrays.asList("ping"), receivedTexts("custom_trans_5000"));
        f.cloud.push("custom_trans_5000", "from the cloud".getBytes(StandardCharsets.UTF_8));
        await("message:5000:from the cloud");

        channel.close();
        // A push after close, then 300 ms of idling: heard must hold only the three earlier
        // entries, so nothing was delivered after close.
        f.cloud.push("custom_trans_5000", "late".getBytes(StandardCharsets.UTF_8));
        SessionFixture.idleUntil(() -> false, 300);
        assertEquals(Arrays.asList("connected:5000", "message:5000:ping", "message:5000:from the cloud"), heard);
        // closing unregistered it: the id makes a new channel
        assertNotSame(channel, f.session.createDataChannel(5000, observer));
    }

    @Test
    public void onPlanOneTheChannelConnectsWithTheBinaryRequest() {
        connectPlanOne();

        CustomDataChannel channel = f.session.createDataChannel(6000, observer);

        await("connected:6000");
        // The request is the first cg_publisher payload; it must start with byte 0x59, and
        // everything from index 11 to the end must be the label.
        byte[] request = f.cloud.received("cg_publisher").get(0);
        assertEquals(0x59, request[0]);
        assertEquals("custom_trans_6000", new String(request, 11, request.length - 11, StandardCharsets.UTF_8));
        assertTrue(channel.send(utf8("pong")));
        await("message:6000:pong");
    }

    @Test
    public void aConnectRequestTheCloudRefusesIsACreateFailure() {
        f.connect(TcrSessionConfig.builder().build());

        // The server refuses this id; the observer must get the error and never a connected.
        f.session.createDataChannel(70000, observer);

        // TcrCode.ERR_CREATE_FAILURE
        await("error:70000:102001");
        assertFalse(heard.toString(), heard.contains("connected:70000"));
    }

    @Test
    public void theAppHearsTheConnectOnceNotAgainAfterAReconnect() throws Exception {
        f.connect(TcrSessionConfig.builder().build());
        CustomDataChannel channel = f.session.createDataChannel(5000, observer);
        await("connected:5000");
        // the reconnect proxy wants the token of a heartbeat reply
        f.cloud.awaitReceived("hb", 1, SessionFixture.TIMEOUT_MS);
        // The short idle gives the client time to handle the heartbeat reply before the link is
        // dropped.
        SessionFixture.idleUntil(() -> false, 200);

        // Cuts the connection, which makes the session reconnect through the proxy.
        f.cloud.dropLink();

        assertTrue(f.events.toString(),
                SessionFixture.idleUntil(() -> f.events.contains("on_event_reconnect_success:")));
        // the channel is opened again on the new connection and asks the cloud again
        assertTrue(SessionFixture.idleUntil(
                () -> receivedTexts("ack").stream().filter(t -> t.contains("udp_trans")).count() == 2));
        assertTrue(channel.send(utf8("again")));
        await("message:5000:again");
        // Despite two connect requests the observer heard onConnected only once.
        assertEquals(heard.toString(), 1, heard.stream().filter(e -> e.startsWith("connected")).count());
    }

    @Test
    public void aReusedIdGivesTheSameChannelAndAFourthIsRefused() {
        f.connect(TcrSessionConfig.builder().build());
        CustomDataChannel first = f.session.createDataChannel(1, observer);
        f.session.createDataChannel(2, observer);
        f.session.createDataChannel(3, observer);
        // Ids 1 to 3 are all open once the third has connected.
        await("connected:3");

        assertSame(first, f.session.createDataChannel(1, observer));
        // A fourth distinct id gets null, and the observer still hears the error for id 4.
        assertNull(f.session.createDataChannel(4, observer));
        // TcrCode.ERR_CREATE_FAILURE
        assertTrue(heard.toString(), heard.contains("error:4:102001"));
    }

    @Test
    public void dataOver1200BytesFromThePositionOnIsRefused() throws Exception {
        f.connect(TcrSessionConfig.builder().build());
        CustomDataChannel channel = f.session.createDataChannel(5000, observer);
        await("connected:5000");
        byte[] big = new byte[1500];
        Arrays.fill(big, (byte) 'x');

        // 1201 bytes from position 0 is one over the limit, so send returns false.
        assertFalse(channel.send(ByteBuffer.wrap(big, 0, 1201)));
        // 1300 bytes written, the last 50 of them left to send
        ByteBuffer written = ByteBuffer.wrap(big, 0, 1300);
        // Position 1250 with limit 1300 leaves 1300 - 1250 = 50 remaining bytes; only those count,
        // and only those 50 arrive below.
        written.position(1250);
        assertTrue(channel.send(written));

        List<byte[]> got = f.cloud.awaitReceived("custom_trans_5000", 1, SessionFixture.TIMEOUT_MS);
        assertEquals(1, got.size());
        assertEquals(50, got.get(0).length);
    }
}
