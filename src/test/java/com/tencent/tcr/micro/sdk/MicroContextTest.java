/*
 * Tests MicroContext by filling MicroConfig.SETTINGS and reading the static MicroConstant fields
 * that initConfig fills. It also checks that init sends one micro_start report per app start and
 * keeps the user id and first-open time across starts. A new app start is simulated by clearing
 * the static sInited flag through MicroFixture.set. tearDown clears the settings and GAME_PARAS so
 * static values do not carry into the next test.
 */
package com.tencent.tcr.micro.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.tencent.tcr.micro.sdk.constant.MicroConstant;
import com.tencent.tcr.micro.sdk.utils.SharedPreferenceUtils;
import com.tencent.tcr.micro.updatesdk.config.MicroConfig;
import com.tencent.tcr.sdk.SessionFixture;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.cloud.CloudServer;

/** The micro SDK's settings and its one init per app start. */
@RunWith(RobolectricTestRunner.class)
public class MicroContextTest {
    /**
     * A process-wide singleton, which is why the static settings it reads are cleared after each
     * test.
     */
    private final MicroContext context = MicroContext.getInstance();

    @After
    public void tearDown() {
        MicroConfig.SETTINGS.clear();
        MicroConstant.GAME_PARAS = null;
    }

    @Test
    public void initConfigTakesTheSettingsOrTheirDefaults() {
        MicroConfig.SETTINGS.put("game_id", "game-1");
        MicroConfig.SETTINGS.put("hot_update", "TRUE");
        MicroConfig.SETTINGS.put("port", "7000");
        MicroConfig.SETTINGS.put("idle_threshold", "5000");
        // Each setting arrives as a string and is parsed to its type: "TRUE" in upper case still
        // gives true, "7000" an int and "5000" a long.
        context.initConfig("2.1");

        assertEquals("2.1", MicroConstant.APP_VERSION);
        // a string, a boolean, an int and a long setting: given, and left to their defaults
        assertEquals("game-1", MicroConstant.GAME_ID);
        assertNull(MicroConstant.PATCH_URL);
        assertTrue(MicroConstant.HOT_UPDATE);
        assertFalse(MicroConstant.SUPPORT_DISPLAY_CUTOUTS);
        assertEquals(7000, MicroConstant.PORT);
        // fps was not put, so FPS keeps its default of 60.
        assertEquals(60, MicroConstant.FPS);
        assertEquals(5000L, MicroConstant.IDLE_THRESHOLD);
    }

    @Test
    public void initConfigRefusesNonBase64GameParasAndNonNumericSettings() {
        // A Base64 second argument is stored as GAME_PARAS unchanged.
        context.initConfig("1.0", "eyJsZXZlbCI6M30=");
        assertEquals("eyJsZXZlbCI6M30=", MicroConstant.GAME_PARAS);
        // A non-Base64 value throws IllegalArgumentException and leaves the earlier GAME_PARAS in
        // place.
        assertThrows(IllegalArgumentException.class, () -> context.initConfig("1.0", "level=3"));
        assertEquals("eyJsZXZlbCI6M30=", MicroConstant.GAME_PARAS);

        MicroConfig.SETTINGS.put("fps", "sixty");
        // Numeric settings are parsed within initConfig, so "sixty" for fps throws
        // NumberFormatException from the call itself.
        assertThrows(NumberFormatException.class, () -> context.initConfig("1.0"));
    }

    @Test
    public void initSetsTheUserFirstOpenTimeAndReportParamsOnce() throws Exception {
        CloudServer cloud = CloudServer.start();
        try {
            Application app = RuntimeEnvironment.getApplication();
            MicroConfig.SETTINGS.put("report_url", cloud.httpBase() + "/report");
            MicroConfig.SETTINGS.put("game_id", "game-1");
            // Clearing sInited makes the next init act as the first one of this app start.
            MicroFixture.set(null, MicroContext.class, "sInited", false);
            context.initConfig("1.0");
            context.init(app);
            // The second init in the same start does nothing, so exactly one report is expected
            // below.
            context.init(app);

            // The report goes out asynchronously, so the main looper is idled until the server has
            // recorded it.
            assertTrue(SessionFixture.idleUntil(() -> cloud.httpCalls("/report").size() == 1));
            JSONObject report = new JSONObject(cloud.httpCalls("/report").get(0).body);
            assertEquals("micro_start", report.getString("event_code"));
            assertEquals(36, report.getString("user_id").length());
            // The four fields are joined into one string so that a failure shows all of them at
            // once.
            assertEquals("game-1 apk 1.0 3.0.3", report.getString("game_id") + " " + report.getString("update_type")
                    + " " + report.getString("app_version") + " " + report.getString("sdk_version"));
            // -1 is the default when the preference is missing; any positive value means init
            // stored a time.
            long firstOpen = SharedPreferenceUtils.get(app, "first_open_app_time", -1L);
            assertTrue(firstOpen > 0);

            // the next app start keeps the user and the first-open time
            MicroFixture.set(null, MicroContext.class, "sInited", false);
            context.init(app);
            assertTrue(SessionFixture.idleUntil(() -> cloud.httpCalls("/report").size() == 2));
            assertEquals(report.getString("user_id"), new JSONObject(cloud.httpCalls("/report").get(1).body).getString("user_id"));
            assertEquals(firstOpen, context.getFirstOpenAppTime());
        } finally {
            // Runs even when an assertion fails, so the request queue stops and sInited is cleared
            // for the next test.
            MicroFixture.endApp();
            cloud.stop();
        }
    }
}
