/*
 * Groups the WebRTC calls made for a Peer: creating its PeerConnection from the shared factory,
 * adding ICE candidates, setting a remote description and building a SessionDescription from raw
 * SDP text. The static helpers do nothing when the Peer has no PeerConnection yet. As a result,
 * candidates or descriptions that arrive before creation are dropped rather than raising an error.
 */
package sg.com.norreto.skylink.sdk.rtc;

import java.util.List;

import org.webrtc.IceCandidate;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;

/**
 * Wraps WebRTC PeerConnection calls for peers. setPcFactoryManager must be called before
 * addWebrtcP2PComponent, because that method reads pcFactoryManager without a null check.
 */
class PeerConnectionHelper {
    static String LOG_TAG = PeerConnectionHelper.class.getName();
    PcFactoryManager pcFactoryManager;
    PeerManager peerManager;

    public void setPcFactoryManager(PcFactoryManager pcFactoryManager) {
        this.pcFactoryManager = pcFactoryManager;
    }

    public PeerConnectionHelper(PeerManager peerManager) {
        this.peerManager = peerManager;
    }

    static void addIceCandidate(IceCandidate candidate, Peer targetPeer) {
        PeerConnection targetPeerConnection = targetPeer.peerConnection;
        if (targetPeerConnection != null) {
            targetPeerConnection.addIceCandidate(candidate);
        }
    }

    /**
     * Calls WebRTC-level methods to instantiate a RTCPeerConnection.
     */
    final boolean addWebrtcP2PComponent(Peer peer, SkylinkConnection skylinkConnection) {
        // Returns false before touching the factory once the connection is closing, so no
        // PeerConnection is made for a session that is ending. Callers get the same false as for a
        // factory failure.
        if (skylinkConnection.isDisconnectingOrDisconnected()) {
            return false;
        }

        String logPrefix;
        String logMessage;

        logPrefix = "[WPS][addWebrtcP2PComponent]"
                + "<" + SkylinkConnection.getThreadName() + "> ";

        // This is meant to run on the PeerConnection thread. checkOnPcThread gets the prefix,
        // which holds this method's name and the current thread name.
        SkylinkConnection.checkOnPcThread(logPrefix);

        logMessage = logPrefix + "Starting method...";
        SkylinkLogger.logDebug(LOG_TAG, logMessage);

        // Extract out commonly used values
        String peerId = peer.peerId;
        List<PeerConnection.IceServer> iceServers = skylinkConnection.connectionService.getIceServers();
        PeerConnectionObserver pcObserver = peer.pcObserver;

        // Create peerconnection for peer
        logMessage = logPrefix + "Creating a WebRTC PeerConnection for Peer \"" + peerId + "\"...";
        SkylinkLogger.logDebug(LOG_TAG, logMessage);
        // The Peer's own observer is given to the new PeerConnection, so that connection's ICE and
        // state callbacks go to this Peer's pcObserver.
        PeerConnection newPc = pcFactoryManager.getPcFactory()
                .createPeerConnection(
                        iceServers,
                        pcFactoryManager.pcConstraints,
                        pcObserver);

        // Only a non-null result is stored. On failure, peer.peerConnection keeps whatever value
        // it had before.
        if (newPc != null) {
            peer.peerConnection = newPc;
            logMessage = logPrefix + "Created WebRTC PeerConnection for Peer \"" + peerId + "\".";
            SkylinkLogger.logDebug(LOG_TAG, logMessage);

            return true;
        } else {
            logMessage = logPrefix + "Failed to create WebRTC PeerConnection for Peer \"" + peerId + "\"!";
            SkylinkLogger.logDebug(LOG_TAG, logMessage);

            return false;
        }
    }

    static void setRemoteDescription(PeerConnection peerConnection, PeerSdpObserver peerSdpObserver,
            SessionDescription sessionDescription) {
        if (peerConnection == null) {
            return;
        }
        peerConnection.setRemoteDescription(peerSdpObserver, sessionDescription);
    }

    static SessionDescription createSessionDescription(String sdp, String type) {
        // type must be a canonical form such as "offer" or "answer", which fromCanonicalForm maps
        // to the enum. sdp becomes the description text.
        return new SessionDescription(SessionDescription.Type.fromCanonicalForm(type), sdp);
    }
}
