/*
 * Turns each decoded video frame into a GL texture. renderFrame draws the frame into a
 * RenderTarget created on the first call and sized from that frame. When foveationEnabled is set,
 * it also feeds that texture through a shader pass, built once, into a side-by-side stereo output
 * texture, and returns whichever texture came last. The target and the pass are reused afterwards,
 * so later changes to frame size, width or height do not resize them. All GL calls need a current
 * context on the calling thread, and framebuffer 0 is bound again on return.
 */
package com.tencent.tcr.xr.hide.graphics;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import java.util.Collections;
import java.util.Locale;

import com.tencent.tcr.xr.hide.utils.XrLog;
import org.twebrtc.GlUtil;
import org.twebrtc.VideoFrame;

public class RenderPipelineManager {
    /**
     * Read on every call. Turning it on builds the pass on the next frame; turning it off returns
     * the plain target texture again and keeps the built pass.
     */
    public boolean foveationEnabled = false;
    public RenderTarget renderTarget;
    public FixedFoveatedRenderPass foveatedPass;
    /**
     * Handed to the foveation parameters and read only when the pass is first built, so set these
     * before foveation first takes effect.
     */
    public int width;
    public int height;

    public RenderPipelineManager() {
    }

    /**
     * The shared instance is created when this nested class is first touched. The public
     * constructor still allows separate instances, each with its own target and pass.
     */
    public static class SingletonHolder {
        public static final RenderPipelineManager INSTANCE = new RenderPipelineManager();
    }

    /**
     * The same Texture objects are returned on every call and overwritten by the next one.
     */
    public Texture renderFrame(final VideoFrame frame) {
        // 把VideoFrame绘制到renderTarget的纹理上
        if (this.renderTarget == null) {
            // Sized once from the first frame's rotated size; frames of another size are later
            // drawn into this same texture.
            XrLog.info("RenderPipeLineMgr", "renderFrameToTexture origin frame[" + frame.getRotatedWidth() + "x" + frame.getRotatedHeight() + "]");
            this.renderTarget = new RenderTarget(frame.getRotatedWidth(), frame.getRotatedHeight());
        }

        RenderTarget target = renderTarget;
        // 绑定rendertarget的framebuffer
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, target.framebuffer.framebufferId);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D, target.texture.getTextureId(), 0);
        // Clearing to transparent black first keeps areas the drawer does not cover from showing
        // the previous frame.
        GLES20.glClearColor(0, 0, 0, 0);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        // drawFrame draws into the bound framebuffer using the target's vertical-flip matrix.
        target.frameDrawer.drawFrame(frame, target.glDrawer, target.matrix);

        // The default framebuffer is rebound before the error check, so later drawing elsewhere
        // does not land in this texture.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        GlUtil.checkNoGLES2Error("renderVideoFrame");

        Texture tex = this.renderTarget.texture;

        if (foveationEnabled) {
            if (foveatedPass == null) {
                // Built on the first foveated frame from the width and height fields as they are
                // at that moment.
                foveatedPass = new FixedFoveatedRenderPass(tex);
                FixedFoveatedRenderPass.FoveationParams params = new FixedFoveatedRenderPass.FoveationParams(
                        width, height,
                        0.4f, 0.35f,
                        0.4f, 0.1f,
                        4f, 5f
                );
                XrLog.info("FixedFoveatedRenderPass","init() data=" + params);

                // The ratio literals appear directly in the formulas below instead of being read
                // from params, so changing the params values alone does not change the layout.
                float targetWidth = params.width;
                float targetHeight = params.height;
                // the outer area is aligned to kernel * 2 pixels
                double kernelX = 4.0;
                double alignX = kernelX * 2.0;
                // Example for X with targetWidth 1000: 1000 - 0.4*1000 = 600 is already a multiple
                // of 8, so centerSizeX = 1 - 600/1000 = 0.4.
                float centerSizeX = (float) (1.0 - Math.ceil((targetWidth - 0.4f * targetWidth) / alignX) * alignX / targetWidth);
                double kernelY = 5.0;
                double alignY = kernelY * 2.0;
                float centerSizeY = (float) (1.0 - Math.ceil((targetHeight - 0.35f * targetHeight) / alignY) * alignY / targetHeight);
                float outerWidth = targetWidth - centerSizeX * targetWidth;
                float outerHeight = targetHeight - centerSizeY * targetHeight;
                // Continuing the example, outerWidth is 600 and centerShiftX =
                // ceil(0.4*600/8)*8/600 = 240/600 = 0.4, which keeps the shift a whole multiple of
                // the alignment.
                float centerShiftX = (float) (Math.ceil(0.4f * outerWidth / alignX) * alignX / outerWidth);
                float centerShiftY = (float) (Math.ceil(0.1f * outerHeight / alignY) * alignY / outerHeight);
                // the center keeps full resolution, the outer area is shrunk by the kernel size
                float compressedWidth = (float) (centerSizeX + (1.0 - centerSizeX) / kernelX) * targetWidth;
                float compressedHeight = (float) (centerSizeY + (1.0 - centerSizeY) / kernelY) * targetHeight;
                // align to 32 pixels
                int optimizedWidth = (int) Math.ceil(compressedWidth / 32.0f) * 32;
                int optimizedHeight = (int) Math.ceil(compressedHeight / 32.0f) * 32;

                // The last two literals repeat kernelX and kernelY; changing one set without the
                // other makes the sizes above and the shader's EDGE_RATIO disagree.
                FixedFoveatedRenderPass.FoveationLayout fv = new FixedFoveatedRenderPass.FoveationLayout(
                        params.width,
                        params.height,
                        optimizedWidth,
                        optimizedHeight,
                        compressedWidth / optimizedWidth,
                        compressedHeight / optimizedHeight,
                        centerSizeX,
                        centerSizeY,
                        centerShiftX,
                        centerShiftY,
                        4.0f,
                        5.0f
                );

                XrLog.info("FixedFoveatedRenderPass", "init() fv=" + fv);

                // The input holds both eyes side by side. A size mismatch is only logged; the pass
                // is still built and used.
                if (fv.optimizedWidth * 2 != tex.width || fv.optimizedHeight != tex.height)  {
                    XrLog.error("FixedFoveatedRenderPass", String.format(Locale.ENGLISH,
                            "targetEye[%d,%d], optimizedEye[%d,%d] != Input[%d,%d]",
                            fv.targetWidth,
                            fv.targetHeight,
                            fv.optimizedWidth,
                            fv.optimizedHeight,
                            tex.width,
                            tex.height));
                }

                // final output texture for foveated eye centers
                foveatedPass.outputTexture = new Texture(false, Texture.TextureTarget.TEXTURE_2D,
                        0, fv.targetWidth * 2, fv.targetHeight);
                // The output texture is attached now, so each later draw only has to bind this
                // framebuffer.
                foveatedPass.framebuffer = new Framebuffer(foveatedPass.outputTexture);
                // Each output pixel picks an eye by uv.x. The two helpers map between the
                // side-by-side texture and per-eye UV, mirroring the right eye, so uv.x 0.75 gives
                // eye x 0.5. Per axis, main uses a linear center mapping between loBound and
                // hiBound and quadratic mappings outside them, then scales by EYE_SIZE_RATIO to
                // sample the compressed input. In the example, 0.42 and 0.82 map to about 0.191
                // and 0.918, so the 400 center pixels stay 400 of the 550. Locale.ENGLISH makes %f
                // print a dot, which GLSL needs.
                foveatedPass.passList = new RenderPassList(Collections.singletonList(tex),
                        String.format(Locale.ENGLISH,
                                        "precision highp float;\n" +
                                                "#define TARGET_RESOLUTION  vec2(%d, %d)\n" +
                                                "#define OPTIMIZED_RESOLUTION  vec2(%d, %d)\n" +
                                                "#define EYE_SIZE_RATIO  vec2(%f, %f)\n" +
                                                "#define CENTER_SIZE  vec2(%f, %f)\n" +
                                                "#define CENTER_SHIFT  vec2(%f, %f)\n" +
                                                "#define EDGE_RATIO  vec2(%f, %f)\n" +
                                                "vec2 TextureToEyeUV(vec2 textureUV, bool isRightEye) {\n" +
                                                "    return vec2((textureUV.x + float(isRightEye) * (1. - 2. * textureUV.x)) * 2., textureUV.y);\n" +
                                                "}\n" +
                                                "vec2 EyeToTextureUV(vec2 eyeUV, bool isRightEye) {\n" +
                                                "    return vec2(eyeUV.x / 2. + float(isRightEye) * (1. - eyeUV.x), eyeUV.y);\n" +
                                                "}\n",

                                        fv.targetWidth,
                                        fv.targetHeight,
                                        fv.optimizedWidth,
                                        fv.optimizedHeight,
                                        fv.eyeSizeRatioX,
                                        fv.eyeSizeRatioY,
                                        fv.centerSizeX,
                                        fv.centerSizeY,
                                        fv.centerShiftX,
                                        fv.centerShiftY,
                                        fv.edgeRatioX,
                                        fv.edgeRatioY)
                                + "precision highp float;\n" +
                                "uniform sampler2D tex0;\n" +
                                "varying vec2 uv;\n" +
                                "void main() {\n" +
                                "    bool isRightEye = uv.x > 0.5;\n" +
                                "    vec2 eyeUV = TextureToEyeUV(uv, isRightEye);\n" +
                                "    vec2 c0 = (1.0 - CENTER_SIZE) / 2.0;\n" +
                                "    vec2 c1 = (EDGE_RATIO - 1.0) * c0 * (CENTER_SHIFT + 1.0) / EDGE_RATIO;\n" +
                                "    vec2 c2 = (EDGE_RATIO - 1.0) * CENTER_SIZE + 1.0;\n" +
                                "    vec2 loBound = c0 * (CENTER_SHIFT + 1.0);\n" +
                                "    vec2 hiBound = c0 * (CENTER_SHIFT - 1.0) + 1.0;\n" +
                                "    vec2 underBound = vec2(eyeUV.x < loBound.x, eyeUV.y < loBound.y);\n" +
                                "    vec2 inBound = vec2(loBound.x < eyeUV.x && eyeUV.x < hiBound.x, loBound.y < eyeUV.y && eyeUV.y < hiBound.y);\n" +
                                "    vec2 overBound = vec2(eyeUV.x > hiBound.x, eyeUV.y > hiBound.y);\n" +
                                "    vec2 center = (eyeUV - c1) * EDGE_RATIO / c2;\n" +
                                "    vec2 loBoundC = c0 * (CENTER_SHIFT + 1.0) / c2;\n" +
                                "    vec2 hiBoundC = c0 * (CENTER_SHIFT - 1.0) / c2 + 1.0;\n" +
                                "    vec2 leftEdge = (-(c1 + c2 * loBoundC) / loBoundC + sqrt(((c1 + c2 * loBoundC) / loBoundC) * ((c1 + c2 * loBoundC) / loBoundC) + 4.0 * c2 * (1.0 - EDGE_RATIO) / (EDGE_RATIO * loBoundC) * eyeUV)) / (2.0 * c2 * (1.0 - EDGE_RATIO)) * (EDGE_RATIO * loBoundC);\n" +
                                "    vec2 rightEdge = (-(c2 - EDGE_RATIO * c1 - 2. * EDGE_RATIO * c2 + c2 * EDGE_RATIO * (1. - hiBoundC) + EDGE_RATIO) / (EDGE_RATIO * (1. - hiBoundC)) + sqrt(((c2 - EDGE_RATIO * c1 - 2. * EDGE_RATIO * c2 + c2 * EDGE_RATIO * (1. - hiBoundC) + EDGE_RATIO) / (EDGE_RATIO * (1. - hiBoundC))) * ((c2 - EDGE_RATIO * c1 - 2. * EDGE_RATIO * c2 + c2 * EDGE_RATIO * (1. - hiBoundC) + EDGE_RATIO) / (EDGE_RATIO * (1. - hiBoundC))) - 4. * ((c2 * EDGE_RATIO - c2) * (c1 - hiBoundC + hiBoundC * c2) / (EDGE_RATIO * (1. - hiBoundC) * (1. - hiBoundC)) - eyeUV * (c2 * EDGE_RATIO - c2) / (EDGE_RATIO * (1. - hiBoundC))))) / (2. * c2 * (EDGE_RATIO - 1.)) * (EDGE_RATIO * (1. - hiBoundC));\n" +
                                "    vec2 uncompressedUV = underBound * leftEdge + inBound * center + overBound * rightEdge;\n" +
                                "    gl_FragColor = texture2D(tex0, EyeToTextureUV(uncompressedUV * EYE_SIZE_RATIO, isRightEye));\n" +
                                "}"
                );
            }

            // Drawing runs on every foveated frame. If passList is null, the output texture is
            // still returned but is not drawn.
            if (foveatedPass.passList != null) {
                Framebuffer fbo = foveatedPass.framebuffer;
                RenderPassList list = foveatedPass.passList;
                // Program, target framebuffer and vertex attribute are set before clearing; the
                // attribute reads two floats per vertex from the list's buffer.
                list.shader.useProgram();
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fbo.framebufferId);
                GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, list.vertexBuffer);
                GLES20.glEnableVertexAttribArray(list.positionLocation);
                GLES20.glVertexAttribPointer(list.positionLocation, 2, GLES20.GL_FLOAT, false, 0, 0);
                GLES20.glClearColor(0, 0, 0, 0);
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
                // Culling or scissor state left by other drawing could drop or clip the quad, so
                // both are turned off here and not restored.
                GLES20.glDisable(GLES20.GL_CULL_FACE);
                GLES20.glDisable(GLES20.GL_SCISSOR_TEST);


                // The viewport spans the whole output texture, covering both eyes.
                GLES20.glViewport(0, 0, fbo.texture.width, fbo.texture.height);

                // Input i is bound to texture unit i and its sampler uniform gets i, so the single
                // input becomes unit 0. TEXTURE_2D binds as a 2D texture and any other type as an
                // external OES texture.
                for (int i = 0; i < list.inputs.size(); i++) {
                    GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + i);
                    Texture texture = list.inputs.get(i).first;
                    GLES20.glBindTexture(texture.type == Texture.TextureTarget.TEXTURE_2D ? GLES20.GL_TEXTURE_2D : GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texture.getTextureId());
                    GLES20.glUniform1i(list.inputs.get(i).second, i);
                }

                // Four vertices drawn as a triangle strip form one quad from the list's vertex
                // buffer.
                GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
                // The attribute, framebuffer and array buffer are reset; the program and viewport
                // are left as set here.
                GLES20.glDisableVertexAttribArray(list.positionLocation);
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
                GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
            }
            tex = foveatedPass.outputTexture;
        }

        return tex;
    }
}
