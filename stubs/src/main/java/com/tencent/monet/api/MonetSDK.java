// Stand-in for the Monet super-resolution library (com.tencent.monet): a small Java replacement
// written for this project, no native code, no GL, no image work.
package com.tencent.monet.api;

import android.content.Context;

/**
 * Entry point: initSDK once, then createMonetProxyFactory for the objects of a pipeline.
 */
public class MonetSDK {
    private static volatile Context applicationContext;

    private MonetSDK() {
    }

    public static void initSDK(Context context) {
        if (context != null) {
            Context app = context.getApplicationContext();
            applicationContext = app != null ? app : context;
        }
    }

    /**
     * A factory, or null before initSDK.
     */
    public static IMonetProxyFactory createMonetProxyFactory() {
        Context context = applicationContext;
        return context == null ? null : new MonetProxyFactory(context);
    }
}
