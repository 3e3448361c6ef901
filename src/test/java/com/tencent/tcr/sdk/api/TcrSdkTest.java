/*
 * Exercises TcrSdk.init in two ways. With no plugin path, through SessionFixture.initSdk, a logger
 * installed beforehand must receive the SDK's log lines. With a plugin path, init reports failure
 * through its callback on another thread and leaves the SDK unable to create sessions. setUp
 * resets the SDK singleton before each test, and tearDown clears the logger so that later tests do
 * not keep writing into a finished test's list.
 */
package com.tencent.tcr.sdk.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.tencent.tcr.sdk.SessionFixture;
import com.tencent.tcr.sdk.api.config.TcrSessionConfig;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** TcrSdk.init through the built-in plugin or a plugin file, and the logger. */
@RunWith(RobolectricTestRunner.class)
public class TcrSdkTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() {
        SessionFixture.resetSdk();
    }

    @After
    public void tearDown() {
        TcrSdk.getInstance().setLogger(null);
    }

    @Test
    public void initWithoutPathRunsTheBuiltInPluginAndALoggerSetBeforeItGetsTheLogLines() throws Exception {
        // The private field is looked up by name, so renaming it in TcrSdk breaks this test with
        // NoSuchFieldException.
        Field proxy = TcrSdk.class.getDeclaredField("mTcrLogProxy");
        proxy.setAccessible(true);
        proxy.set(TcrSdk.getInstance(), null); // as before the process's first init
        // A thread-safe list, because log lines may be added from SDK threads while the test
        // thread reads it.
        final List<String> lines = new CopyOnWriteArrayList<>();
        TcrSdk.getInstance().setLogger(new TcrLogger() {
            @Override
            public void v(String tag, String msg) {
                // Each line is the level letter, tag and message joined by spaces, which is the
                // form checked at the end.
                lines.add("V " + tag + " " + msg);
            }

            @Override
            public void d(String tag, String msg) {
                lines.add("D " + tag + " " + msg);
            }

            @Override
            public void i(String tag, String msg) {
                lines.add("I " + tag + " " + msg);
            }

            @Override
            public void w(String tag, String msg) {
                lines.add("W " + tag + " " + msg);
            }

            @Override
            public void e(String tag, String msg) {
                lines.add("E " + tag + " " + msg);
            }
        });
        SessionFixture.initSdk();

        // Creating and releasing a session is enough to produce the expected log line.
        TcrSdk.getInstance().createTcrSession(TcrSessionConfig.builder().build()).release();

        // The list itself is the failure message, so a failure shows what was logged instead.
        assertTrue(lines.toString(), lines.contains("I [TCRLOG]TcrSessionImpl release"));
    }

    @Test
    public void initWithAPluginPathFailsWithoutAFileAndTheHashCheckRefusesAnyOther() throws Exception {
        // A path that does not exist fails with code 0, while a file that exists but is refused
        // fails with code 1.
        assertEquals(0, initWithPath(new File(tmp.getRoot(), "missing.zip")));
        File plugin = tmp.newFile("plugin.zip");
        // A four-byte file: enough to exist, yet not accepted.
        Files.write(plugin.toPath(), new byte[]{'P', 'K', 3, 4});
        assertEquals(1, initWithPath(plugin));
        // a directory has no hash either
        assertEquals(1, initWithPath(tmp.getRoot()));
        // After the failed inits, no session can be created.
        assertNull(TcrSdk.getInstance().createTcrSession(TcrSessionConfig.builder().build()));
    }

    /** init(ctx, path, cb) runs on the SDK's IO thread; returns the failure code, or -1 for a success. */
    private static int initWithPath(File path) throws InterruptedException {
        // A one-element array lets the anonymous callback write the result; the latch releases the
        // test thread and makes that write visible to it.
        final int[] code = new int[1];
        final CountDownLatch done = new CountDownLatch(1);
        TcrSdk.getInstance().init(RuntimeEnvironment.getApplication(), path.getAbsolutePath(), new AsyncCallback<Void>() {
            @Override
            public void onSuccess(Void v) {
                code[0] = -1;
                done.countDown();
            }

            @Override
            public void onFailure(int errCode, String msg) {
                code[0] = errCode;
                done.countDown();
            }
        });
        // A callback that never comes fails here after TIMEOUT_MS instead of hanging the test.
        assertTrue(done.await(SessionFixture.TIMEOUT_MS, TimeUnit.MILLISECONDS));
        return code[0];
    }
}
