/*
 * Drives a connected session's Keyboard, Mouse and Gamepad and checks the JSON that each sends to
 * the fixture's cloud. Input goes on the "km" label, requests go as "ack" messages, and cursor
 * images go on "cd". Each test gets a new SessionFixture, connects with a default config and fires
 * input. The static sent helper then polls f.cloud.received until enough messages with the wanted
 * type prefixes have arrived, and assertSent compares them in order with lenient JSON literals.
 * The last test starts a plan "1" session by hand and finds no input objects at all.
 */
package com.tencent.tcr.sdk.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.tencent.tcr.sdk.SessionFixture;
import com.tencent.tcr.sdk.api.config.CursorStyle;
import com.tencent.tcr.sdk.api.config.MouseKey;
import com.tencent.tcr.sdk.api.config.TcrSessionConfig;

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

/** Keyboard, mouse and gamepad of a connected session, checked at the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class InputTest {
    /**
     * Built anew before every test and closed after it.
     */
    private SessionFixture f;

    @Before
    public void setUp() throws Exception {
        f = new SessionFixture();
    }

    @After
    public void tearDown() {
        f.close();
    }

    /**
     * Waits until the cloud got {@code count} messages on {@code label} whose type (for "ack" the request's
     * data.type) starts with one of {@code types}; returns them, as JSON, in order (the ack ones as their data).
     */
    static List<JsonElement> sent(SessionFixture f, String label, int count, String... types) {
        // Cleared on each poll because the whole received list is read again every time, so no
        // match is counted twice.
        List<JsonElement> got = new ArrayList<>();
        SessionFixture.idleUntil(() -> {
            got.clear();
            for (byte[] m : f.cloud.received(label)) {
                // Every message on the label must parse as a JSON object; anything else throws out
                // of the poll.
                JsonObject o = JsonParser.parseString(new String(m, StandardCharsets.UTF_8)).getAsJsonObject();
                // Ack requests carry their type inside data, so for that label the data object is
                // both what is matched and what is returned: {data:{type:'keys_clean'}} yields
                // {type:'keys_clean'}.
                JsonObject typed = "ack".equals(label) ? o.getAsJsonObject("data") : o;
                for (String t : types) {
                    // A prefix match, so 'mouse' takes mouseleft, mousescroll and mousemove alike;
                    // the break stops a message that matches two prefixes from being added twice.
                    if (typed.has("type") && typed.get("type").getAsString().startsWith(t)) {
                        got.add(typed);
                        break;
                    }
                }
            }
            // At least count, not exactly count: any extra messages stay in the list and then fail
            // assertSent's equality.
            return got.size() >= count;
        });
        return got;
    }

    static void assertSent(List<JsonElement> actual, String... expected) {
        List<JsonElement> want = new ArrayList<>();
        for (String e : expected) {
            want.add(JsonParser.parseString(e));
        }
        // Gson's lenient parser reads the single-quoted literals with unquoted keys. Objects
        // compare by content regardless of key order, but the order and number of list elements
        // must match.
        assertEquals(want, actual);
    }

    private String capsLock(Keyboard keyboard) {
        // The one-slot array lets the anonymous callback store the answer. Null means no reply has
        // come yet; a failure is stored as "code:msg" so that the assert prints it.
        final String[] reply = new String[1];
        keyboard.checkCapsLock(new AsyncCallback<String>() {
            @Override
            public void onSuccess(String result) {
                // The success reply is JSON, and only its state field is returned, e.g. "upper".
                reply[0] = JsonParser.parseString(result).getAsJsonObject().get("state").getAsString();
            }

            @Override
            public void onFailure(int code, String msg) {
                reply[0] = code + ":" + msg;
            }
        });
        SessionFixture.idleUntil(() -> reply[0] != null);
        return reply[0];
    }

    @Test
    public void keyboardSendsKeysAndAsksTheCloudForCapsLock() {
        Keyboard keyboard = f.connect(TcrSessionConfig.builder().build()).getKeyBoard();

        keyboard.onKey(20, true); // the caps lock key of the pc remote turns caps lock on there
        keyboard.onKey(20, false);
        assertEquals("upper", capsLock(keyboard));
        keyboard.onKey(65, true, false); // caps false: lower case
        assertEquals("lower", capsLock(keyboard));
        keyboard.resetCapsLock();
        keyboard.reset();

        // The two-argument onKey sends caps 0, while caps false sends caps 2. The caps-lock check,
        // resetCapsLock and reset are not km messages; they are matched as ack requests below.
        assertSent(sent(f, "km", 3, "keyboard"),
                "{type:'keyboard',key:20,down:true,caps:0}",
                "{type:'keyboard',key:20,down:false,caps:0}",
                "{type:'keyboard',key:65,down:true,caps:2}");
        assertSent(sent(f, "ack", 4, "capslock_state", "reset_capslock", "keys_clean"),
                "{type:'capslock_state'}", "{type:'capslock_state'}", "{type:'reset_capslock'}", "{type:'keys_clean'}");
    }

    @Test
    public void mouseSendsButtonsScrollMovesAndCursorStyle() {
        Mouse mouse = f.connect(TcrSessionConfig.builder().build()).getMouse();

        // Each MouseKey value gives a down message then an up message; the ten expected messages
        // assume three values, in the order left, right, middle.
        for (MouseKey key : MouseKey.values()) {
            mouse.onKey(key, true);
            mouse.onKey(key, false);
        }
        mouse.onScroll(true);
        mouse.onScroll(false);
        mouse.onDeltaMove(-5, 7);
        mouse.onMoveTo(640, 360);
        // The cursor style goes as an ack request with the style in lower case, not as a km
        // message.
        mouse.setCursorStyle(CursorStyle.LARGE);

        assertSent(sent(f, "km", 10, "mouse"),
                "{type:'mouseleft',down:true}", "{type:'mouseleft',down:false}",
                "{type:'mouseright',down:true}", "{type:'mouseright',down:false}",
                "{type:'mousemiddle',down:true}", "{type:'mousemiddle',down:false}",
                "{type:'mousescroll',down:true}", "{type:'mousescroll',down:false}",
                "{type:'mousedeltamove',x:-5,y:7}", "{type:'mousemove',x:640,y:360}");
        assertSent(sent(f, "ack", 1, "cursor_style"), "{type:'cursor_style',style:'large'}");
    }

    private static String cursor(String key, int hotSpotX, int hotSpotY) {
        // Builds a "cd" push that names a cursor by key, with an empty data field and the given
        // hot spot.
        return "{\"data_type\":\"mouse\",\"data_key\":\"" + key + "\",\"data\":\"\",\"hotspotx\":" + hotSpotX
                + ",\"hotspoty\":" + hotSpotY + "}";
    }

    @Test
    public void cursorImagesReachTheMouseInfoListenerWithAckOrNack() throws Exception {
        // A thread-safe list, because the listener fills it while the test polls it.
        List<String> cursors = new CopyOnWriteArrayList<>();
        f.connect(TcrSessionConfig.builder().build()).getMouse().setMouseInfoListener(
                (Bitmap bitmap, int hotSpotX, int hotSpotY) ->
                        cursors.add(bitmap.getWidth() + "x" + bitmap.getHeight() + "@" + hotSpotX + "," + hotSpotY));
        // the pc remote pushes its arrow with the image on connect: the SDK keeps it under its key and ACKs it
        assertSent(sent(f, "cd", 1, "ACK"), "{type:'ACK',data_key:'arrow_32',data_type:'mouse'}");
        // The arrow pushed on connect reaches the listener once, with hot spot 0,0, as the last
        // assert shows.
        assertTrue(cursors.toString(), SessionFixture.idleUntil(() -> cursors.size() == 1));

        f.cloud.push("cd", cursor("arrow_32", 3, 4)); // cached: no image, no ACK
        f.cloud.push("cd", cursor("never_sent", 1, 1)); // not cached: NACK, nothing reaches the listener

        // The cached push adds no ACK, so the two expected messages are the ACK from connect and
        // the NACK.
        assertSent(sent(f, "cd", 2, "ACK", "NACK"), "{type:'ACK',data_key:'arrow_32',data_type:'mouse'}",
                "{type:'NACK',data_key:'never_sent',data_type:'mouse'}");
        // The cached 32x32 arrow is delivered again with the new hot spot 3,4; the uncached key
        // adds nothing.
        assertEquals(Arrays.asList("32x32@0,0", "32x32@3,4"), cursors);
    }

    @Test
    public void gamepadConnectsSendsStickTriggerAndKeyThenDisconnects() {
        Gamepad gamepad = f.connect(TcrSessionConfig.builder().build()).getGamePad();

        gamepad.connectGamepad();
        gamepad.onGamepadStick(Gamepad.KeyType.LS, 100, -200);
        gamepad.onGamepadStick(Gamepad.KeyType.RS, -1, 1);
        gamepad.onGamepadTrigger(Gamepad.KeyType.LT, 255, true);
        gamepad.onGamepadTrigger(Gamepad.KeyType.RT, 0, false);
        gamepad.onGamepadKey(96, true);
        gamepad.onGamepadKey(96, false);
        gamepad.disconnectGamepad();

        // LS maps to axisleft and RS to axisright, and each trigger keeps its value and down flag
        // as passed; connecting and disconnecting the gamepad go as ack requests instead.
        assertSent(sent(f, "km", 6, "axis", "lt", "rt", "gamepadkey"),
                "{type:'axisleft',x:100,y:-200}", "{type:'axisright',x:-1,y:1}",
                "{type:'lt',value:255,down:true}", "{type:'rt',value:0,down:false}",
                "{type:'gamepadkey',key:96,down:true}", "{type:'gamepadkey',key:96,down:false}");
        assertSent(sent(f, "ack", 2, "gamepad"), "{type:'gamepadconnect'}", "{type:'gamepaddisconnect'}");
    }

    @Test
    public void planOneSessionsHaveNoKeyboardMouseOrGamepad() {
        // The plan is set before create, and the session is started step by step with a surface
        // render view instead of through f.connect.
        f.cloud.setPlan("1");
        f.create(TcrSessionConfig.builder().build());
        f.session.setRenderView(TcrSdk.getInstance().createTcrRenderView(RuntimeEnvironment.getApplication(),
                f.session, TcrRenderViewType.SURFACE));
        f.init();
        f.start();

        // On plan 1 the getters return null rather than input objects.
        assertNull(f.session.getKeyBoard());
        assertNull(f.session.getMouse());
        assertNull(f.session.getGamePad());
    }
}
