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

import java.io.File;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.cloud.CloudServer;

/** GUIDE §6 job 13: the micro SDK's settings and its one init per app start. */
@RunWith(RobolectricTestRunner.class)
public class MicroContextTest {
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
        MicroConfig.SETTINGS.put("bitrate_upper_limit_high", "9000");
        context.initConfig("2.1");

        assertEquals("2.1", MicroConstant.APP_VERSION);
        assertEquals("game-1", MicroConstant.GAME_ID);
        assertTrue(MicroConstant.HOT_UPDATE);
        assertEquals(7000, MicroConstant.PORT);
        assertEquals(9000, MicroConstant.BITRATE_UPPER_LIMIT_HIGH);
        assertNull(MicroConstant.PATCH_URL);
        assertFalse(MicroConstant.SUPPORT_DISPLAY_CUTOUTS);
        assertEquals("256 512 1024 1000 2000 5000 60 60000", MicroConstant.DOWNLOAD_SPEED_LOW + " "
                + MicroConstant.DOWNLOAD_SPEED_MIDDLE + " " + MicroConstant.DOWNLOAD_SPEED_HIGH + " "
                + MicroConstant.BITRATE_LOWER_LIMIT + " " + MicroConstant.BITRATE_UPPER_LIMIT_LOW + " "
                + MicroConstant.BITRATE_UPPER_LIMIT_MIDDLE + " " + MicroConstant.FPS + " " + MicroConstant.IDLE_THRESHOLD);
    }

    @Test
    public void initConfigRefusesNonBase64GameParasAndNonNumericSettings() {
        context.initConfig("1.0", "eyJsZXZlbCI6M30=");
        assertEquals("eyJsZXZlbCI6M30=", MicroConstant.GAME_PARAS);
        assertThrows(IllegalArgumentException.class, () -> context.initConfig("1.0", "level=3"));
        assertEquals("eyJsZXZlbCI6M30=", MicroConstant.GAME_PARAS);

        MicroConfig.SETTINGS.put("fps", "sixty");
        assertThrows(NumberFormatException.class, () -> context.initConfig("1.0"));
    }

    @Test
    public void initSetsTheUserFirstOpenTimeUpdatePathAndReportParamsOnce() throws Exception {
        CloudServer cloud = CloudServer.start();
        try {
            Application app = RuntimeEnvironment.getApplication();
            MicroConfig.SETTINGS.put("report_url", cloud.httpBase() + "/report");
            MicroConfig.SETTINGS.put("game_id", "game-1");
            MicroConfig.SETTINGS.put("apk_url", cloud.httpBase() + "/files/app.apk");
            MicroFixture.set(null, MicroContext.class, "sInited", false);
            context.initConfig("1.0");
            context.init(app);
            context.init(app);

            assertEquals(36, context.getUserId().length());
            assertEquals(context.getFirstOpenAppTime(), (long) SharedPreferenceUtils.get(app, "first_open_app_time", -1L));
            assertEquals(app.getExternalFilesDir(null) + File.separator + "update", context.getSavedUpdateFilePath());
            assertEquals(cloud.httpBase() + "/files/app.apk", context.getDownloadUrl());
            assertTrue(SessionFixture.idleUntil(() -> cloud.httpCalls("/report").size() == 1));
            JSONObject report = new JSONObject(cloud.httpCalls("/report").get(0).body);
            assertEquals("micro_start", report.getString("event_code"));
            assertEquals(context.getUserId(), report.getString("user_id"));
            assertEquals("game-1 apk 1.0 3.0.3", report.getString("game_id") + " " + report.getString("update_type")
                    + " " + report.getString("app_version") + " " + report.getString("sdk_version"));

            // the next app start keeps the user and the first-open time
            String user = context.getUserId();
            long firstOpen = context.getFirstOpenAppTime();
            MicroFixture.set(null, MicroContext.class, "sInited", false);
            context.init(app);
            assertEquals(user, context.getUserId());
            assertEquals(firstOpen, context.getFirstOpenAppTime());
            assertTrue(SessionFixture.idleUntil(() -> cloud.httpCalls("/report").size() == 2));
        } finally {
            MicroFixture.endApp();
            cloud.stop();
        }
    }
}
