package com.steelkiwi.cropiwa.config;

/**
 * Stand-in for CropIwa's image configuration (not served): whether the image may be scaled and
 * moved under the crop area, and the scale limits relative to the size that fills the crop
 * area. apply() hands the values to the view.
 */
public class CropIwaImageViewConfig {
    private final Runnable onApply;
    private boolean scaleEnabled = true;
    private boolean translationEnabled = true;
    private float minScale = 0.7f;
    private float maxScale = 3f;

    public CropIwaImageViewConfig(Runnable onApply) {
        this.onApply = onApply;
    }

    public CropIwaImageViewConfig setImageScaleEnabled(boolean enabled) {
        scaleEnabled = enabled;
        return this;
    }

    public CropIwaImageViewConfig setImageTranslationEnabled(boolean enabled) {
        translationEnabled = enabled;
        return this;
    }

    public CropIwaImageViewConfig setMinScale(float scale) {
        minScale = scale;
        return this;
    }

    public CropIwaImageViewConfig setMaxScale(float scale) {
        maxScale = scale;
        return this;
    }

    public boolean isScaleEnabled() {
        return scaleEnabled;
    }

    public boolean isTranslationEnabled() {
        return translationEnabled;
    }

    public float getMinScale() {
        return minScale;
    }

    public float getMaxScale() {
        return maxScale;
    }

    public void apply() {
        onApply.run();
    }
}
