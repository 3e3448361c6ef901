/*
 * Describes the fixed-foveated-rendering pass and its layout data: FoveationParams holds what one
 * eye asks for, and FoveationLayout holds the sizes and ratios computed from it. The pass object
 * carries the output texture, framebuffer and pass list used to expand both eyes. Both nested
 * classes are value holders that can't change after construction, and each toString prints every
 * field in a fixed Locale.ENGLISH format.
 */
package com.tencent.tcr.xr.hide.graphics;

import java.util.Locale;

/**
 * Fixed foveated rendering: the server sends each eye with its outer area shrunk
 * (FoveationLayout); this pass expands both eyes of the input texture back to the target size into
 * outputTexture (2 * targetWidth x targetHeight, eyes side by side) through framebuffer. The
 * output, framebuffer and passList are set up by RenderPipelineManager on the GL thread.
 */
public class FixedFoveatedRenderPass {

    /**
     * These three public fields start null and are assigned from outside after construction, so
     * read them only once that setup has run.
     */
    public Texture outputTexture;
    public Framebuffer framebuffer;
    public RenderPassList passList;

    public FixedFoveatedRenderPass(Texture input) {
    }

    /**
     * Inputs of the layout: one eye's target size, and the center size, center shift and edge
     * ratio asked for on each axis.
     */
    public static class FoveationParams {
        /**
         * width and height are one eye's target size in pixels; the output texture is twice width
         * wide because both eyes sit side by side.
         */
        public final int width;
        public final int height;
        public final float centerSizeX;
        public final float centerSizeY;
        public final float centerShiftX;
        public final float centerShiftY;
        public final float edgeRatioX;
        public final float edgeRatioY;

        public FoveationParams(int width, int height, float centerSizeX, float centerSizeY, float centerShiftX,
                float centerShiftY, float edgeRatioX, float edgeRatioY) {
            this.width = width;
            this.height = height;
            this.centerSizeX = centerSizeX;
            this.centerSizeY = centerSizeY;
            this.centerShiftX = centerShiftX;
            this.centerShiftY = centerShiftY;
            this.edgeRatioX = edgeRatioX;
            this.edgeRatioY = edgeRatioY;
        }

        @Override
        public String toString() {
            // Locale.ENGLISH keeps the decimal point a '.' whatever the device locale, so 0.5
            // prints as 0.500000 rather than 0,500000.
            return String.format(Locale.ENGLISH, "FoveationParams{width=%d, height=%d, centerSize=(%f,%f), "
                            + "centerShift=(%f,%f), edgeRatio=(%f,%f)}", width, height, centerSizeX, centerSizeY,
                    centerShiftX, centerShiftY, edgeRatioX, edgeRatioY);
        }
    }

    /**
     * The layout computed from FoveationParams: one eye's target size, its optimized (foveated,
     * 32-aligned) size, the share of the optimized size the eye fills, and the aligned center size,
     * center shift and edge ratio.
     */
    public static class FoveationLayout {
        public final int targetWidth;
        public final int targetHeight;
        /**
         * The optimized size is one shrunk eye as sent, aligned to a multiple of 32, and
         * eyeSizeRatio is the share of it the eye's content fills; content 1000 wide in an
         * optimized width of 1024, for example, gives about 0.977.
         */
        public final int optimizedWidth;
        public final int optimizedHeight;
        public final float eyeSizeRatioX;
        public final float eyeSizeRatioY;
        /**
         * These are the aligned values, so they can differ slightly from the ones requested in
         * FoveationParams.
         */
        public final float centerSizeX;
        public final float centerSizeY;
        public final float centerShiftX;
        public final float centerShiftY;
        public final float edgeRatioX;
        public final float edgeRatioY;

        public FoveationLayout(int targetWidth, int targetHeight, int optimizedWidth, int optimizedHeight,
                float eyeSizeRatioX, float eyeSizeRatioY, float centerSizeX, float centerSizeY, float centerShiftX,
                float centerShiftY, float edgeRatioX, float edgeRatioY) {
            this.targetWidth = targetWidth;
            this.targetHeight = targetHeight;
            this.optimizedWidth = optimizedWidth;
            this.optimizedHeight = optimizedHeight;
            this.eyeSizeRatioX = eyeSizeRatioX;
            this.eyeSizeRatioY = eyeSizeRatioY;
            this.centerSizeX = centerSizeX;
            this.centerSizeY = centerSizeY;
            this.centerShiftX = centerShiftX;
            this.centerShiftY = centerShiftY;
            this.edgeRatioX = edgeRatioX;
            this.edgeRatioY = edgeRatioY;
        }

        @Override
        public String toString() {
            // Uses the same fixed-locale formatting as FoveationParams, so logs of both read alike
            // on any device.
            return String.format(Locale.ENGLISH, "FoveationLayout{target=[%d,%d], optimized=[%d,%d], "
                            + "eyeSizeRatio=(%f,%f), centerSize=(%f,%f), centerShift=(%f,%f), edgeRatio=(%f,%f)}",
                    targetWidth, targetHeight, optimizedWidth, optimizedHeight, eyeSizeRatioX, eyeSizeRatioY,
                    centerSizeX, centerSizeY, centerShiftX, centerShiftY, edgeRatioX, edgeRatioY);
        }
    }
}
