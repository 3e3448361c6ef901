// Stand-in for the Monet super-resolution library (com.tencent.monet): a small Java replacement
// written for this project, no native code, no GL, no image work.
package com.tencent.monet.api.module;

/**
 * A processing step with one input.
 */
public interface IMonetSingleInputModule {
}
