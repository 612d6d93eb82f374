package sg.com.norreto.skylink.sdk.rtc;

import org.webrtc.PeerConnection;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

import sg.com.norreto.skylink.sdk.listener.RemotePeerListener;

/**
 * This class is a {@link SdpObserver} implementation for a Peer. Its callbacks handle the
 * creation and setting of Local (and Remote) Descriptions. It also queues up the setting of
 * the Local Description. Ex: onSetSuccess of a Local Description triggers sending the
 * Description and marks the queued SDP task as done.
 */
class PeerSdpObserver implements SdpObserver {

    /**
     * Tag used for every log line from this observer.
     */
    static final String TAG = PeerSdpObserver.class.getName();

    /**
     * Instantiate the Observer.
     * @param peerId ID of the {@link Peer} that this Observer observes.
     * @param peer {@link Peer} that this Observer observes.
     * @param connection SkylinkConnection associated with this Observer.
     */
    public PeerSdpObserver(String peerId, Peer peer, SkylinkConnection connection) {
        this.peerId = peerId;
        this.peer = peer;
        this.connection = connection;

        // Serialises setLocalDescription calls for this Peer. A queued task is marked done in
        // processSetSuccess on success or in onSetFailure on failure.
        this.sdpTaskQueue = new TaskQueue(this.connection, "Set SDP");
        this.sdpTaskQueue.maxRetries = 3;
    }

    /**
     * Local Description last created, to be set and sent.
     */
    private SessionDescription localSessionDescription;

    /**
     * ID of the {@link Peer} this Observer observes.
     */
    private String peerId;

    /**
     * {@link Peer} this Observer observes.
     */
    private Peer peer;

    /**
     * The queue for invoking setLocalDescription().
     */
    TaskQueue sdpTaskQueue;

    /**
     * Current {@link SkylinkConnection} that this SdpObserver will
     * be related to.
     */
    SkylinkConnection connection;

    public String getPeerId() {
        return peerId;
    }

    public void setPeerId(String peerId) {
        this.peerId = peerId;
    }

    /**
     * Method to get the config for the specified Peer.
     * @param peerId Id of the Peer.
     * @return The config for the specified Peer.
     */
    private SkylinkConfig getPeerConfig(String peerId) {
        return connection.getConfigForPeer(peerId);
    }

    /**
     * Modifies the created Description according to the Peer's config and queues
     * setting it as the Local Description of the PeerConnection.
     * @param sdp SessionDescription created as part of creating Local Description.
     */
    @Override
    public void onCreateSuccess(final SessionDescription sdp) {
        // Callbacks that arrive after the abort check passes are still rechecked against the
        // disconnect state under a lock.
        if (Utils.shouldAbortnLog("[SSO][onCreateSuccess]<" +
                SkylinkConnection.getThreadName() + "> ", peerId, getClass())) {
            return;
        }

        // Lock
        Object[] sdpData = null;

        // The description is rewritten under the create lock and its result copied into sdpData.
        // The send lock is taken only after the create lock is released, so the two are never held
        // together.
        NamedLock lock = SkylinkConnection.getDisconnectSdpCreateLock();
        Utils.lockWaiting(lock);
        synchronized (lock) {
            Utils.lockAcquired(lock);

            if (!connection.isDisconnectingOrDisconnected()) {
                // Kept only for the log messages of the queued task.
                final String canonicalType = sdp.type.canonicalForm();

                String sdpString = sdp.description;
                // Moves the configured preferred audio codec to the front before any other
                // rewrite.
                sdpString = Utils.preferCodec(sdpString,
                        getPeerConfig(peerId).getPreferredAudioCodec().toString(), true);

                sdpString = Utils.modifyStereoAudio(sdpString, getPeerConfig(peerId));

                // Offers keep the directions they were created with. Only answers are narrowed to
                // send-only, and only for media that is sent but not received.
                if (sdp.type != SessionDescription.Type.OFFER) {
                    if (!getPeerConfig(peerId).hasAudioReceive() &&
                            getPeerConfig(peerId).hasAudioSend()) {
                        sdpString = Utils.sdpAudioSendOnly(sdpString);
                    }
                    if (!getPeerConfig(peerId).hasVideoReceive() &&
                            getPeerConfig(peerId).hasVideoSend()) {
                        sdpString = Utils.sdpVideoSendOnly(sdpString);
                    }
                }
                // Stored so processSetSuccess sends or loops back exactly the rewritten
                // description that was set, not the one WebRTC created.
                localSessionDescription = new SessionDescription(sdp.type, sdpString);
                final PeerConnection peerConnection = peer.peerConnection;
                sdpData = new Object[]{peerConnection, localSessionDescription, canonicalType};
            }
        }
        Utils.lockReleased(lock);

        // Unlocked
        if (sdpData == null) {
            return;
        }

        // Queue on PC Thread
        final PeerConnection peerConnection = (PeerConnection) sdpData[0];
        final SessionDescription sessionDescription = (SessionDescription) sdpData[1];
        final String canonicalType = (String) sdpData[2];

        lock = SkylinkConnection.getDisconnectSdpSendLock();
        Utils.lockWaiting(lock);
        synchronized (lock) {
            Utils.lockAcquired(lock);

            // Queues only while room parameters exist and no disconnect has begun.
            if ((connection.connectionService.getRoomParameters() != null)
                    && !connection.isDisconnectingOrDisconnected()) {

                final String message = "[onCreateSuccess] Queueing WebRTC LocalDescription " +
                        canonicalType + " in qSkylink to be set in PeerConnection of " +
                        "Peer " + peerId + ".";
                SkylinkLogger.logDebug(TAG, message);

                // The queue runs this task, which hops to the PC thread. setLocalDescription
                // reports back to this same observer through onSetSuccess or onSetFailure.
                Runnable setLocalSdpTask = new Runnable() {
                    @Override
                    public void run() {
                        SkylinkConnection.runOnPcThread(new Runnable() {
                            @Override
                            public void run() {
                                final String message = "[onCreateSuccess] Setting WebRTC " +
                                        "LocalDescription " + canonicalType + " in " +
                                        "PeerConnection of " +
                                        "Peer " + peerId + ".";
                                SkylinkLogger.logDebug(TAG, message);

                                peerConnection.setLocalDescription(
                                        PeerSdpObserver.this, sessionDescription);
                            }
                        });
                    }
                };

                sdpTaskQueue.offerTask(setLocalSdpTask, null);
            }
        }
        Utils.lockReleased(lock);
    }

    /**
     * The purpose of this override is to proceed with other parts of negotiation
     * following the successful setting of respective Descriptions. This
     * includes sending the Local Description and draining remote candidates.
     */
    @Override
    public void onSetSuccess() {
        // Run on the Thread used for PC.
        SkylinkConnection.runOnPcThread(new Runnable() {
            @Override public void run() {
                if (Utils.shouldAbortnLog("[SSO][onCreateSuccess]<" +
                        SkylinkConnection.getThreadName() + "> ", peerId, getClass())) {
                    return;
                }

                // Lock order here is disconnect SDP lock, then handshake lock. Later it is
                // disconnect SDP lock, set lock, then handshake lock. New locking must keep this
                // order.
                NamedLock lock = SkylinkConnection.getDisconnectSdpLock();
                Utils.lockWaiting(lock);
                synchronized (lock) {
                    Utils.lockAcquired(lock);
                    processSetSuccess();
                }
                Utils.lockReleased(lock);
            }
        });
    }

    /**
     * Handles a successfully set Description. Must be run on the PC thread.
     */
    private void processSetSuccess() {
        if (connection.isDisconnectingOrDisconnected()) {
            return;
        }

        // STEP 1: Evaluate whether to handle this SDP state change.
        final String logPrefix = "[sdpObs][onSetSuccess][onSS1]<" +
                SkylinkConnection.getThreadName() + "> ";
        // Everything below touches the PeerConnection and must stay on the PC thread.
        SkylinkConnection.checkOnPcThread(logPrefix);

        final String lockTag = Utils.getLockTag();

        // Validate Peer object.
        if (peer == null) {
            final String message = logPrefix + "Ignoring SDP with Peer " + " (" + peerId + ") as " +
                    "the Peer object is not present.";
            SkylinkLogger.logDebug(TAG, message);
            return;
        }

        // Validate Peer ConnectionState.
        boolean isDisposing = false;
        // The handshake lock is released before the set lock is taken. A Peer that starts
        // disposing after this check is not caught here.
        NamedLock handshakeLock = peer.handshakeLock;
        Utils.lockWaiting(handshakeLock);
        synchronized (handshakeLock) {
            Utils.lockAcquired(handshakeLock);
            Peer.HandshakeState state = peer.handshakeState;
            if (state == Peer.HandshakeState.DISPOSING) {
                final String message = logPrefix + "Ignoring SDP as ConnectionState " + state +
                        " with " + "Peer " + " (" + peerId + ") is not suitable for that!";
                SkylinkLogger.logDebug(TAG, message);
                isDisposing = true;
            }
        }
        Utils.lockReleased(handshakeLock);
        if (isDisposing) {
            return;
        }

        // Get PeerConnection (pc).
        PeerConnection pc = peer.peerConnection;


        // STEP 2: Perform either Offer-Answer exchange or bundling of generated SDP.
        NamedLock setLock = SkylinkConnection.getDisconnectSdpSetLock();
        Utils.lockWaiting(setLock, lockTag);
        synchronized (setLock) {
            Utils.lockAcquired(setLock, lockTag);

            if (!connection.isDisconnectingOrDisconnected()) {

                final String logPrefix2 = "[sdpObs][onSetSuccess][onSS2]<" +
                        SkylinkConnection.getThreadName() + "> ";
                SkylinkConnection.checkOnPcThread(logPrefix2);

                final String remotePeerId = peerId;
                final PeerManager peerManager = connection.peerManager;

                // Runs on every successful set, so the next queued setLocalDescription may
                // proceed.
                sdpTaskQueue.triggerOnTaskDone(true, null);
                final String message = logPrefix2 + "Peer " + remotePeerId + " is able to set SDP " +
                        "again.";
                SkylinkLogger.logDebug(TAG, message);

                // The signaling state shows which set just finished. HAVE_REMOTE_OFFER means a
                // remote offer was set, HAVE_LOCAL_OFFER means a local offer was set, and anything
                // else is treated as an answer having been set.
                if (pc.signalingState() == PeerConnection.SignalingState.HAVE_REMOTE_OFFER) {
                    if (pc.getRemoteDescription() != null) {
                        final String message2 = logPrefix2 + "set Remote \"offer\" succeeded for Peer " +
                                remotePeerId + ".";
                        SkylinkLogger.logDebug(TAG, message2);

                        // Case: LoopbackPeer received and set remote SDP offer.
                        if (peerManager.isLoopbackPeer(remotePeerId)) {
                            final String message3 = logPrefix2 + "loopPeer now has remote offer, " +
                                    "will create & send answer to selfPeer.";
                            SkylinkLogger.logDebug(TAG, message3);
                        }

                        final String message4 = logPrefix2 + "Creating \"answer\" for Peer " + remotePeerId + ".";
                        SkylinkLogger.logDebug(TAG, message4);

                        peerManager.createOfferAnswer(remotePeerId, false, false);
                    } else {
                        final String message5 = logPrefix2 + "Invalid state for Peer " + remotePeerId + "!!!";
                        SkylinkLogger.logDebug(TAG, message5);
                    }
                } else if (pc.signalingState() ==
                        PeerConnection.SignalingState.HAVE_LOCAL_OFFER) {
                    // Local offer is created and set. Must send to remote Peer.
                    final String message2 = logPrefix2 + "set Local \"offer\" succeeded for Peer " +
                            remotePeerId + ".";
                    SkylinkLogger.logDebug(TAG, message2);

                    // Covers both the LoopbackPeer and other Peers.
                    if (peerManager.isSelfPeer(remotePeerId)) {
                        final String message3 = logPrefix2 + "selfPeer now has local offer, will " +
                                "send offer to loopPeer.";
                        SkylinkLogger.logDebug(TAG, message3);

                        Peer selfPeer = peerManager.selfPeer;
                        Peer loopPeer = peerManager.loopPeer;

                        if (loopPeer == null) {
                            final String message4 = message3 + " However, loopPeer is null, " +
                                    "hence unable to send offer to it! OA for Local Peers " +
                                    "fail!";
                            SkylinkLogger.logDebug(TAG, message4);
                        } else {
                            // Weights of both Peers.
                            long selfWeight = selfPeer.peerConfig.getWeight();
                            long loopbackWeight = loopPeer.peerConfig.getWeight();

                            peerManager.receiveOfferAnswer("LoopbackPeer",
                                    localSessionDescription.description, true,
                                    selfWeight, loopbackWeight);
                        }
                    } else {
                        peerManager.sendOfferAnswer(localSessionDescription, remotePeerId);
                    }

                } else {
                    // Local answer is created and set. Must send to remote Peer.
                    String message2 = "[onSetSuccess] set ";

                    // If our last local description was an OFFER, the description just set is the
                    // remote answer and nothing is sent. Otherwise our local answer was set and
                    // must be delivered.
                    if (localSessionDescription.type == SessionDescription.Type.OFFER) {
                        message2 += "Remote ";

                        // Case: selfPeer now has remote answer in both Peer-Peer and
                        // Loopback. Do nothing.
                        if (peerManager.isSelfPeer(remotePeerId)) {
                            final String message3 = logPrefix2 + "selfPeer now has remote " +
                                    "Answer. Local Peer OA exchange is complete.";
                            SkylinkLogger.logDebug(TAG, message3);
                        }
                    } else {
                        // PRANSWER is only logged and then handled exactly like ANSWER.
                        if (localSessionDescription.type ==
                                SessionDescription.Type.PRANSWER) {
                            final String message3 = "[sdpObs][onSetSuccess][WARN] We have a PRANSWER for Peer "
                                    + remotePeerId + ", which is not expected at all! Proceeding as if it's an ANSWER";
                            SkylinkLogger.logWarning(TAG, message3);
                        }
                        message2 += "Local ";

                        // Case: LoopbackPeer set local answer
                        // Must send answer to selfPeer remote
                        if (peerManager.isLoopbackPeer(remotePeerId)) {
                            final String message3 = logPrefix2 + "loopPeer now has local answer, will send answer to selfPeer.";
                            SkylinkLogger.logDebug(TAG, message3);

                            Peer selfPeer = peerManager.selfPeer;
                            Peer loopPeer = peerManager.loopPeer;

                            peerManager.receiveOfferAnswer(peerManager.getSelfPeerId(),
                                    localSessionDescription.description, false,
                                    loopPeer.peerConfig.getWeight(),
                                    selfPeer.peerConfig.getWeight());
                        } else {
                            peerManager.sendOfferAnswer(localSessionDescription,
                                    remotePeerId);
                        }
                    }

                    message2 += "\"answer\" succeeded for Peer " + remotePeerId +
                            " - time to drain remote candidates (if any).";
                    SkylinkLogger.logDebug(TAG, message2);


                    // STEP 3: Drain ICE candidates.
                    // Perform drainRemoteCandidates() for selected Peer. It takes the drain lock,
                    // which doDisconnect takes before the SDP locks held here, so it runs on <PC>
                    // after they are released.
                    SkylinkConnection.runOnPcThread(new Runnable() {
                        @Override
                        public void run() {
                            peerManager.drainRemoteCandidates(remotePeerId);
                        }
                    });


                    // STEP 4a: Update ConnectionState from either GOT_ANSWER or DID_ANSWER to STABLE.
                    // Restart states are used in the connection refresh callback.
                    boolean isRestarting = false;
                    boolean isRestartingMedia = false;

                    handshakeLock = peer.handshakeLock;
                    Utils.lockWaiting(handshakeLock);
                    synchronized (handshakeLock) {
                        Utils.lockAcquired(handshakeLock);

                        // Restart flags are read under the same handshake lock as the state
                        // change, so they match the transition to STABLE.
                        if (peer.isRestarting) {
                            isRestarting = true;
                            if (peer.isMediaRenegotiating) {
                                isRestartingMedia = true;
                            }
                        }

                        Peer.HandshakeState state = peer.handshakeState;
                        // Only GOT_ANSWER and DID_ANSWER move to STABLE. Any other state is left
                        // unchanged.
                        if (state == Peer.HandshakeState.GOT_ANSWER ||
                                state == Peer.HandshakeState.DID_ANSWER) {
                            peer.setHandshakeState(Peer.HandshakeState.STABLE);

                            final String message3 = "[onSetSuccess] Our ConnectionState with Peer " + remotePeerId + " is now STABLE!";
                            SkylinkLogger.logInfo(TAG, message3);
                        }
                    }
                    Utils.lockReleased(handshakeLock);


                    // STEP 4b: Trigger firing of Connect or Refresh callback
                    if (!PeerManager.isPeerIdMcu(remotePeerId) || isRestarting) {
                        // This local peer is looked up from PeerManager and shadows the field. It
                        // is the object whose isJoinReported the UI task reads and sets.
                        final Peer peer = peerManager.getPeer(remotePeerId);

                        // No config means the data channel is reported as disabled.
                        final boolean enableDataChannel = peer.peerConfig != null && peer.peerConfig.isEnableDataChannel();

                        // selfPeer and LoopbackPeer never fire listener callbacks.
                        if (!peerManager.isLocalPeer(remotePeerId)) {

                            final boolean firedRefresh = isRestarting;
                            final boolean firedRefreshMedia = isRestartingMedia;

                            SkylinkConnection.runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    String rPeerId = remotePeerId;
                                    Object userData = peerManager.getUserData(rPeerId);

                                    RemotePeerListener remotePeerListener =
                                            connection.getRemotePeerListener();

                                    if (!firedRefresh) {
                                        // isJoinReported is read and set on the UI thread.
                                        // After the first join callback sets it, later non-restart
                                        // answers fire nothing, so onRemotePeerJoin fires at most
                                        // once per Peer object.
                                        if (peer.isJoinReported) {
                                            return;
                                        } else {
                                            remotePeerListener.onRemotePeerJoin(rPeerId, userData, enableDataChannel);
                                            peer.isJoinReported = true;
                                        }
                                    } else {
                                        // Peer refreshed connection.
                                        if (PeerManager.isPeerIdMcu(rPeerId)) {
                                            // A refresh of the MCU connection is reported with a
                                            // null Peer ID.
                                            rPeerId = null;
                                        }
                                        remotePeerListener.onRemotePeerConnectionRefreshed(
                                                rPeerId, userData, enableDataChannel, firedRefreshMedia);
                                    }
                                }
                            });
                        }
                    }
                }
            }
        }
        Utils.lockReleased(setLock, lockTag);
    }

    /**
     * Throws a RuntimeException with the error on the PC thread, unless disconnecting.
     * @param error Error message.
     */
    @Override
    public void onCreateFailure(final String error) {
        if (Utils.shouldAbortnLog("[SSO][onCreateFailure]<" +
                SkylinkConnection.getThreadName() + "> ", peerId, getClass())) {
            return;
        }

        final String tag = Utils.getLockTag();

        // The exception is thrown on the PC thread, not to the caller of this callback. It is
        // skipped once disconnect has begun.
        SkylinkConnection.runOnPcThread(new Runnable() {
            @Override
            public void run() {
                NamedLock lock = SkylinkConnection.getDisconnectLock();
                Utils.lockWaiting(lock, tag);
                synchronized (lock) {
                    Utils.lockAcquired(lock, tag);
                    if (connection.isDisconnectingOrDisconnected()) {
                        return;
                    }

                }
                Utils.lockReleased(lock, tag);
                throw new RuntimeException("createSDP error: " + error);
            }
        });
    }

    /**
     * Marks the queued SDP task as done (failed) so that SDP can be set again,
     * and logs the error.
     * @param error Error message.
     */
    @Override
    public void onSetFailure(final String error) {
        if (Utils.shouldAbortnLog("[SSO][onSetFailure]<" +
                SkylinkConnection.getThreadName() + "> ", peerId, getClass())) {
            return;
        }

        final String tag = Utils.getLockTag();
        SkylinkConnection.runOnPcThread(new Runnable() {
            @Override
            public void run() {

                NamedLock lock = SkylinkConnection.getDisconnectLock();
                Utils.lockWaiting(lock, tag);
                synchronized (lock) {
                    Utils.lockAcquired(lock, tag);
                    if (!connection.isDisconnectingOrDisconnected()) {
                        // Passing false marks the queued set as failed, which frees the queue for
                        // the next setLocalDescription.
                        sdpTaskQueue.triggerOnTaskDone(false, null);
                        final String message =
                                "[onSetFailure] Peer " + peerId + " is able to " +
                                        "set SDP again.\n" +
                                        "However, there is a setSDP " + "error: " + error;
                        SkylinkLogger.logDebug(TAG, message);
                    }
                }
                Utils.lockReleased(lock, tag);
            }
        });
    }
}
