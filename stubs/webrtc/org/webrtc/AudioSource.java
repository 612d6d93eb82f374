// Stand-in for the Android org.webrtc.AudioSource class, wrapping a webrtc-java AudioTrackSource.
package org.webrtc;

import dev.onvoid.webrtc.media.audio.AudioTrackSource;

public class AudioSource extends MediaSource {
    private final AudioTrackSource source;

    AudioSource(AudioTrackSource source) {
        super(source);
        this.source = source;
    }

    AudioTrackSource nativeSource() {
        return source;
    }
}
