/*
 * Wraps one GL framebuffer object that renders into a given Texture through color attachment 0.
 * The constructor generates the object, attaches the texture, checks completeness and unbinds.
 * release deletes only the framebuffer object and leaves the texture to its owner.
 */
package com.tencent.tcr.xr.hide.graphics;

import android.opengl.GLES20;

import com.tencent.tcr.xr.hide.utils.XrLog;

public class Framebuffer {

    public int framebufferId;
    public final Texture texture;

    /**
     * Needs a current GL context and a texture that already has a GL id.
     */
    public Framebuffer(Texture texture) {
        this.texture = texture;
        // Set up the framebuffer with the texture as a color attachment.
        if (framebufferId == 0) {
            int[] buffer = new int[1];
            GLES20.glGenFramebuffers(1, buffer, 0);
            framebufferId = buffer[0];
        }
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebufferId);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D, texture.getTextureId(), 0);

        // Ensure framebuffer is complete
        int status = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER);
        // When incomplete, the error is logged and the constructor returns early, skipping the
        // unbind below, so this framebuffer stays bound and its id is kept.
        if (status != GLES20.GL_FRAMEBUFFER_COMPLETE) {
            XrLog.error("RenderState", "Framebuffer not complete, status: " + status);
            return;
        }

        // Unbind the framebuffer to prevent accidental rendering to it.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }


    public void release() {
        // Zeroing the id makes a second call do nothing.
        if (framebufferId != 0) {
            int[] buffers = new int[1];
            buffers[0] = framebufferId;
            GLES20.glDeleteFramebuffers(1, buffers, 0);
            framebufferId = 0;
        }
    }
}
