package sg.com.norreto.skylink.sdk.rtc;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.function.Predicate;

import org.webrtc.PeerConnection;
import org.webrtc.RTCStats;
import org.webrtc.RTCStatsCollectorCallback;
import org.webrtc.RTCStatsReport;

/**
 * Gets WebRTC statistics of the Peers' PeerConnections for the StatsListener and MediaListener.
 * <ul>
 *     <li>Each request is checked at once (the Peer and its PeerConnection must exist), and the
 *     PeerConnection is then asked on the PC thread. Results are posted to the UI thread.</li>
 *     <li>A request is kept until its result is given, so stopRequest can cancel it, e.g. when
 *     its Peer is disposed.</li>
 *     <li>A null peerId means every remote Peer (those in the PeerPool, and the MCU when there is
 *     one): each gets its own request and result. The local (self and loopback) Peers are never
 *     asked for.</li>
 * </ul>
 */
class SkylinkStatsService {

    static final String TAG = SkylinkStatsService.class.getName();

    private static final String TYPE_OUTBOUND_RTP = "outbound-rtp";
    private static final String TYPE_INBOUND_RTP = "inbound-rtp";

    /**
     * Time between the two byte counts of a transfer speed.
     */
    private static final long TRANSFER_SPEED_INTERVAL_MS = 1000;

    private final SkylinkConnection skylinkConnection;

    /**
     * Requests not yet answered, by Peer id.
     */
    private final ConcurrentHashMap<String, Set<StatsRequest>> pendingRequests =
            new ConcurrentHashMap<String, Set<StatsRequest>>();

    /**
     * One request to a Peer's PeerConnection, which stopRequest can cancel.
     */
    private static final class StatsRequest {
        final String peerId;
        final int direction;
        final String name;
        volatile boolean cancelled;
        volatile ScheduledFuture<?> future;

        StatsRequest(String peerId, int direction, String name) {
            this.peerId = peerId;
            this.direction = direction;
            this.name = name;
        }

        void cancel() {
            cancelled = true;
            ScheduledFuture<?> scheduled = future;
            if (scheduled != null) {
                scheduled.cancel(false);
            }
        }

        @Override
        public String toString() {
            return name + "(Peer " + peerId + ", direction " + direction + ")";
        }
    }

    /**
     * What a finished stats query gives back.
     */
    private interface ReportHandler {
        void onReport(RTCStatsReport report);
    }

    SkylinkStatsService(SkylinkConnection skylinkConnection) {
        this.skylinkConnection = skylinkConnection;
    }

    // *** API ***

    /**
     * Gets the stats of the RTP streams of a Peer's PeerConnection, in the given direction and of
     * the given media type, for StatsListener.onWebrtcStatsReceived. The keys of the stats are
     * "statsId.member", e.g. "OT01V1234.bytesSent", plus "statsId.type" and "statsId.timestampUs".
     *
     * @param peerId    the Peer, or null for every remote Peer.
     * @param direction Info.MEDIA_DIRECTION_SEND (outbound-rtp), _RECV (inbound-rtp) or _BOTH.
     * @param mediaType Info.MEDIA_AUDIO, MEDIA_VIDEO or MEDIA_ALL.
     * @return false when the arguments are invalid, or the Peer or its PeerConnection is missing
     * (for null: when no Peer could be asked).
     */
    boolean getWebrtcStats(final String peerId, final int direction, final int mediaType) {
        String logTag = "[SSS][getWebrtcStats]<" + SkylinkConnection.getThreadName() + "> ";
        if (!isValid(logTag, direction, mediaType)) {
            return false;
        }
        if (peerId == null) {
            return askEveryRemotePeer(remotePeerId -> getWebrtcStats(remotePeerId, direction, mediaType));
        }
        final StatsRequest request = startRequest(logTag, peerId, direction, "webrtcStats");
        if (request == null) {
            return false;
        }
        SkylinkConnection.runOnPcThread(new Runnable() {
            @Override
            public void run() {
                queryStats(request, new ReportHandler() {
                    @Override
                    public void onReport(RTCStatsReport report) {
                        final HashMap<String, String> stats = collectStats(report, direction, mediaType);
                        finishRequest(request);
                        SkylinkLogger.logDebug(TAG, "[SSS][getWebrtcStats]<" + SkylinkConnection.getThreadName() +
                                "> Got " + stats.size() + " stat(s) for " + request + ".");
                        SkylinkConnection.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (request.cancelled) {
                                    return;
                                }
                                skylinkConnection.getStatsListener().onWebrtcStatsReceived(peerId, direction,
                                        mediaType, stats);
                            }
                        });
                    }
                });
            }
        });
        return true;
    }

    /**
     * Gets the transfer speed of a Peer's media in the given direction and of the given media
     * type, for StatsListener.onTransferSpeedReceived. The bytes sent (outbound-rtp) or received
     * (inbound-rtp) are counted twice, about a second apart; for MEDIA_DIRECTION_BOTH the sent and
     * received bytes are added up. The speed is the change in bytes * 8 over the milliseconds
     * between the counts, i.e. in kbps.
     *
     * @param peerId the Peer, or null for every remote Peer.
     * @return false when the arguments are invalid, or the Peer or its PeerConnection is missing
     * (for null: when no Peer could be asked).
     */
    boolean getTransferSpeeds(final String peerId, final int direction, final int mediaType) {
        final String logTag = "[SSS][getTransferSpeeds]<" + SkylinkConnection.getThreadName() + "> ";
        if (!isValid(logTag, direction, mediaType)) {
            return false;
        }
        if (peerId == null) {
            return askEveryRemotePeer(remotePeerId -> getTransferSpeeds(remotePeerId, direction, mediaType));
        }
        final StatsRequest request = startRequest(logTag, peerId, direction, "transferSpeed");
        if (request == null) {
            return false;
        }
        SkylinkConnection.runOnPcThread(new Runnable() {
            @Override
            public void run() {
                queryStats(request, new ReportHandler() {
                    @Override
                    public void onReport(RTCStatsReport firstReport) {
                        final long firstBytes = countBytes(firstReport, direction, mediaType);
                        final double firstTimeUs = firstReport.getTimestampUs();
                        final long firstNanos = System.nanoTime();
                        if (request.cancelled) {
                            return;
                        }
                        request.future = SkylinkConnection.runOnPcThreadDelayed(new Runnable() {
                            @Override
                            public void run() {
                                queryStats(request, new ReportHandler() {
                                    @Override
                                    public void onReport(RTCStatsReport secondReport) {
                                        long secondBytes = countBytes(secondReport, direction, mediaType);
                                        double ms = (secondReport.getTimestampUs() - firstTimeUs) / 1000.0;
                                        if (ms <= 0) {
                                            // Reports without usable timestamps: use our own clock.
                                            ms = (System.nanoTime() - firstNanos) / 1000000.0;
                                        }
                                        // A counter that went back (e.g. a new stream) gives no speed.
                                        long bytes = Math.max(0, secondBytes - firstBytes);
                                        final double kbps = ms > 0 ? bytes * 8 / ms : 0;
                                        finishRequest(request);
                                        SkylinkLogger.logDebug(TAG, "[SSS][getTransferSpeeds]<" +
                                                SkylinkConnection.getThreadName() + "> " + request + ": " + bytes +
                                                " bytes in " + ms + " ms = " + kbps + " kbps.");
                                        SkylinkConnection.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (request.cancelled) {
                                                    return;
                                                }
                                                skylinkConnection.getStatsListener().onTransferSpeedReceived(peerId,
                                                        direction, mediaType, kbps);
                                            }
                                        });
                                    }
                                });
                            }
                        }, TRANSFER_SPEED_INTERVAL_MS);
                    }
                });
            }
        });
        return true;
    }

    /**
     * Gets the resolution of our video sent to a Peer, from its outbound-rtp video stats, for
     * MediaListener.onSentVideoResolutionObtained. Values the stats do not have are given as 0.
     *
     * @return false when the Peer or its PeerConnection is missing.
     */
    boolean getSentVideoResolution(String peerId) {
        return getVideoResolution(peerId, Info.MEDIA_DIRECTION_SEND);
    }

    /**
     * Gets the resolution of a Peer's video that we receive, from its inbound-rtp video stats, for
     * MediaListener.onReceivedVideoResolutionObtained. Values the stats do not have are given as 0.
     *
     * @return false when the Peer or its PeerConnection is missing.
     */
    boolean getReceivedVideoResolution(String peerId) {
        return getVideoResolution(peerId, Info.MEDIA_DIRECTION_RECV);
    }

    /**
     * Cancels the requests of a Peer not yet answered: those of the given direction, or all of
     * them for Info.MEDIA_DIRECTION_BOTH. Their results are not given.
     */
    void stopRequest(String peerId, int direction) {
        String logTag = "[SSS][stopRequest]<" + SkylinkConnection.getThreadName() + "> ";
        final int[] stopped = new int[]{0};
        pendingRequests.computeIfPresent(peerId, (key, requests) -> {
            for (StatsRequest request : requests) {
                if (direction == Info.MEDIA_DIRECTION_BOTH || request.direction == direction) {
                    request.cancel();
                    requests.remove(request);
                    stopped[0]++;
                }
            }
            return requests.isEmpty() ? null : requests;
        });
        SkylinkLogger.logDebug(TAG, logTag + "Stopped " + stopped[0] + " request(s) of Peer " + peerId +
                " for direction " + direction + ".");
    }

    // *** Requests ***

    private boolean getVideoResolution(final String peerId, final int direction) {
        final boolean isSend = direction == Info.MEDIA_DIRECTION_SEND;
        String logTag = "[SSS][get" + (isSend ? "Sent" : "Recv") + "VideoRes]<" +
                SkylinkConnection.getThreadName() + "> ";
        final StatsRequest request = startRequest(logTag, peerId, direction,
                isSend ? "sentVideoResolution" : "receivedVideoResolution");
        if (request == null) {
            return false;
        }
        SkylinkConnection.runOnPcThread(new Runnable() {
            @Override
            public void run() {
                queryStats(request, new ReportHandler() {
                    @Override
                    public void onReport(RTCStatsReport report) {
                        final int[] resolution = findVideoResolution(report, direction);
                        finishRequest(request);
                        SkylinkLogger.logDebug(TAG, "[SSS][getVideoRes]<" + SkylinkConnection.getThreadName() +
                                "> " + request + ": " + resolution[0] + "x" + resolution[1] + "@" + resolution[2] + ".");
                        SkylinkConnection.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (request.cancelled || skylinkConnection.isDisconnecting()) {
                                    return;
                                }
                                if (isSend) {
                                    skylinkConnection.getMediaListener().onSentVideoResolutionObtained(peerId,
                                            resolution[0], resolution[1], resolution[2]);
                                } else {
                                    skylinkConnection.getMediaListener().onReceivedVideoResolutionObtained(peerId,
                                            resolution[0], resolution[1], resolution[2]);
                                }
                            }
                        });
                    }
                });
            }
        });
        return true;
    }

    /**
     * Checks that the Peer and its PeerConnection exist, then keeps a new request for it.
     *
     * @return the request, or null if the Peer cannot be asked.
     */
    private StatsRequest startRequest(String logTag, String peerId, int direction, String name) {
        PeerManager peerManager = skylinkConnection.peerManager;
        if (peerManager == null) {
            SkylinkLogger.logDebug(TAG, logTag + "No PeerManager.");
            return null;
        }
        if (peerManager.isLocalPeer(peerId)) {
            SkylinkLogger.logDebug(TAG, logTag + "Not asking local Peer " + peerId + ".");
            return null;
        }
        Peer peer = peerManager.getPeer(peerId);
        if (peer == null || peer.peerConnection == null) {
            SkylinkLogger.logDebug(TAG, logTag + "Peer " + peerId + " or its PeerConnection does not exist.");
            return null;
        }
        StatsRequest request = new StatsRequest(peerId, direction, name);
        // Added within compute, so a concurrent finishRequest cannot drop the set it goes into.
        pendingRequests.compute(peerId, (key, requests) -> {
            Set<StatsRequest> set = requests != null ? requests : ConcurrentHashMap.<StatsRequest>newKeySet();
            set.add(request);
            return set;
        });
        SkylinkLogger.logDebug(TAG, logTag + "Asking for " + request + ".");
        return request;
    }

    private void finishRequest(StatsRequest request) {
        pendingRequests.computeIfPresent(request.peerId, (key, requests) -> {
            requests.remove(request);
            return requests.isEmpty() ? null : requests;
        });
    }

    /**
     * Asks the request's Peer's PeerConnection for stats, unless the request was cancelled or the
     * PeerConnection is gone (which ends the request with no result). Runs on the PC thread.
     */
    private void queryStats(final StatsRequest request, final ReportHandler handler) {
        if (request.cancelled) {
            return;
        }
        PeerManager peerManager = skylinkConnection.peerManager;
        Peer peer = peerManager == null ? null : peerManager.getPeer(request.peerId);
        PeerConnection peerConnection = peer == null ? null : peer.peerConnection;
        if (peerConnection == null) {
            SkylinkLogger.logDebug(TAG, "[SSS][queryStats]<" + SkylinkConnection.getThreadName() + "> " +
                    request + ": PeerConnection is gone, no result.");
            finishRequest(request);
            return;
        }
        peerConnection.getStats(new RTCStatsCollectorCallback() {
            @Override
            public void onStatsDelivered(RTCStatsReport report) {
                if (request.cancelled || report == null) {
                    return;
                }
                handler.onReport(report);
            }
        });
    }

    // *** Stats reading ***

    private static boolean isValid(String logTag, int direction, int mediaType) {
        boolean validDirection = direction == Info.MEDIA_DIRECTION_SEND ||
                direction == Info.MEDIA_DIRECTION_RECV || direction == Info.MEDIA_DIRECTION_BOTH;
        boolean validType = mediaType == Info.MEDIA_AUDIO || mediaType == Info.MEDIA_VIDEO ||
                mediaType == Info.MEDIA_ALL;
        if (!validDirection || !validType) {
            SkylinkLogger.logDebug(TAG, logTag + "Invalid direction (" + direction + ") or media type (" +
                    mediaType + ").");
            return false;
        }
        return true;
    }

    /**
     * Makes the request of each remote Peer.
     *
     * @return whether any Peer could be asked.
     */
    private boolean askEveryRemotePeer(Predicate<String> request) {
        boolean asked = false;
        for (String remotePeerId : getRemotePeerIds()) {
            asked |= request.test(remotePeerId);
        }
        return asked;
    }

    private List<String> getRemotePeerIds() {
        List<String> peerIds = new ArrayList<String>();
        PeerManager peerManager = skylinkConnection.peerManager;
        if (peerManager == null || peerManager.peerPool == null) {
            return peerIds;
        }
        peerIds.addAll(peerManager.peerPool.peers.keySet());
        Peer mcuPeer = peerManager.peerPool.mcuPeer;
        if (mcuPeer != null && mcuPeer.peerId != null) {
            peerIds.add(mcuPeer.peerId);
        }
        return peerIds;
    }

    /**
     * @return whether the stats are RTP stats of the direction and media type asked for.
     */
    private static boolean matches(RTCStats stats, int direction, int mediaType) {
        String type = stats.getType();
        boolean directionMatches;
        if (TYPE_OUTBOUND_RTP.equals(type)) {
            directionMatches = direction != Info.MEDIA_DIRECTION_RECV;
        } else if (TYPE_INBOUND_RTP.equals(type)) {
            directionMatches = direction != Info.MEDIA_DIRECTION_SEND;
        } else {
            return false;
        }
        if (!directionMatches) {
            return false;
        }
        if (mediaType == Info.MEDIA_ALL) {
            return true;
        }
        return (mediaType == Info.MEDIA_AUDIO ? "audio" : "video").equals(getKind(stats));
    }

    private static String getKind(RTCStats stats) {
        Map<String, Object> members = stats.getMembers();
        Object kind = members.get("kind");
        if (kind == null) {
            kind = members.get("mediaType");
        }
        return kind == null ? null : kind.toString();
    }

    private static HashMap<String, String> collectStats(RTCStatsReport report, int direction, int mediaType) {
        HashMap<String, String> result = new HashMap<String, String>();
        for (RTCStats stats : report.getStatsMap().values()) {
            if (!matches(stats, direction, mediaType)) {
                continue;
            }
            String prefix = stats.getId() + ".";
            result.put(prefix + "type", stats.getType());
            result.put(prefix + "timestampUs", String.valueOf((long) stats.getTimestampUs()));
            for (Map.Entry<String, Object> member : stats.getMembers().entrySet()) {
                result.put(prefix + member.getKey(), valueToString(member.getValue()));
            }
        }
        return result;
    }

    private static String valueToString(Object value) {
        if (value == null) {
            return "null";
        }
        if (value.getClass().isArray()) {
            StringBuilder builder = new StringBuilder("[");
            int length = Array.getLength(value);
            for (int i = 0; i < length; i++) {
                if (i > 0) {
                    builder.append(", ");
                }
                builder.append(valueToString(Array.get(value, i)));
            }
            return builder.append("]").toString();
        }
        return value.toString();
    }

    /**
     * @return the bytes sent (outbound-rtp) and/or received (inbound-rtp) by the matching streams.
     */
    private static long countBytes(RTCStatsReport report, int direction, int mediaType) {
        long total = 0;
        for (RTCStats stats : report.getStatsMap().values()) {
            if (!matches(stats, direction, mediaType)) {
                continue;
            }
            String member = TYPE_OUTBOUND_RTP.equals(stats.getType()) ? "bytesSent" : "bytesReceived";
            total += toLong(stats.getMembers().get(member));
        }
        return total;
    }

    /**
     * @return {frameWidth, frameHeight, framesPerSecond} of the largest video stream of the
     * direction, with 0 for what is missing.
     */
    private static int[] findVideoResolution(RTCStatsReport report, int direction) {
        int[] best = new int[]{0, 0, 0};
        long bestArea = -1;
        for (RTCStats stats : report.getStatsMap().values()) {
            if (!matches(stats, direction, Info.MEDIA_VIDEO)) {
                continue;
            }
            Map<String, Object> members = stats.getMembers();
            int width = (int) toLong(members.get("frameWidth"));
            int height = (int) toLong(members.get("frameHeight"));
            int fps = (int) Math.round(toDouble(members.get("framesPerSecond")));
            long area = (long) width * height;
            if (area > bestArea) {
                best = new int[]{width, height, fps};
                bestArea = area;
            }
        }
        return best;
    }

    private static long toLong(Object value) {
        return (long) toDouble(value);
    }

    private static double toDouble(Object value) {
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        if (value != null) {
            try {
                return Double.parseDouble(value.toString());
            } catch (NumberFormatException e) {
                return 0;
            }
        }
        return 0;
    }
}
