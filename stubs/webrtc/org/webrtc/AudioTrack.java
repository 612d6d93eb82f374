// Stand-in for the Android org.webrtc.AudioTrack class, wrapping a webrtc-java AudioTrack.
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
    private final dev.onvoid.webrtc.media.audio.AudioTrack track;

    AudioTrack(dev.onvoid.webrtc.media.audio.AudioTrack track, boolean remote) {
        super(track, remote);
        this.track = track;
    }

    dev.onvoid.webrtc.media.audio.AudioTrack nativeTrack() {
        return track;
    }
}
