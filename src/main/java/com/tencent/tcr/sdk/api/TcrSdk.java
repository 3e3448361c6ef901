/*
 * Holds the process-wide SDK state. init either uses the plugin classes already on the SDK's own
 * class loader (empty url) or, on the IO executor, checks, unpacks and loads a plugin archive
 * through a DexClassLoader. Every later call into the plugin entry class goes through ReflectUtils
 * with the class loader that init chose. createTcrSession and createTcrRenderView therefore return
 * null until initSuccess has set mInited. initSuccess also creates the one shared EglBase, and
 * createTcrSession keeps at most one live session by releasing the previous one.
 */
package com.tencent.tcr.sdk.api;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.UiThread;

import com.tencent.component.utils.LogUtils;
import com.tencent.component.utils.SecurityUtils;
import com.tencent.tcr.sdk.api.config.TcrSessionConfig;
import com.tencent.tcr.sdk.hide.TcrLogProxy;
import com.tencent.tcr.sdk.hide.ThreadManager;
import com.tencent.tcr.sdk.hide.loader.PluginLoader;
import com.tencent.tcr.sdk.plugin.impl.TcrSdkPlugin;
import com.tencent.tcr.utils.FileUtil;
import com.tencent.tcr.utils.ReflectUtils;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.lang.reflect.Modifier;

import org.twebrtc.EglBase;

/**
 * An overall manageable tcr sdk.
 */
public class TcrSdk {

    private static final String TAG = "TcrSdk";

    /**
     * Loader that resolves CLS_TCR_SDK_PLUGIN in every reflective call. It is the SDK's own class
     * loader when the plugin is built in, or a DexClassLoader over the unpacked plugin.
     */
    private ClassLoader mDexClassLoader;
    /**
     * Set only at the end of initSuccess. It makes repeated init calls succeed at once and gates
     * session and view creation.
     */
    private boolean mInited = false;
    private Context mContext;
    private TcrLogProxy mTcrLogProxy;
    private TcrLogger mTcrLogger;
    /**
     * Stays null when the plugin is built in, so createTcrSession then passes an empty lib
     * directory string.
     */
    private PluginLoader mPlugin;
    /**
     * The single session handed out; each createTcrSession releases and replaces it.
     */
    private TcrSession mSession;
    /**
     * Created on the first successful init and then kept; getEGLContext exposes its context.
     */
    private EglBase mEglBase;

    /**
     * Fully qualified name of the plugin entry class. Its public static init, createTcrSession and
     * createTcrRenderView methods are invoked by reflection with a null receiver.
     */
    private static final String CLS_TCR_SDK_PLUGIN = "com.tencent.tcr.sdk.plugin.impl.TcrSdkPlugin";

    // Static singleton holder
    public static final class SingletonHolder {
        /**
         * Holder idiom: INSTANCE is built when SingletonHolder is first loaded, and class
         * initialisation makes that thread-safe without locking. The annotation suppresses the
         * lint warning about a static object holding a Context; init stores only the application
         * context.
         */
        @SuppressLint("StaticFieldLeak")
        private static final TcrSdk INSTANCE = new TcrSdk();

        private SingletonHolder() {
        }

        public static TcrSdk getInstance() {
            return INSTANCE;
        }
    }

    /**
     * A static factory method used to get TcrSdk singleton.
     * @return TcrSdk singleton instance.
     */
    public static TcrSdk getInstance() {
        return SingletonHolder.getInstance();
    }

    /**
     * Singleton constructor.
     */
    private TcrSdk() {
    }

    // Returns the plugin download url, or null when no plugin url is configured.
    public static String getPluginUrl() {
        String cssFolderUrl = "";

        if (TextUtils.isEmpty(cssFolderUrl)) {
            return null;
        }

        return "https://plugins.example/tcrsdk/plugins/";
    }

    /**
     * A logger set before init is kept and handed to the log proxy that init creates.
     */
    public void setLogger(TcrLogger tcrLogger) {
        mTcrLogger = tcrLogger;
        if (mTcrLogProxy != null) {
            mTcrLogProxy.setTcrLogger(tcrLogger);
        }
    }

    /**
     * Init tcr plugin.
     * @param context Application context.
     * @param url  path of the plugin archive. Just keep it empty if you want to integrate manually.
     * @param callback TcrSdk init callback.
     */
    public synchronized void init(@NonNull final Context context, String url, @NonNull final AsyncCallback<Void> callback) {
        // A repeated init after success reports success at once on the caller's thread and loads
        // nothing again.
        if (mInited) {
            callback.onSuccess(null);
            return;
        }

        // Keeping the application context stops the singleton from holding on to an Activity.
        mContext = context.getApplicationContext();
        mTcrLogProxy = new TcrLogProxy();
        mTcrLogProxy.setTcrLogger(mTcrLogger);
        // Installed before any logging, so the version line and all later SDK logs reach the app's
        // logger.
        LogUtils.setProxy(mTcrLogProxy);
        LogUtils.i(TAG, "version=2.5.3, plugin=, time=20230314_2225, git=5c8d1dad, level=4, base_version=0.3.3.1");

        // An empty or null url means the plugin classes are linked into the app. That path runs
        // synchronously, so the callback fires before init returns.
        if (TextUtils.isEmpty(url)) {
            Class<?> clz = null;
            try {
                // The class literal cannot raise this checked exception; the guard keeps the handler valid.
                if (false) {
                    throw new ClassNotFoundException();
                }
                clz = TcrSdkPlugin.class;
            } catch (ClassNotFoundException e) {
                LogUtils.e(TAG, "init() TcrSdkPlugin ClassNotFound");
            }

            if (clz == null) {
                callback.onFailure(0, null);
            } else {
                // Built-in case: reflective calls resolve the entry class through the SDK's own
                // loader.
                mDexClassLoader = getClass().getClassLoader();
                initSuccess(mContext, callback);
            }
        } else {
            // Archive case: the file checks, unzip and class loading run on the IO executor, so
            // the callback arrives on that thread, not on the caller's.
            ThreadManager.getIoExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    loadPlugin(mContext, url, callback);
                }
            });
        }
    }

    /**
     * Create TcrRenderView
     * @param context Application context.
     * @param session TcrSession
     * @param tcrRenderViewType TcrRenderViewType
     * @return TcrRenderView
     * @throws IllegalStateException IllegalState
     */
    @UiThread
    public synchronized TcrRenderView createTcrRenderView(@NonNull Context context, @NonNull TcrSession session,
                                                          @NonNull TcrRenderViewType tcrRenderViewType) throws IllegalStateException {
        // Returns null rather than throwing when init has not completed, including while an
        // asynchronous init is still running.
        if (!mInited) {
            LogUtils.w(TAG, "createTcrRenderView() !mInited");
            return null;
        }

        // Static call of the plugin's public createTcrRenderView on the class resolved through
        // mDexClassLoader.
        return (TcrRenderView) ReflectUtils.invokeMethod(CLS_TCR_SDK_PLUGIN,
                "createTcrRenderView",
                new Class[]{Context.class, TcrSession.class, TcrRenderViewType.class},
                null,
                new Object[]{context, session, tcrRenderViewType},
                Modifier.PUBLIC, mDexClassLoader);
    }

    /**
     * Create an tcr session which can set, init and start.
     * @param tcrSessionConfig TcrSessionConfig
     * @return TcrSession
     */
    @UiThread
    public synchronized TcrSession createTcrSession(TcrSessionConfig tcrSessionConfig) {
        if (!mInited) {
            LogUtils.w(TAG, "createTcrSession() !mInited");
            return null;
        }

        // Only one session is kept. The old one is released before the new one replaces it, so
        // anyone still holding the previous reference has a released session.
        if (mSession != null) {
            LogUtils.i(TAG, "createTcrSession() release session");
            mSession.release();
        }

        // Passes the lib directory of the loaded plugin archive, or an empty string when no
        // archive was loaded.
        mSession = (TcrSession) ReflectUtils.invokeMethod(CLS_TCR_SDK_PLUGIN,
                "createTcrSession",
                new Class[]{TcrSessionConfig.class, String.class},
                null,
                new Object[]{tcrSessionConfig, mPlugin == null ? "" : mPlugin.getLibDir()},
                Modifier.PUBLIC, mDexClassLoader);
        return mSession;
    }

    /**
     * Get app context
     * @return Context
     */
    @NonNull
    public Context getContext() {
        return mContext;
    }

    /**
     * Get the SDK's EGL context, which the sessions' EGL contexts share. Valid after init() succeeded.
     * @return EglBase.Context, null before init()
     */
    public EglBase.Context getEGLContext() {
        return mEglBase == null ? null : mEglBase.getEglBaseContext();
    }

    /**
     * Get current session
     * @return TcrSession
     */
    public TcrSession getCurrentSession() {
        return mSession;
    }

    /**
     * Load tcr plugin.
     * @param file  Plugin file path.
     * @return Whether the plugin loaded successfully.
     */
    private synchronized boolean loadPlugin(File file) {
        LogUtils.d(TAG, "load plugin:" + file.getAbsolutePath());
        mPlugin = new PluginLoader(file);

        // For a valid unpacked directory, a DexClassLoader replaces mDexClassLoader. It reads the
        // plugin's dex path, writes optimized output to its odex directory and uses the app class
        // loader as parent.
        if (mPlugin.isValid()) {
            LogUtils.d(TAG, "dex path:" + mPlugin.getDexPath());
            mDexClassLoader = new DexClassLoader(mPlugin.getDexPath(), mPlugin.getOdxDir(), null,
                    mContext.getClassLoader());
            LogUtils.d(TAG, "load plugin success.");
            return true;
        }

        // An invalid directory is cleaned, so the caller's next step can unpack the archive
        // afresh.
        mPlugin.clean();
        return false;
    }

    /**
     * <p>Load the TCR plug-in from the given archive path.<p/>
     *
     * @param context  The application context.
     * @param url      Path of the plug-in archive.
     * @param callback An asynchronous callback used to do some procedures after initialization
     *                 is completed.
     */
    private void loadPlugin(@NonNull Context context, @NonNull String url,
                            @NonNull AsyncCallback<Void> callback) {
        // Failure codes reported through the callback: 0 archive missing, 1 hash check failed, 2
        // plugin directory could not be created, 3 unzip failed, 4 load still failed after a fresh
        // unzip.
        File pluginFile = new File(url);
        if (!pluginFile.exists()) {
            LogUtils.w(TAG, "pluginFile not exists:" + url);
            callback.onFailure(0, "pluginFile not exists：" + url);
            return;
        }

        String hash = SecurityUtils.digest(pluginFile);
        if (!"".equals(hash)) {
            LogUtils.w(TAG, "plugin hash no correct:" + pluginFile.getAbsolutePath());
            callback.onFailure(1,
                    "plugin hash no correct:" + pluginFile.getAbsolutePath());
            return;
        }

        File pluginDir = getPluginParent(context);
        // mkdir creates only the last path level, which is enough because the parent is the app's
        // files directory.
        if (!pluginDir.exists() && !pluginDir.mkdir()) {
            LogUtils.e(TAG, "mkdir failed:" + pluginDir.getAbsolutePath());
            callback.onFailure(2,
                    "mkdir failed: " + pluginDir.getAbsolutePath());
            return;
        }

        File installDir = new File(pluginDir, "");

        // A plugin unpacked on an earlier run is reused without unzipping. If it fails to load,
        // loadPlugin(File) has already cleaned it and the archive is unpacked again below.
        if (installDir.exists() && loadPlugin(installDir)) {
            LogUtils.i(TAG, "loadPlugin() exist");
            initSuccess(context, callback);
            return;
        }

        boolean unzipSuccess = unzip(url, installDir);
        if (!unzipSuccess) {
            LogUtils.w(TAG, "cannot unzip plugin" + pluginFile.getAbsolutePath());
            callback.onFailure(3,
                    "cannot unzip plugin");
            return;
        }

        // Second and last load attempt, on the freshly unpacked files.
        if (loadPlugin(installDir)) {
            LogUtils.i(TAG, "loadPlugin() unzip");
            initSuccess(context, callback);
            return;
        }

        LogUtils.e(TAG, "install plugin failed.");
        callback.onFailure(4, "install plugin failed.");
    }

    /**
     * Plugins are unpacked into the tcr_plugins folder of the app's private files directory.
     */
    private static File getPluginParent(Context context) {
        File filesDir = context.getFilesDir();
        return new File(filesDir, "tcr_plugins");
    }

    /**
     * Returns false without touching destDir when the archive no longer exists; otherwise returns
     * the result of FileUtil.unZipFolder.
     */
    private boolean unzip(String srcPath, File destDir) {
        File src = new File(srcPath);
        if (!src.exists()) {
            LogUtils.d(TAG, "src not exists:" + srcPath);
            return false;
        }
        return FileUtil.unZipFolder(src.getAbsolutePath(), destDir.getAbsolutePath());
    }

    /**
     * Runs on the caller's thread for a built-in plugin and on the IO thread for an archive. The
     * plugin's static init runs before mInited turns true, so no session can be created against a
     * plugin that has not been initialised.
     */
    private synchronized void initSuccess(Context context, AsyncCallback<Void> callback) {
        LogUtils.d(TAG, "init success.");
        ReflectUtils.invokeMethod(CLS_TCR_SDK_PLUGIN,
                "init", new Class[]{Context.class}, null,
                new Object[]{context}, Modifier.PUBLIC, mDexClassLoader);
        // Guarded so a repeated initSuccess keeps the existing EGL context that sessions may
        // already share. EglBase.create(null, CONFIG_RGBA) makes a root context with no shared
        // parent.
        if (mEglBase == null) {
            mEglBase = EglBase.create(null, EglBase.CONFIG_RGBA);
        }
        mInited = true;

        if (callback != null) {
            callback.onSuccess(null);
        }
    }

}
