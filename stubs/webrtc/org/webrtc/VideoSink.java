// Stand-in for the Android org.webrtc.VideoSink interface; fed from webrtc-java's VideoTrackSink.
package org.webrtc;

public interface VideoSink {
    void onFrame(VideoFrame frame);
}
