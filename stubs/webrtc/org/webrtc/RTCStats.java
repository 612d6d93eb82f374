// Stand-in for the Android org.webrtc.RTCStats class, copied from a webrtc-java RTCStats entry.
package org.webrtc;

import java.util.Map;

/**
 * Unlike the Android class, this stub overrides no toString, so printing an entry gives Object's
 * default text.
 */
public class RTCStats {
    private final double timestampUs;
    private final String type;
    private final String id;
    private final Map<String, Object> members;

    RTCStats(double timestampUs, String type, String id, Map<String, Object> members) {
        this.timestampUs = timestampUs;
        this.type = type;
        this.id = id;
        this.members = members;
    }

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public double getTimestampUs() {
        return timestampUs;
    }

    public Map<String, Object> getMembers() {
        return members;
    }
}
