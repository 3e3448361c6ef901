// Stand-in for the Monet super-resolution library (com.tencent.monet): a small Java replacement
// written for this project, no native code, no GL, no image work.
package com.tencent.monet.api;

import com.tencent.monet.api.inputstream.IMonetSurfaceInputStream;
import com.tencent.monet.api.module.IMonetSingleInputModule;
import com.tencent.monet.api.outputstream.IMonetSurfaceOutputStream;

/**
 * Makes a processor and, for the context it initialises, the streams and modules it runs.
 */
public interface IMonetProxyFactory {
    IMonetProcessor createMonetProcessor();

    IMonetSurfaceInputStream createSurfaceInputStream(MonetContext context);

    IMonetSurfaceOutputStream createSurfaceOutputStream(MonetContext context);

    /**
     * "MonetModuleChain" (a chain, also an IMonetModuleChain) or "MonetASRModule" (super
     * resolution); null for another name or a context that is gone.
     */
    IMonetSingleInputModule createSingleInputModule(MonetContext context, String moduleName);
}
