/*
 * Receives WebRTC stats and transfer speeds for a Peer and turns each into descriptive text
 * instead of passing them on. The media type is named through Info.getInfoString, and the
 * direction code picks the wording.
 */
package sg.com.norreto.skylink.sdk.adapter;

import java.util.HashMap;
import java.util.Map;

import sg.com.norreto.skylink.sdk.listener.StatsListener;
import sg.com.norreto.skylink.sdk.rtc.Info;

public class StatsAdapter  implements StatsListener {

    // Log tag name
    private static final String logTag = StatsAdapter.class.getName();

    public StatsAdapter() { }

    @Override
    public void onWebrtcStatsReceived(String peerId, int direction, int mediaType,
                                      HashMap<String, String> stats) {
        // An unknown mediaType makes getInfoString return null, which concatenation prints as
        // "null".
        String logMessage = "[StatsA][onWrtcStatsRecv] WebRTC stats received for " + Info.getInfoString(mediaType) + " ";
        // A direction outside the three MEDIA_DIRECTION constants adds no wording, giving text
        // such as "for Video  Peer p1" with a double space.
        if (Info.MEDIA_DIRECTION_BOTH == direction) {
            logMessage += "both sent and received with";
        } else if (Info.MEDIA_DIRECTION_SEND == direction) {
            logMessage += "sent to";
        } else if (Info.MEDIA_DIRECTION_RECV == direction) {
            logMessage += "received from";
        }
        logMessage += " Peer " + peerId + ". However, app did not implement StatsListener, hence not sending to app.\r\n";

        // Each entry becomes one line, e.g. bytesSent=120 gives "bytesSent: 120." plus CRLF;
        // HashMap order means the line order is not fixed.
        StringBuilder strBuilder = new StringBuilder();
        // For all stats
        for (Map.Entry<String, String> stat : stats.entrySet()) {
            strBuilder.append(stat.getKey()).append(": ").append(stat.getValue()).append(".\r\n");
        }
        logMessage += strBuilder.toString();
    }

    @Override
    public void onTransferSpeedReceived(String peerId, int direction, int mediaType, double kbps) {

        // Every direction except MEDIA_DIRECTION_RECV, including BOTH, is labelled Send.
        String directionStr = "Send";
        if (Info.MEDIA_DIRECTION_RECV == direction) {
            directionStr = "Recv";
        }

        String logMessage = "[StatsA][TransSpeed] Transfer speed for Peer " + peerId + ": " + Info.getInfoString(mediaType) + " " + directionStr + " = " + kbps + " kbps.\r\n" +
                            "However, app did not implement StatsListener, hence not sending to app.";
    }
}
