// Stand-in for the WebRTC library (org.twebrtc): a small Java replacement written for this project,
// no native code, no GL, no real media.
package org.twebrtc;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A shader program made of a vertex and a fragment source. The stand-in compiles nothing: the
 * program gets a number, and each uniform or attribute name its own location in the order first
 * asked.
 */
public class GlShader {
    private static final AtomicInteger NEXT_PROGRAM = new AtomicInteger(0);

    private final String vertexSource;
    private final String fragmentSource;
    private final Map<String, Integer> locations = new HashMap<>();
    private int program;

    public GlShader(String vertexSource, String fragmentSource) {
        if (vertexSource == null || fragmentSource == null) {
            throw new IllegalArgumentException("shader source is null");
        }
        this.vertexSource = vertexSource;
        this.fragmentSource = fragmentSource;
        this.program = NEXT_PROGRAM.incrementAndGet();
    }

    public int getUniformLocation(String label) {
        return locationOf("u:", label);
    }

    public int getAttribLocation(String label) {
        return locationOf("a:", label);
    }

    public void useProgram() {
        if (program == 0) {
            throw new IllegalStateException("The program has been released");
        }
    }

    public void release() {
        program = 0;
    }

    private synchronized int locationOf(String kind, String label) {
        if (program == 0) {
            throw new IllegalStateException("The program has been released");
        }
        String source = kind.equals("a:") ? vertexSource : vertexSource + fragmentSource;
        // A label is found by a plain substring test of the source, so a name that appears only in
        // a comment or inside a longer name still gets a location; GL looks up only active
        // variables of the linked program.
        if (!source.contains(label)) {
            throw new RuntimeException("Could not locate '" + label + "' in program");
        }
        Integer location = locations.get(kind + label);
        if (location == null) {
            location = locations.size();
            locations.put(kind + label, location);
        }
        return location;
    }
}
