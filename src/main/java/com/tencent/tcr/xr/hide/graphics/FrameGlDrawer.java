/*
 * Draws the frame by sampling texture unit 0 through a texture coordinate that the vertex shader
 * multiplies by tex_mat, while clip-space positions pass through unchanged. drawRgb sets up the
 * shader, texture, matrix and both attribute arrays, then draws four vertices and unbinds its
 * state again. The GlShader is the only state that lasts between calls. release frees it, and the
 * next drawRgb builds a new one.
 */
package com.tencent.tcr.xr.hide.graphics;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import org.twebrtc.GlShader;
import org.twebrtc.RendererCommon;

/**
 * Draws a frame's RGB texture as one quad into the given viewport of whatever framebuffer is bound,
 * with the texture matrix VideoFrameDrawer passes in. The program is built at the first draw; all
 * calls must run on the GL thread.
 */
public class FrameGlDrawer implements RendererCommon.GlDrawer {

    /**
     * in_tc is declared vec4 but each vertex gets only two floats, so GL fills z with 0 and w with
     * 1; that w of 1 lets the translation column of tex_mat take effect.
     */
    private static final String VERTEX_SHADER =
            "attribute vec4 in_pos;\n" +
            "attribute vec4 in_tc;\n" +
            "uniform mat4 tex_mat;\n" +
            "varying vec2 tc;\n" +
            "void main() {\n" +
            "    gl_Position = in_pos;\n" +
            "    tc = (tex_mat * in_tc).xy;\n" +
            "}\n";

    private static final String FRAGMENT_SHADER =
            "precision mediump float;\n" +
            "varying vec2 tc;\n" +
            "uniform sampler2D tex;\n" +
            "void main() {\n" +
            "    gl_FragColor = texture2D(tex, tc);\n" +
            "}\n";

    // The whole viewport in clip space and the matching texture coordinates, as a triangle strip.
    private static final FloatBuffer POSITIONS = floatBuffer(new float[]{-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f});
    /**
     * Pairs up with POSITIONS vertex by vertex before tex_mat applies, so clip corner (-1,-1)
     * samples (0,0) and (1,1) samples (1,1).
     */
    private static final FloatBuffer TEX_COORDS = floatBuffer(new float[]{0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f});

    /**
     * Null until the first drawRgb and again after release.
     */
    private GlShader shader;

    /**
     * GL reads client-side arrays straight from memory, so the floats go into a direct buffer in
     * native byte order at 4 bytes each, e.g. 8 floats take 32 bytes; the position goes back to 0
     * so reading starts at the first float.
     */
    private static FloatBuffer floatBuffer(float[] values) {
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values);
        buffer.position(0);
        return buffer;
    }

    @Override
    public void drawRgb(int textureId, float[] texMatrix, int frameWidth, int frameHeight, int viewportX,
            int viewportY, int viewportWidth, int viewportHeight) {
        // Built lazily because a GlShader needs the current GL context, which exists only on the
        // GL thread during a draw.
        if (shader == null) {
            shader = new GlShader(VERTEX_SHADER, FRAGMENT_SHADER);
        }
        shader.useProgram();
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        // Sampler value 0 matches the GL_TEXTURE0 unit activated above.
        GLES20.glUniform1i(shader.getUniformLocation("tex"), 0);
        // transpose is false, so texMatrix is read in GL's column-major order.
        GLES20.glUniformMatrix4fv(shader.getUniformLocation("tex_mat"), 1, false, texMatrix, 0);
        // The vertices come from client memory, so no array buffer may be bound.
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        int posLocation = shader.getAttribLocation("in_pos");
        int tcLocation = shader.getAttribLocation("in_tc");
        GLES20.glEnableVertexAttribArray(posLocation);
        GLES20.glVertexAttribPointer(posLocation, 2, GLES20.GL_FLOAT, false, 0, POSITIONS);
        GLES20.glEnableVertexAttribArray(tcLocation);
        GLES20.glVertexAttribPointer(tcLocation, 2, GLES20.GL_FLOAT, false, 0, TEX_COORDS);
        GLES20.glViewport(viewportX, viewportY, viewportWidth, viewportHeight);
        // Four strip vertices form two triangles that cover the whole viewport.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        // Disabling the attributes and unbinding the texture keeps later GL code on this thread
        // from drawing with this quad's arrays or texture.
        GLES20.glDisableVertexAttribArray(posLocation);
        GLES20.glDisableVertexAttribArray(tcLocation);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }

    @Override
    public void release() {
        if (shader != null) {
            // Nulling after release makes a second release do nothing and makes the next drawRgb
            // rebuild the program.
            shader.release();
            shader = null;
        }
    }
}
