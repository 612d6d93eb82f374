// Stand-in for the Android org.webrtc.MediaStreamTrack class, handing work to a webrtc-java track.
package org.webrtc;

public abstract class MediaStreamTrack {
    private final dev.onvoid.webrtc.media.MediaStreamTrack track;
    private final String id;
    private final boolean remote;
    private volatile boolean disposed;

    /** A remote track belongs to its webrtc-java receiver and is never disposed natively here. */
    MediaStreamTrack(dev.onvoid.webrtc.media.MediaStreamTrack track, boolean remote) {
        this.track = track;
        this.remote = remote;
        this.id = track.getId();
    }

    public String id() {
        return id;
    }

    public boolean enabled() {
        return !disposed && track.isEnabled();
    }

    public boolean setEnabled(boolean enable) {
        if (disposed) {
            return false;
        }
        track.setEnabled(enable);
        return true;
    }

    public void dispose() {
        synchronized (this) {
            if (disposed) {
                return;
            }
            disposed = true;
        }
        if (!remote) {
            PeerConnectionFactory.releaseNative(track::dispose);
        }
    }
}
