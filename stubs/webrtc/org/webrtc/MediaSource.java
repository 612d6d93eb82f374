// Stand-in for the Android org.webrtc.MediaSource class, handing work to a webrtc-java media source.
package org.webrtc;

public class MediaSource {
    public enum State {
        INITIALIZING, LIVE, ENDED, MUTED
    }

    private final dev.onvoid.webrtc.media.MediaSource source;

    MediaSource(dev.onvoid.webrtc.media.MediaSource source) {
        this.source = source;
    }

    public State state() {
        return State.valueOf(source.getState().name());
    }

    public void dispose() {
    }
}
