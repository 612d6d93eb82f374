// Stand-in for the Android org.webrtc.RTCStatsReport class, copied from a webrtc-java RTCStatsReport.
package org.webrtc;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Unlike the Android class, this stub overrides no toString, so printing a report does not list
 * its stats.
 */
public class RTCStatsReport {
    private final double timestampUs;
    private final Map<String, RTCStats> stats;

    RTCStatsReport(dev.onvoid.webrtc.RTCStatsReport report) {
        Map<String, RTCStats> map = new LinkedHashMap<>();
        for (dev.onvoid.webrtc.RTCStats entry : report.getStats().values()) {
            String type = entry.getType().name().toLowerCase(Locale.US).replace('_', '-');
            map.put(entry.getId(), new RTCStats(entry.getTimestamp(), type, entry.getId(),
                    Collections.unmodifiableMap(new LinkedHashMap<>(entry.getAttributes()))));
        }
        this.timestampUs = report.getTimestamp();
        this.stats = Collections.unmodifiableMap(map);
    }

    public Map<String, RTCStats> getStatsMap() {
        return stats;
    }

    public double getTimestampUs() {
        return timestampUs;
    }
}
