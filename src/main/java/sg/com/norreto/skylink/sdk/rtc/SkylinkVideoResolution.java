package sg.com.norreto.skylink.sdk.rtc;

/**
 * Wrapper class for video resolution.
 **/
public class SkylinkVideoResolution {
    /**
     * The no-argument constructor leaves width, height and fps at 0.
     */
    private int width;
    private int height;
    private int fps;

    /**
     * Constructor.
     **/
    public SkylinkVideoResolution(){
    }

    /**
     * Constructor with the given width, height and frame rate.
     **/
    public SkylinkVideoResolution(int width, int height, int fps){
        // Both constructors and setRes assign the same three fields. No setter checks ranges, so
        // zero or negative values are stored as given.
        setRes(width, height, fps);
    }
    /**
     * Set the width, height and frame rate of the resolution.
     **/
    public void setRes(int width, int height, int fps){
        this.width = width;
        this.height = height;
        this.fps = fps;
    }
    /**
     * Get the width of the resolution.
     **/
    public int getWidth() {
        return width;
    }

    /**
     * Set the width of the resolution.
     **/
    public void setWidth(int width) {
        this.width = width;
    }

    /**
     * Get the height of the resolution.
     **/
    public int getHeight() {
        return height;
    }

    /**
     * Set the height of the resolution.
     **/
    public void setHeight(int height) {
        this.height = height;
    }

    /**
     * Get the frame rate of the resolution.
     **/
    public int getFps() {
        return fps;
    }

    /**
     * Set the frame rate of the resolution.
     **/
    public void setFps(int fps) {
        this.fps = fps;
    }
}
