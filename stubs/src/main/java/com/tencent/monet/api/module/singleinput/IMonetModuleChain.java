// Stand-in for the Monet super-resolution library (com.tencent.monet): a small Java replacement
// written for this project, no native code, no GL, no image work.
package com.tencent.monet.api.module.singleinput;

import com.tencent.monet.api.module.IMonetSingleInputModule;

/**
 * A module that runs its added modules one after the other.
 */
public interface IMonetModuleChain {
    void addSingleModule(IMonetSingleInputModule module);
}
