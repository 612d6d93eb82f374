/*
 * Receives WebRTC's callbacks for one Peer's PeerConnection and forwards them into the SDK. ICE
 * candidates are either passed directly between our two local Peers on the PC thread or wrapped in
 * a "candidate" message addressed to the Peer. Added streams go to the media service and an
 * incoming data channel to DataChannelManager, both only while the connection is not
 * disconnecting. The one-shot pcAvailableListener, also held by the Peer, is cleared when ICE
 * connects, completes or fails, and is then called on the PC thread.
 */
package sg.com.norreto.skylink.sdk.rtc;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;

/**
 * The PeerConnection.Observer of one Peer: sends our ICE candidates to it, hands its streams to
 * MediaManager and its data channel to DataChannelManager, and reports when the connection is up.
 */
class PeerConnectionObserver implements PeerConnection.Observer {

    static final String TAG = PeerConnectionObserver.class.getName();

    private final String peerId;
    private final Peer peer;
    private final SkylinkConnection connection;
    /**
     * Told once when the ICE connection is up or has failed.
     */
    Peer.PcAvailableListener pcAvailableListener;

    PeerConnectionObserver(String peerId, Peer peer, SkylinkConnection connection) {
        this.peerId = peerId;
        this.peer = peer;
        this.connection = connection;
    }

    @Override
    public void onSignalingChange(PeerConnection.SignalingState signalingState) {
        SkylinkLogger.logDebug(TAG, "[PCO] Peer " + peerId + " signaling state: " + signalingState + ".");
    }

    @Override
    public void onIceConnectionChange(PeerConnection.IceConnectionState iceConnectionState) {
        SkylinkLogger.logDebug(TAG, "[PCO] Peer " + peerId + " ICE connection: " + iceConnectionState + ".");
        // FAILED counts too, so a waiting listener is released whether or not ICE succeeds; a
        // COMPLETED after CONNECTED finds the listener already null and does nothing.
        if (iceConnectionState == PeerConnection.IceConnectionState.CONNECTED ||
                iceConnectionState == PeerConnection.IceConnectionState.COMPLETED ||
                iceConnectionState == PeerConnection.IceConnectionState.FAILED) {
            // The field is read and cleared before anything is posted, so a second state change
            // cannot call the listener again; the Peer's copy is cleared as well.
            final Peer.PcAvailableListener listener = pcAvailableListener;
            pcAvailableListener = null;
            if (listener != null) {
                peer.pcAvailableListener = null;
                // The call runs later on the PC thread, so it checks there again that
                // disconnecting has not begun in the meantime.
                SkylinkConnection.runOnPcThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!connection.isDisconnectingOrDisconnected()) {
                            listener.onPcAvailable(peerId);
                        }
                    }
                });
            }
        }
    }

    @Override
    public void onIceConnectionReceivingChange(boolean receiving) {
    }

    @Override
    public void onIceGatheringChange(PeerConnection.IceGatheringState iceGatheringState) {
    }

    /**
     * Candidates of our local Peers go straight to the other local Peer; others are signaled.
     */
    @Override
    public void onIceCandidate(final IceCandidate candidate) {
        // Candidates found after disconnecting has begun are dropped.
        if (connection.isDisconnectingOrDisconnected()) {
            return;
        }
        final PeerManager peerManager = connection.peerManager;
        // For a local Peer the candidate goes to the other local one: from our own Peer to the
        // loopback Peer, and from the loopback Peer back to ours.
        if (peerManager.isLocalPeer(peerId)) {
            final String otherPeerId = peerManager.isSelfPeer(peerId) ?
                    peerManager.getLoopbackPeerId() : peerManager.getSelfPeerId();
            SkylinkConnection.runOnPcThread(new Runnable() {
                @Override
                public void run() {
                    peerManager.addRemoteCandidate(otherPeerId, candidate);
                }
            });
            return;
        }
        // Otherwise it is signaled: "label" carries the m-line index, "id" the media id and
        // "candidate" the SDP line, addressed to this Peer.
        SkylinkConnectionService service = connection.connectionService;
        try {
            JSONObject message = MuteSignaler.newMessage(ServerMessageHandler.MessageType.CANDIDATE.value, service);
            message.put("label", candidate.sdpMLineIndex);
            message.put("id", candidate.sdpMid);
            message.put("candidate", candidate.sdp);
            message.put("target", peerId);
            service.sendMessage(message);
        } catch (JSONException e) {
            SkylinkLogger.logError(TAG, "[PCO] Unable to send a candidate to Peer " + peerId + ": " +
                    e.getMessage());
        }
    }

    @Override
    public void onIceCandidatesRemoved(IceCandidate[] candidates) {
    }

    @Override
    public void onAddStream(final MediaStream mediaStream) {
        // The stream is handed over on the PC thread, and only if the connection is still up when
        // that task runs.
        SkylinkConnection.runOnPcThread(new Runnable() {
            @Override
            public void run() {
                if (!connection.isDisconnectingOrDisconnected()) {
                    connection.mediaService.addMediaStream(mediaStream, peerId);
                }
            }
        });
    }

    @Override
    public void onRemoveStream(MediaStream mediaStream) {
        // Removed streams are only logged; views and listeners are left as they are.
        SkylinkLogger.logDebug(TAG, "[PCO] Peer " + peerId + " removed a stream.");
    }

    /**
     * The offerer's data channel has reached us, the answerer.
     */
    @Override
    public void onDataChannel(DataChannel dataChannel) {
        DataChannelManager dataChannelManager = connection.dataChannelManager;
        // Without a DataChannelManager, or once disconnecting, the incoming channel is ignored.
        if (dataChannelManager == null || connection.isDisconnectingOrDisconnected()) {
            return;
        }
        // The channel is wrapped through createDataChannel with our session id and this Peer's id,
        // and the result is kept on the Peer.
        peer.dataChannel = dataChannelManager.createDataChannel(null,
                connection.connectionService.getSid(), peerId, dataChannel.label(), dataChannel, peerId);
    }

    @Override
    public void onRenegotiationNeeded() {
    }
}
