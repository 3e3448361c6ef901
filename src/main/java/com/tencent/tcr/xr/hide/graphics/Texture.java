/*
 * Holds a GL texture id with its size and target kind. The five-argument constructor either adopts
 * an existing id when fromGl is true or allocates an empty RGBA 2D texture of the given size.
 * release deletes whichever id it holds and zeroes the id and the size.
 */
package com.tencent.tcr.xr.hide.graphics;

import android.opengl.GLES20;

import org.twebrtc.GlUtil;

public class Texture {
    /**
     * RenderPipelineManager binds TEXTURE_2D as GL_TEXTURE_2D and any other value as an external
     * OES texture.
     */
    public enum TextureTarget
    {
        TEXTURE_2D,
        TEXTURE_OSE
    }
    public final TextureTarget type;
    public int width;
    public int height;
    public int textureId;
    public Texture(boolean fromGl, TextureTarget type, int textureId, int w, int h) {
        this.type = type;
        this.textureId = textureId;
        this.width = w;
        this.height = h;

        // When allocating, the textureId argument is ignored and the storage is always
        // GL_TEXTURE_2D, whatever type says.
        if (!fromGl) {
            // Create a new texture and allocate it with the specified
            // dimensions.
            this.textureId = GlUtil.generateTexture(GLES20.GL_TEXTURE_2D);
            // This leaves unit 0 active as a side effect.
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.textureId);

            // Null data reserves w*h RGBA bytes whose contents are undefined until drawn.
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, w, h, 0,
                    GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
            // Unbinding keeps later binds on unit 0 from changing this texture.
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        }
    }

    public Texture(int w, int h) {
        this(false, TextureTarget.TEXTURE_2D, 0, w, h);
    }

    public int getTextureId() {
        return textureId;
    }


    /**
     * Adopted ids are deleted too; the zeroed id makes a second call do nothing.
     */
    public void release() {
        if (textureId != 0) {
            int[] textures = new int[1];
            textures[0] = textureId;
            GLES20.glDeleteTextures(1, textures, 0);
            textureId = 0;
            width = 0;
            height = 0;
        }
    }


    @Override
    public String toString() {
        return "Texture{" +
                "mType=" + type +
                ", mTextureId=" + textureId +
                ", mWidth=" + width +
                ", mHeight=" + height +
                '}';
    }
}
