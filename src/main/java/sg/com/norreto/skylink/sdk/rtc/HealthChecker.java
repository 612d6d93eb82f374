package sg.com.norreto.skylink.sdk.rtc;

import java.util.concurrent.ScheduledFuture;

/**
 * Drives the handshake of one Peer. For our local Peers it starts the loopback offer/answer; for
 * every Peer it checks from time to time whether the handshake is stuck, and restarts it if so.
 */
class HealthChecker {

    static final String TAG = HealthChecker.class.getName();

    /**
     * How often a handshake that is not yet STABLE is checked. It is longer than the time after
     * which Peer marks a handshake as stuck.
     */
    private static final long CHECK_INTERVAL_MS = 20000;

    final String peerId;
    private final SkylinkConnection connection;
    /**
     * Our role with this Peer: "offerer" or "answerer".
     */
    String sdpRole;
    volatile ScheduledFuture tryRestartFuture;

    HealthChecker(String peerId, SkylinkConnection connection) {
        this.peerId = peerId;
        this.connection = connection;
    }

    final void setRole(String sdpRole) {
        this.sdpRole = sdpRole;
    }

    /**
     * Runs on <PC> once the Peer's PeerConnection has been set up by the current task.
     */
    final void proceed() {
        SkylinkConnection.runOnPcThread(new Runnable() {
            @Override
            public void run() {
                PeerManager peerManager = connection.peerManager;
                if (peerManager.isLocalPeer(peerId) && !connection.isDisconnectingOrDisconnected()) {
                    peerManager.sendWelcome(peerId);
                    if ("offerer".equals(sdpRole)) {
                        SkylinkLogger.logDebug(TAG, "[HC][proceed] Starting loopback offer of " + peerId + ".");
                        peerManager.createOfferAnswer(peerId, true, false);
                    }
                }
            }
        });
        scheduleCheck();
    }

    private void scheduleCheck() {
        tryRestartFuture = SkylinkConnection.runOnPcThreadDelayed(new Runnable() {
            @Override
            public void run() {
                Peer peer = connection.peerManager.getPeer(peerId);
                if (peer == null || peer.healthChecker != HealthChecker.this
                        || connection.isDisconnectingOrDisconnected()
                        || connection.peerManager.isLocalPeer(peerId)
                        || peer.handshakeState == Peer.HandshakeState.STABLE) {
                    return;
                }
                if (peer.handshakeWaitLong) {
                    SkylinkLogger.logDebug(TAG, "[HC][tryRestart] Handshake with Peer " + peerId +
                            " is stuck at " + peer.handshakeState + ", restarting it.");
                    connection.peerManager.sendRestart(peerId, false, false);
                }
                scheduleCheck();
            }
        }, CHECK_INTERVAL_MS);
    }
}
