// Stand-in for the Android org.webrtc.VideoSource class, wrapping a webrtc-java CustomVideoSource fed by a capturer.
package org.webrtc;

import dev.onvoid.webrtc.media.video.CustomVideoSource;

public class VideoSource extends MediaSource {
    private final CustomVideoSource source;
    private volatile State state = State.INITIALIZING;
    private volatile int[] outputFormat;
    private boolean disposed;

    VideoSource(CustomVideoSource source) {
        super(source);
        this.source = source;
    }

    CustomVideoSource nativeSource() {
        return source;
    }

    public void adaptOutputFormat(int width, int height, int fps) {
        outputFormat = new int[] {width, height, fps};
    }

    /** The format set by adaptOutputFormat as {width, height, fps}, or null. */
    int[] outputFormat() {
        return outputFormat;
    }

    void setState(State state) {
        this.state = state;
    }

    @Override
    public State state() {
        return state;
    }

    /** Pushes a frame unless the source was disposed; the caller keeps its own reference. */
    synchronized void pushFrame(dev.onvoid.webrtc.media.video.VideoFrame frame) {
        if (!disposed) {
            source.pushFrame(frame);
        }
    }

    @Override
    public synchronized void dispose() {
        if (!disposed) {
            disposed = true;
            state = State.ENDED;
            PeerConnectionFactory.releaseNative(source::dispose);
        }
    }
}
