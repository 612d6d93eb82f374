/*
 * Lazily created singleton AbortPolicy that decides from SkylinkConnection state whether work for
 * a Peer should stop. shouldAbort returns a reason prefixed with the caller's tag, or null to
 * continue. shouldAbortnLog logs any reason at debug level and reduces it to a boolean.
 */
package sg.com.norreto.skylink.sdk.rtc;

/**
 * This object provides a singleton AbortPolicy instance.
 */
public class SkylinkCommonFactory implements AbortPolicy {

    private static final String logTag = SkylinkCommonFactory.class.getName();

    // Static singleton instance.
    private static SkylinkCommonFactory instance = null;

    SkylinkConnection connection = SkylinkConnection.getInstance();

    /**
     * Gets the static singleton instance of this class.
     */
    static AbortPolicy getInstance() {
        // Built on first request; later calls return the same object.
        if (null == instance) {
            instance = new SkylinkCommonFactory();
        }
        return instance;
    }

    private SkylinkCommonFactory() {
        instance = this;
    }

    @Override
    public String shouldAbort(String logTag, String peerId) {

        // A missing PeerManager aborts for any peerId before isSelfPeer is consulted.
        PeerManager peerManager = connection.peerManager;
        if (peerManager == null) {
            return logTag + "Aborting as SkylinkPeerService does not exist!";

        } else if (peerManager.isSelfPeer(peerId)) {
            if (connection.isDisconnecting()) {
                // For our own Peer, only abort while disconnecting, not once disconnected.
                return logTag + "Aborting as SC is disconnecting.";
            }

        } else if (connection.isDisconnecting() || connection.isDisconnected()) {
            // Other Peers are stopped both while disconnecting and once disconnected.
            return logTag + "Aborting as SC is disconnecting or disconnected.";
        }
        // Null means proceed; for our own Peer this includes the fully disconnected state.
        return null;
    }

    @Override
    public boolean shouldAbortnLog(String logTag, String peerId) {
        String reason = shouldAbort(logTag, peerId);
        if (null != reason) {
            // Logged under this class's tag, while the reason text carries the caller's tag.
            SkylinkLogger.logDebug(SkylinkCommonFactory.logTag, reason);
            return true;
        } else {
            return false;
        }
    }
}
