// Stand-in for the Android org.webrtc.RTCStatsCollectorCallback interface; fed from webrtc-java's stats callback.
package org.webrtc;

public interface RTCStatsCollectorCallback {
    void onStatsDelivered(RTCStatsReport report);
}
