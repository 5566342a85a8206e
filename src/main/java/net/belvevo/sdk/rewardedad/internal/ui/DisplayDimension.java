package net.belvevo.sdk.rewardedad.internal.ui;

/**
 * Display size in pixels and its density, as DisplayResolver reads them from DisplayMetrics.
 */
public class DisplayDimension {
    private final int width;
    private final int height;
    private final float density;

    public DisplayDimension(int width, int height, float density) {
        this.width = width;
        this.height = height;
        this.density = density;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public float getDensity() {
        return density;
    }
}
