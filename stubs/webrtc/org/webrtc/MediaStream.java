// Stand-in for the Android org.webrtc.MediaStream class; a plain holder of tracks, since webrtc-java uses Unified Plan.
package org.webrtc;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class MediaStream {
    public final LinkedList<AudioTrack> audioTracks = new LinkedList<>();
    public final LinkedList<VideoTrack> videoTracks = new LinkedList<>();
    private final String label;

    MediaStream(String label) {
        this.label = label;
    }

    /**
     * Only edits the Java list and refuses a track it already holds, where the Android class also
     * adds the track to a native stream.
     */
    public boolean addTrack(AudioTrack track) {
        return !audioTracks.contains(track) && audioTracks.add(track);
    }

    public boolean addTrack(VideoTrack track) {
        return !videoTracks.contains(track) && videoTracks.add(track);
    }

    public boolean removeTrack(AudioTrack track) {
        return audioTracks.remove(track);
    }

    public boolean removeTrack(VideoTrack track) {
        return videoTracks.remove(track);
    }

    public String label() {
        return label;
    }

    public void dispose() {
        List<MediaStreamTrack> tracks = new ArrayList<>(audioTracks);
        tracks.addAll(videoTracks);
        audioTracks.clear();
        videoTracks.clear();
        for (MediaStreamTrack track : tracks) {
            track.dispose();
        }
    }
}
