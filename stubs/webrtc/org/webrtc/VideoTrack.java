// Stand-in for the Android org.webrtc.VideoTrack class, wrapping a webrtc-java VideoTrack and its sinks.
package org.webrtc;

import dev.onvoid.webrtc.media.video.VideoTrackSink;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Sinks get frames carrying only size and rotation, with no pixel buffer, unlike Android's frames.
 */
public class VideoTrack extends MediaStreamTrack {
    private final dev.onvoid.webrtc.media.video.VideoTrack track;
    private final Map<VideoSink, VideoTrackSink> sinks = new IdentityHashMap<>();

    VideoTrack(dev.onvoid.webrtc.media.video.VideoTrack track, boolean remote) {
        super(track, remote);
        this.track = track;
    }

    dev.onvoid.webrtc.media.video.VideoTrack nativeTrack() {
        return track;
    }

    public void addSink(VideoSink sink) {
        VideoTrackSink adapter = frame -> {
            VideoFrame copy = new VideoFrame(frame.buffer.getWidth(), frame.buffer.getHeight(),
                    frame.rotation);
            frame.release();
            sink.onFrame(copy);
        };
        synchronized (sinks) {
            // A null sink is silently ignored here, whereas Android's VideoTrack throws
            // IllegalArgumentException.
            if (sink == null || sinks.containsKey(sink)) {
                return;
            }
            sinks.put(sink, adapter);
        }
        track.addSink(adapter);
    }

    public void removeSink(VideoSink sink) {
        VideoTrackSink adapter;
        synchronized (sinks) {
            adapter = sinks.remove(sink);
        }
        if (adapter != null) {
            track.removeSink(adapter);
        }
    }

    @Override
    public void dispose() {
        List<VideoTrackSink> adapters;
        synchronized (sinks) {
            adapters = new ArrayList<>(sinks.values());
            sinks.clear();
        }
        for (VideoTrackSink adapter : adapters) {
            track.removeSink(adapter);
        }
        super.dispose();
    }
}
