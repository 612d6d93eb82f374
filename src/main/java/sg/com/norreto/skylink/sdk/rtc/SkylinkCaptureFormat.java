/*
 * Holds a video capture format as width, height and a frame-rate range. The range is stored scaled
 * by 1000 (fpks), and the whole-fps accessors convert by that factor. isEqual compares all four
 * stored fields, while toString shows the range in whole fps.
 */
package sg.com.norreto.skylink.sdk.rtc;

public class SkylinkCaptureFormat {

    // Width.
    private int width;

    // Height.
    private int height;

    // Minimum framerate in thousands of frames per second.
    private int fpksMin;

    // Maximum framerate in thousands of frames per second.
    private int fpksMax;

    /**
     * default constructor
     */
    public SkylinkCaptureFormat() { }

    /**
     * Constructs a new instance of this class with the specified parameters.
     */
    public SkylinkCaptureFormat(int width, int height, int fpksMin, int fpksMax) {
        this.width = width;
        this.height = height;
        this.fpksMin = fpksMin;
        this.fpksMax = fpksMax;
    }

    /**
     * Compares values field by field instead of overriding equals; other must not be null, or the
     * first field access throws NullPointerException.
     */
    public boolean isEqual(SkylinkCaptureFormat other) {
        if (this.width == other.width
                && this.height == other.height
                && this.fpksMin == other.fpksMin
                && this.fpksMax == other.fpksMax) {
            return true;
        }
        return false;
    }

    @Override
    public String toString() {
        // Prints whole fps, so 1280x720 with fpks 15000-30000 appears as [1280x720,15-30].
        return "WxH,FpsMin-FpsMax: [" + width + "x" + height + "," + getFpsMin() + "-" + getFpsMax() + "]";
    }
    // Getters and setters

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getFpksMin() {
        return fpksMin;
    }

    public void setFpksMin(int fpksMin) {
        this.fpksMin = fpksMin;
    }

    public int getFpsMin() {
        // Integer division truncates, so 29970 fpks reads back as 29 and the fraction is lost
        // through setFpsMin.
        return fpksMin / 1000;
    }

    public void setFpsMin(int fpsMin) {
        // Scales whole fps up, so 30 is stored as 30000.
        this.fpksMin = fpsMin * 1000;
    }

    public int getFpksMax() {
        return fpksMax;
    }

    public void setFpksMax(int fpksMax) {
        this.fpksMax = fpksMax;
    }

    public int getFpsMax() {
        // Truncates the same way as getFpsMin.
        return fpksMax / 1000;
    }

    public void setFpsMax(int fpsMax) {
        this.fpksMax = fpsMax * 1000;
    }
}
