package sg.com.norreto.skylink.sdk.listener;

import java.util.HashMap;

/**
 * Listener for WebRTC statistics of a Peer's connection.
 */
public interface StatsListener {

    /**
     * @param direction One of the Info.MEDIA_DIRECTION_ codes.
     * @param mediaType One of the Info.MEDIA_ codes.
     * @param stats     Stat names and values.
     */
    public void onWebrtcStatsReceived(String peerId, int direction, int mediaType,
                                      HashMap<String, String> stats);

    /**
     * @param kbps Transfer speed in kilobits per second.
     */
    public void onTransferSpeedReceived(String peerId, int direction, int mediaType, double kbps);
}
