/*
 * Builds a full-screen pass from a caller's fragment shader and a fixed vertex shader. The
 * constructor compiles both shaders and looks up the position attribute once. It pairs each input
 * texture with the location of its sampler uniform, then uploads the quad into a GL array buffer.
 * Drawing code reads the public fields afterwards, so the constructor has to run on the GL thread
 * with a current context.
 */
package com.tencent.tcr.xr.hide.graphics;

import android.opengl.GLES20;
import android.util.Pair;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

import org.twebrtc.GlShader;

/**
 * A full-screen pass: the given fragment shader runs over one quad, reading input i through the
 * sampler uniform "tex" + i and the texture coordinate varying "uv" (0..1, origin bottom left).
 * Build and use on the GL thread.
 */
public class RenderPassList {

    private static final String VERTEX_SHADER =
            "attribute vec2 in_pos;\n" +
            "varying vec2 uv;\n" +
            "void main() {\n" +
            "    uv = in_pos * 0.5 + 0.5;\n" +
            "    gl_Position = vec4(in_pos, 0.0, 1.0);\n" +
            "}\n";

    public GlShader shader;
    /**
     * GL buffer holding the quad as 4 vertices of 2 floats, drawn as a triangle strip; read through
     * the attribute at positionLocation.
     */
    public int vertexBuffer;
    public int positionLocation;
    /**
     * Each input texture with the location of its sampler uniform.
     */
    public final List<Pair<Texture, Integer>> inputs = new ArrayList<>();

    public RenderPassList(List<Texture> inputs, String fragmentShaderSource) {
        shader = new GlShader(VERTEX_SHADER, fragmentShaderSource);
        positionLocation = shader.getAttribLocation("in_pos");
        for (int i = 0; i < inputs.size(); i++) {
            // Input i is paired with the uniform named "tex" followed by i, so the third input in
            // the list pairs with tex2.
            this.inputs.add(new Pair<>(inputs.get(i), shader.getUniformLocation("tex" + i)));
        }

        float[] quad = {-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f};
        FloatBuffer data = ByteBuffer.allocateDirect(quad.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        data.put(quad);
        data.position(0);
        int[] buffers = new int[1];
        GLES20.glGenBuffers(1, buffers, 0);
        vertexBuffer = buffers[0];
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBuffer);
        // 8 floats at 4 bytes each upload 32 bytes; STATIC_DRAW fits because the quad never
        // changes, and binding 0 afterwards leaves no array buffer bound for later client-memory
        // attribute pointers.
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, quad.length * 4, data, GLES20.GL_STATIC_DRAW);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
    }
}
