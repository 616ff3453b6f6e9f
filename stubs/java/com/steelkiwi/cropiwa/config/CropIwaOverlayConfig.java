package com.steelkiwi.cropiwa.config;

import com.steelkiwi.cropiwa.AspectRatio;

/**
 * Stand-in for CropIwa's overlay configuration (not served): the crop area's aspect ratio and
 * whether a grid is drawn in it. apply() hands the values to the view. The stand-in's crop area
 * is always fixed, which is what the app asks for with setDynamicCrop(false).
 */
public class CropIwaOverlayConfig {
    private final Runnable onApply;
    private AspectRatio aspectRatio = new AspectRatio(1, 1);
    private boolean drawGrid = true;

    public CropIwaOverlayConfig(Runnable onApply) {
        this.onApply = onApply;
    }

    public CropIwaOverlayConfig setAspectRatio(AspectRatio ratio) {
        aspectRatio = ratio;
        return this;
    }

    public CropIwaOverlayConfig setDynamicCrop(boolean enabled) {
        return this;
    }

    public CropIwaOverlayConfig setShouldDrawGrid(boolean draw) {
        drawGrid = draw;
        return this;
    }

    public AspectRatio getAspectRatio() {
        return aspectRatio;
    }

    public boolean shouldDrawGrid() {
        return drawGrid;
    }

    public void apply() {
        onApply.run();
    }
}
