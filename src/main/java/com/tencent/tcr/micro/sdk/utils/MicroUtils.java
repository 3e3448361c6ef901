/*
 * Static Android helpers for the host app: immersive full-screen flags, a bytes-to-megabytes
 * label, a connectivity check, a restart that relaunches the launch activity and then kills every
 * process under the app's uid, a persistent random identity, display and version strings, short
 * labels for Volley errors, main-thread dispatch and APK install. The only value they persist is
 * the identity in the default shared preferences.
 */
package com.tencent.tcr.micro.sdk.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;

import com.android.volley.AuthFailureError;
import com.android.volley.ClientError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

import java.io.File;
import java.util.List;
import java.util.UUID;

public class MicroUtils {

    public static void hideSystemUi(@NonNull Activity activity) {
        hideSystemUi(activity.getWindow().getDecorView());
    }

    public static void hideSystemUi(@NonNull View decorView) {
        int hideNavigationBarFlag;
        // From KitKat the sticky immersive flag lets a swipe show the bars briefly before they
        // hide again without clearing the other flags; older releases get the same set without it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            //for new api versions.
            hideNavigationBarFlag = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        } else {
            hideNavigationBarFlag = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN;
        }
        decorView.setSystemUiVisibility(hideNavigationBarFlag);
    }

    public static String byteToMb(long bytes) {
        // Integer division truncates at each step and the value is held in hundredths of a MB; for
        // 1572864 bytes, kb is 1536, mb is 150 and the result is "1.50MB".
        long kb = bytes / 1024;
        long mb = kb * 100 / 1024;
        StringBuilder sb = new StringBuilder();
        // The two decimal digits are printed separately so that 105 shows as "1.05MB", not
        // "1.5MB".
        sb.append(mb / 100).append(".").append(mb % 100 / 10).append(mb % 10).append("MB");
        return sb.toString();
    }

    public static boolean isNetWorkConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        // False both when there is no active network and when it exists but is not connected.
        return info != null && info.isConnected();
    }

    public static void killAllProcesses(Context context) {
        try {
            int uid = Process.myUid();
            int currentPid = Process.myPid();
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> list = manager.getRunningAppProcesses();
            // Other processes sharing this uid are killed first; the current one is killed last,
            // after the loop, because nothing runs once it dies.
            for (ActivityManager.RunningAppProcessInfo info : list) {
                if (info.uid == uid) {
                    int pid = info.pid;
                    if (pid != currentPid) {
                        Process.killProcess(pid);
                    }
                }
            }
            Process.killProcess(Process.myPid());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void restartGame(Context context) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (intent != null) {
            // CLEAR_TASK needs NEW_TASK and drops the existing task's activities; the kill is
            // issued only after startActivity, and nothing happens when the package has no launch
            // intent.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(intent);
            MicroUtils.killAllProcesses(context);
        }
    }

    /**
     * 获取设备身份唯一标识符：首次调用时生成随机 UUID 并保存，之后返回保存的值
     */
    public static String getIdentity(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String identity = preferences.getString("identity", null);
        if (identity == null) {
            identity = UUID.randomUUID().toString();
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("identity", identity);
            // commit() writes synchronously, so the identity is on disk before it is returned and
            // later calls read the same value.
            editor.commit();
        }
        return identity;
    }

    public static String getActivityResolution(Activity activity) {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        // Width and height in pixels from the current display metrics, e.g. "1080x1920".
        return metrics.widthPixels + "x" + metrics.heightPixels;
    }

    public static String getVersionName(Context context) {
        PackageManager pm = context.getPackageManager();
        // Returned unchanged when the package lookup throws NameNotFoundException.
        String versionName = "0.0.0";
        try {
            versionName = pm.getPackageInfo(context.getPackageName(),
                    0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    public static String getErrorType(VolleyError exception) {
        // Kept when the error matches none of the listed types.
        String errorType = "unknownError";
        if (exception instanceof TimeoutError) {
            errorType = "timeoutError";
        } else if (exception instanceof ParseError) {
            errorType = "parseError";
            if (exception.networkResponse != null) {
                // A status code is appended only when a network response exists, e.g. a ParseError
                // with status 500 gives "parseError-500".
                errorType = "parseError-" + exception.networkResponse.statusCode;
            }
        } else if (exception instanceof NoConnectionError) {
            // NoConnectionError is a subclass of NetworkError in Volley, so this branch must stay
            // ahead of the NetworkError one or it would be labelled networkError.
            errorType = "noConnectionError";
        } else if (exception instanceof NetworkError) {
            errorType = "networkError";
            if (exception.networkResponse != null) {
                errorType = "networkError-" + exception.networkResponse.statusCode;
            }
        } else if (exception instanceof ClientError) {
            errorType = "clientError";
            if (exception.networkResponse != null) {
                errorType = "clientError-" + exception.networkResponse.statusCode;
            }
        } else if (exception instanceof AuthFailureError) {
            errorType = "authFailureError";
            if (exception.networkResponse != null) {
                errorType = "authFailureError-" + exception.networkResponse.statusCode;
            }
        }
        return errorType;
    }

    public static void runInMainThread(Runnable r, Handler handler) {
        // On the main looper the runnable runs synchronously before this returns; otherwise it is
        // queued on the given handler, whose looper decides where it runs.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            handler.post(r);
        }
    }

    public static void install(Activity activity, String path) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            startInstallN(activity, path);
        } else {
            startInstall(activity, path);
        }
    }

    private static void startInstall(Activity activity, String path) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse("file://" + path), "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }

    private static void startInstallN(Activity activity, String path) {
        // The authority packageName + ".provider" must match a FileProvider declared in the
        // manifest, and the path must lie under one of its configured roots, or getUriForFile
        // throws IllegalArgumentException.
        Uri fileUri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".provider",
                new File(path));
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Grants the installer temporary read access to the content URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setDataAndType(fileUri, "application/vnd.android.package-archive");
        activity.startActivity(intent);
    }
}
