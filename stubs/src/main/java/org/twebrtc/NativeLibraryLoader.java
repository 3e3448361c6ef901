// Stand-in for the WebRTC library (org.twebrtc): a small Java replacement written for this project,
// no native code, no GL, no real media.
package org.twebrtc;

/**
 * Loads a native library by name. The stand-in has no native code, so it keeps the loader it is
 * given and never needs to call it.
 */
public interface NativeLibraryLoader {
    boolean load(String name);
}
