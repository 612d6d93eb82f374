package sg.com.norreto.skylink.sdk.rtc;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;

import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;

/**
 * An object that manages all Peers and their WebRTC signaling during their lifecycle.<br>
 *     <ul>
 *         <li>Uses SkylinkConnection as the gateway to the client API.</li>
 *         <li>Also manages the Peer Pool.</li>
 *     </ul>
 */
class PeerManager implements PeerPolicy {

    static final String TAG = PeerManager.class.getName();
    SkylinkConnection skylinkConnection;

    Peer selfPeer;
    Peer loopPeer;
    PeerPool peerPool;

    private PeerConnectionHelper peerConnectionHelper;
    private volatile ConcurrentHashMap<String, ArrayList<IceCandidate>> candidateQueues;

    public void setPcFactoryManager(PcFactoryManager pcFactoryManager) {
        this.peerConnectionHelper.setPcFactoryManager(pcFactoryManager);
    }

    public PeerManager(SkylinkConnection skylinkConnection) {
        this.skylinkConnection = skylinkConnection;
        this.peerPool = new PeerPool(this);
        this.peerConnectionHelper = new PeerConnectionHelper(this);
        this.candidateQueues = new ConcurrentHashMap<>();
    }

    /**
     * Checks whether a Peer can be created for a particular PeerId.
     * @param targetPeerId the PeerId to check
     * @return whether this is the MCU, or a Peer not yet in the PeerPool while the pool still has room
     */
    final boolean canAddPeer(String targetPeerId) {
        String canAdd = "[canAddPeer] Peer " + targetPeerId + " can be added as ";
        String cantAdd = "[canAddPeer] Peer " + targetPeerId + " CANNOT be added as ";
        // The MCU is accepted before the duplicate and capacity checks, so it is never limited by
        // the pool size.
        if (isPeerMcu(targetPeerId)) {
            SkylinkLogger.logDebug(TAG,canAdd + "it is MCU.");
            return true;
        } else if (getPeer(targetPeerId) != null) {
            SkylinkLogger.logDebug(TAG, cantAdd + "we already have a Peer with the same PeerId!");
            return false;
        }

        int numRoomNow = getPeerCount();
        // Used only in the log message. The decision rests on peerPool.hasCapacity.
        int numRoomMax = getMaxPeers() - numRoomNow;
        if (!peerPool.hasCapacity()) {
            int numMax = skylinkConnection.getConfigForPeer(null).getMaxPeers();
            SkylinkLogger.logDebug(TAG, cantAdd + "we only support " + numMax + " concurrent connections in this app.");
            return false;
        }
        SkylinkLogger.logDebug(TAG, canAdd + "it is not already in our Peer List and we still have room for " + numRoomMax + " more Peer(s).");
        return true;
    }

    /**
     * Creates an empty queue for remote candidates of a Peer, replacing any existing one.
     */
    final void createCandidateQueue(String fromPeerId) {
        // An older queue and any candidates in it are discarded, so each new offer starts with an
        // empty queue.
        removeCandidateQueue(fromPeerId);
        ArrayList<IceCandidate> candidateList = new ArrayList<>();
        candidateQueues.put(fromPeerId, candidateList);
    }

    private void removeCandidateQueue(String fromPeerId) {
        candidateQueues.remove(fromPeerId);
    }

    final void addRemoteCandidate(String fromPeerId, IceCandidate candidate) {
        String lOG_TAG = "[addRemoteCandidate] ";
        // Get corresponding Peer
        Peer targetPeer;
        if ((targetPeer = getPeer(fromPeerId)) == null) {
            SkylinkLogger.logDebug(TAG, lOG_TAG + "and could not get Peer, hence not adding candidate!");
            return;
        }
        // Lock then work
        Utils.lockWaiting(targetPeer);
        // Checking for a queue and adding to it happen under the Peer lock that
        // drainRemoteCandidates also holds. Without it, a candidate could be added while the drain
        // iterates the list, or put into a queue just after it was drained and then never applied.
        synchronized (targetPeer) {
            Utils.lockAcquired(targetPeer);

            // Queue the candidate if there is a candidateQueue, else add it directly
            ArrayList<IceCandidate> candidateQueue;
            String logMsg;
            // While a queue exists (from createCandidateQueue until the drain), remote candidates
            // are held back rather than given to the PeerConnection.
            if ((candidateQueue = candidateQueues.get(fromPeerId)) != null) {
                candidateQueue.add(candidate);
                logMsg = lOG_TAG + "Found remote candidate Q for Peer " + fromPeerId + ", so added candidate to queue.";
            } else {
                String notFoundMsg = lOG_TAG + " Did not find remote candidate Q for Peer " + fromPeerId + ", ";
                // Get corresponding PeerConnection
                if (targetPeer.peerConnection == null) {
                    SkylinkLogger.logDebug(TAG, notFoundMsg + "and could not get PC, hence not adding candidate!");
                    return;
                }

                PeerConnectionHelper.addIceCandidate(candidate, targetPeer);
                logMsg = notFoundMsg + "so directly added it to peerConnection.";
            }
            SkylinkLogger.logDebug(TAG, logMsg);
        }
        Utils.lockReleased(targetPeer);
    }

    /**
     * Adds all queued remote candidates of a Peer to its PeerConnection and removes the queue.
     */
    final void drainRemoteCandidates(String fromPeerId) {
        // Lock order is the drain lock first, then the Peer. Holding the drain lock keeps a
        // disconnect from running while the queue is moved into the PeerConnection.
        Object drainLock = SkylinkConnection.getDisconnectSdpDrainLock();
        Utils.lockWaiting(drainLock);
        synchronized (drainLock) {
            Utils.lockAcquired(drainLock);
            // Quit if SkylinkConnection is disconnecting.
            if (skylinkConnection.isDisconnecting()) {
                return;
            }
            if (skylinkConnection.isDisconnecting()) {
                return;
            }
            String logTag = "[SPS][drainRemoteCandidates]<" + SkylinkConnection.getThreadName() + "> ";
            SkylinkConnection.checkOnPcThread(logTag);

            logTag += "For Peer "+ fromPeerId +": ";

            // Find targetPeer
            Peer targetPeer;
            if ((targetPeer = getPeer(fromPeerId)) == null) {
                SkylinkLogger.logDebug(TAG, logTag + "Not draining as unable to get Peer!");
                return;
            }
            // Lock then work
            Utils.lockWaiting(targetPeer);
            synchronized (targetPeer) {
                Utils.lockAcquired(targetPeer);

                // Get corresponding PeerConnection
                if (targetPeer.peerConnection == null) {
                    SkylinkLogger.logDebug(TAG, logTag + "Not draining as unable to get peerConnection!");
                    return;
                }
                ArrayList<IceCandidate> candidateQueue;
                if ((candidateQueue = candidateQueues.get(fromPeerId)) == null) {
                    SkylinkLogger.logDebug(TAG, logTag + "Not draining as there is no candidate queue!");
                    return;
                }
                logTag += "Candidate queue found, starting to drain.";
                // Add individual candidates to PeerConnection
                for (IceCandidate candidate : candidateQueue) {
                    // Every added candidate is appended to logTag, so the whole drain is written
                    // as one debug entry at the end.
                    logTag += "\nAdding candidate: " + candidate.toString();
                    PeerConnectionHelper.addIceCandidate(candidate, targetPeer);
                }
                logTag += "\nAll queued candidates added. Removing candidate queue...";
                // The queue is removed under the same Peer lock that addRemoteCandidate holds.
                // Candidates that arrive later therefore go straight to the PeerConnection, and
                // none land in a queue that has already been drained.
                removeCandidateQueue(fromPeerId);
                logTag += " Done!";
                SkylinkLogger.logDebug(TAG, logTag);
            }
            Utils.lockReleased(targetPeer);
        }
        Utils.lockReleased(drainLock);
    }

    /**
     * Creates a remote Peer and adds it to the PeerPool.
     *
     * @param peerId      A peerId String for identifying the peer.
     * @param sdpRole     Our role in the handshake with this Peer: "offerer" or "answerer".
     * @param handshakeMessage The HandshakeMessage of this peer, or null for an empty one.
     * @param userInfo    The UserInfo which is the received data of the peer.
     * @return the created Peer, or null if it could not be created.
     */
    final Peer createPeer(String peerId, String sdpRole, HandshakeMessage handshakeMessage, UserInfo userInfo) {
        String logTag = "[SPS][createPeer]<"+SkylinkConnection.getThreadName()+"> ";
        SkylinkConnection.checkOnPcThread(logTag);
        SkylinkLogger.logDebug(TAG, logTag + "Creating Peer \"" + peerId + "\"...");

        // First check if Peer can be added
        if (!canAddPeer(peerId)) {
            SkylinkLogger.logDebug(TAG, "Aborting attempt as we can not add any more Peers.");
            return null;
        }
        Peer targetPeer = new Peer(peerId);
        // If info is not available, just attach an empty one
        if (userInfo == null) {
            userInfo = new UserInfo();
        }
        if (handshakeMessage == null) {
            handshakeMessage = new HandshakeMessage();
        }

        targetPeer.userInfo = userInfo;
        targetPeer.peerConfig = handshakeMessage;

        //1. PeerConnection Observer
        SkylinkLogger.logDebug(TAG, logTag + "Creating PC Observer...");
        // The PeerConnection observer is set before the PeerConnection is created under the lock
        // below.
        targetPeer.setPcObserver(new PeerConnectionObserver(peerId, targetPeer, skylinkConnection));

        //2. PeerConnection, created under the disconnect lock
        Object disconnectLock = SkylinkConnection.getDisconnectLock();
        Utils.lockWaiting(disconnectLock);
        // The PeerConnection is created while holding the disconnect lock, so it cannot be created
        // in the middle of a disconnect.
        synchronized (disconnectLock) {
            Utils.lockAcquired(disconnectLock);

            if (!peerConnectionHelper.addWebrtcP2PComponent(targetPeer, skylinkConnection)) {
                return null;
            }
        }
        Utils.lockReleased(disconnectLock);
        //3. Handshake
        targetPeer.startHandshake(sdpRole, skylinkConnection);

        //4. Peer session observer
        SkylinkLogger.logDebug(TAG, logTag + "Creating SDP Observer...");
        targetPeer.sdpObserver = new PeerSdpObserver(peerId, targetPeer, skylinkConnection);

        //5. Add Peer to Pool Object
        if (!peerPool.addPeer(targetPeer)) {
            String pcMsg, dbgMsg;
            int numRoomMax;
            numRoomMax = skylinkConnection.getConfigForPeer(null).getMaxPeers();
            pcMsg = "Unable to connect with Peer " + userInfo.getUserData() + " (" + peerId + ") as we only support " + numRoomMax + " concurrent connections in this app.";
            dbgMsg = logTag + pcMsg + " I.e. unable to form PeerConnection.";
            SkylinkLogger.logWarning(TAG, pcMsg);
            SkylinkLogger.logDebug(TAG, dbgMsg);
            return null;
        }
        //6. Add the local media stream to the PeerConnection
        SkylinkLogger.logDebug(TAG, logTag + "Processing new Peer to add required properties, like local mediastream...");
        // processNewPeer assumes the PeerConnection exists, so it must follow step 2.
        processNewPeer(targetPeer);

        SkylinkLogger.logDebug(TAG, logTag + "Peer created.");
        return targetPeer;
    }

    /**
     * Creates the local Peer if needed, or updates an existing one.
     * @param newPeerId A peerId String for identifying the peer.
     * @param weight The weight of this Peer
     * @param existingPeer the existing local Peer to update, or null to create one
     * @param sdpRole Our role in the handshake: "offerer" or "answerer"
     * @return the local Peer, or null on failure
     */
    final Peer updateLocalPeer(String newPeerId, long weight, Peer existingPeer, String sdpRole) {
        String tName = "[SPS][updateLocalPeer]<"+SkylinkConnection.getThreadName()+"> ";
        SkylinkConnection.checkOnPcThread(tName);
        SkylinkLogger.logDebug(TAG, tName + "Updating local Peer \"" + newPeerId + "\".");
        Peer localPeer;

        // Update existing Peer or Create if does not yet exist
        if (existingPeer == null) {
            // Create
            String connMsg = tName + "Creating local Peer as it has not been created before.";
            SkylinkLogger.logDebug(TAG, connMsg);
            localPeer = new Peer(newPeerId, skylinkConnection.getConfigForPeer(newPeerId));
            // Set Peer as loopbackPeer
            if (isLoopbackPeer(newPeerId)) {
                SkylinkLogger.logDebug(TAG, tName + "Setting local Peer as loopPeer.");
                this.loopPeer = localPeer;
            } else {
                SkylinkLogger.logDebug(TAG, tName + "Setting local Peer as selfPeer.");
                this.selfPeer = localPeer;
            }
        } else {
            // Update
            localPeer = existingPeer;
        }
        localPeer.peerId = newPeerId;
        localPeer.peerConfig.setWeight(weight);

        SkylinkLogger.logDebug(TAG, tName + "Initialising HealthChecker...");
        localPeer.startHandshake(sdpRole, skylinkConnection);

        SkylinkLogger.logDebug(TAG, tName + "Creating PC Observer...");
        localPeer.setPcObserver(new PeerConnectionObserver(newPeerId, localPeer, skylinkConnection));

        if (isSelfPeer(newPeerId)) {
            // Once the self Peer's PeerConnection is available, the loopback Peer is removed and
            // local media is requested again.
            Peer.PcAvailableListener pcAvailableListener = new Peer.PcAvailableListener() {
                @Override
                public final void onPcAvailable(String failedPeerId) {
                    String tName = "[PeerObs][onPcAvailable]<"+SkylinkConnection.getThreadName()+"> ";
                    SkylinkConnection.checkOnPcThread(tName);
                    SkylinkLogger.logDebug(TAG, tName + "loopPeer stable & removing...");
                    removePeer(getLoopbackPeerId(),null, false);
                    SkylinkLogger.logDebug(TAG, tName + "loopPeer removed.");

                    // After the loopback attempt is over, reattempt media
                    skylinkConnection.mediaService.reattemptLocalMedia();
                }
            };
            Peer peer = localPeer;
            // The listener is kept on the Peer and also handed to the current pcObserver, so it is
            // used whichever one reports.
            localPeer.pcAvailableListener = pcAvailableListener;
            // Also hand the listener to an existing pcObserver
            if (peer.pcObserver != null) {
                peer.pcObserver.pcAvailableListener = pcAvailableListener;
                SkylinkLogger.logDebug(Peer.tag, "[Peer][setPeerObserver] Peer " + peer.peerId
                        + ": Set new peerObserver into existing pcObserver.");
            }
        }
        // PeerConnection, created under the disconnect lock
        boolean connError = false;
        Object disconnectLock = SkylinkConnection.getDisconnectLock();
        Utils.lockWaiting(disconnectLock);
        synchronized (disconnectLock) {
            Utils.lockAcquired(disconnectLock);

            if (!peerConnectionHelper.addWebrtcP2PComponent(localPeer, skylinkConnection)) {

                SkylinkLogger.logDebug(TAG, tName + "Failed to update Peer \"" + newPeerId  + "\"!");
                connError = true;
            }
        }
        Utils.lockReleased(disconnectLock);

        // Peer was not added or connection was aborted
        if (connError) {
            return null;
        }

        SkylinkLogger.logDebug(TAG, tName + "Creating SDP Observer...");
        localPeer.sdpObserver = new PeerSdpObserver(newPeerId, localPeer, skylinkConnection);

        // Start Peer Connection to use the LocalMediaStream
        SkylinkLogger.logDebug(TAG, tName + "Processing new Peer to add required properties, like local mediastream...");
        processNewPeer(localPeer);

        SkylinkLogger.logDebug(TAG, tName + "Peer created.");
        return localPeer;
    }

    /**
     * Retrieve local weight of self Peer.
     * @return the weight, or -1 if there is no self Peer
     */
    final long getSelfWeight() {
        if (selfPeer == null) {
            return -1;
        }
        return selfPeer.peerConfig.getWeight();
    }

    /**
     * <p>
     * This is a helper method that lets the caller know whether or not the PeerID that is passed in
     * as an argument is the MCU Peer Id or not.
     * </p>
     *
     * @param peerId The peer id
     * @return True if it is, false if it does not.
     */
    static boolean isPeerIdMcu(String peerId) {
        boolean isExist = false;
         // The literal matches getMcuPeerId. A null id returns false.
         if ("MCU".equals(peerId)) {
             isExist = true;
            SkylinkLogger.logDebug(TAG, "[isPeerIdMCU] MCU Detected!");
        }
        return isExist;
    }

    /**
     * removePeer.
     *
     * @param targetPeerId    Peer Id of the Peer to remove
     * @param errorMessage    Set to null for local removals, custom message or empty for other
     *                        removals
     * @param isBroadcastStop passed on when disposing the Peer's data channel
     */
    final void removePeer(final String targetPeerId, final String errorMessage, boolean isBroadcastStop) {
        String logTag = "[SPS][removePeer] ";
        SkylinkConnection.checkOnPcThread(logTag);
        String removeMsg = logTag + "Removing Peer \"" + targetPeerId  + "\": ";

        if (targetPeerId == null) {
            SkylinkLogger.logDebug(TAG, removeMsg + "Failed as peerId is null!");
            return;
        }
        Peer targetPeer;
        if ((targetPeer = getPeer(targetPeerId)) == null) {
            SkylinkLogger.logDebug(TAG, removeMsg + "Failed as Peer does not exist!");
            return;
        }

        // UserInfo is read while the Peer still exists, so the leave callback can still report it
        // after removal.
        UserInfo peerInfo = getUserInfo(targetPeerId);
        SkylinkLogger.logDebug(TAG, removeMsg + "Disposing Peer...");
        // Disposal must come before removal from the pool, because disposePeer and
        // disposePeerConnection find the Peer through getPeer.
        disposePeer(targetPeerId, isBroadcastStop);

        // Remove Peer object, deleting all it's data
        peerPool.removePeer(targetPeerId);

        // A null errorMessage means a local removal with no callback. Local Peers never notify the
        // listener, even with a message.
        if (errorMessage != null && !isLocalPeer(targetPeerId)) {
            SkylinkConnection.runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    // If we are disconnecting, do not perform this runnable
                    if (skylinkConnection.isDisconnecting()) {
                        return;
                    }
                    // Unset the video resolutions of this Peer.
                    skylinkConnection.getMediaListener().onSentVideoResolutionObtained(targetPeerId, 0, 0, 0);
                    skylinkConnection.getMediaListener().onReceivedVideoResolutionObtained(targetPeerId, 0, 0, 0);
                }
            });
            logTag += "Successful and will notify user.";
            SkylinkLogger.logDebug(TAG, logTag);

            SkylinkConnection.runOnUiThread(new RemotePeerLeaveTask(this, targetPeerId, errorMessage, peerInfo));
            return;
        } else if (targetPeer == loopPeer) {
            loopPeer = null;
            logTag += "Successful for loopPeer.";
        } else if (targetPeer == selfPeer) {
            selfPeer = null;
            logTag += "Successful for selfPeer.";
        }
        SkylinkLogger.logDebug(TAG, logTag);
    }

    /**
     * Releases all resources of a Peer, including its PeerConnection.
     *
     * @param peerId          Peer Id of the Peer to dispose
     * @param isBroadcastStop passed on when disposing the Peer's data channel
     */
    private void disposePeer(String peerId, boolean isBroadcastStop) {
        String logTag = "[SPS][disposePeer] Disposing Peer \"" + peerId + "\": ";
        Peer targetPeer;
        if ((targetPeer = getPeer(peerId)) == null) {
            return;
        }
        Object handshakeLock = targetPeer.handshakeLock;
        Utils.lockWaiting(handshakeLock);
        synchronized (handshakeLock) {
            Utils.lockAcquired(handshakeLock);
            // DISPOSING is set first, under the handshake lock. createOfferAnswer,
            // receiveOfferAnswer and sendRestart then refuse further handshake work for this Peer.
            targetPeer.setHandshakeState(Peer.HandshakeState.DISPOSING);
            SkylinkLogger.logDebug(TAG, logTag + "Setting ConnectionState " + Peer.HandshakeState.DISPOSING + ".");
        }
        Utils.lockReleased(handshakeLock);

        SkylinkLogger.logDebug(TAG, logTag + "Releasing healthChecker...");
        if (targetPeer.healthChecker != null) {
            HealthChecker healthChecker = targetPeer.healthChecker;
            healthChecker.tryRestartFuture.cancel(true);
            SkylinkLogger.logDebug(HealthChecker.TAG, "[HC][stopTryRestart] Stopped tryRestart for Peer \""
                    + healthChecker.peerId + "\".");
            targetPeer.healthChecker = null;
        }

        SkylinkLogger.logDebug(TAG, logTag + "Releasing/removing Observers for PC and SDP...");
        if (targetPeer.pcObserver != null) {
            targetPeer.pcObserver.pcAvailableListener = null;
            targetPeer.pcObserver = null;
        }
        targetPeer.sdpObserver = null;

        SkylinkLogger.logDebug(TAG, logTag + "Disposing DC...");
        if (skylinkConnection.dataChannelManager != null) {
            skylinkConnection.dataChannelManager.disposeDataChannel(peerId, isBroadcastStop);
            targetPeer.dataChannel = null;
        }

        SkylinkLogger.logDebug(TAG, logTag + "Stopping video resolution gathering...");
        SkylinkStatsService statsService = skylinkConnection.statsService;
        if (!Utils.shouldAbortnLog("[SSS][stopVidRes]", peerId, statsService.getClass())) {
            statsService.stopRequest(peerId, Info.MEDIA_DIRECTION_BOTH);
        }

        SkylinkLogger.logDebug(TAG, logTag + "Stopping VideoView resources...");
        skylinkConnection.mediaService.releaseVideoView(peerId);

        SkylinkLogger.logDebug(TAG, logTag + "Disposing PC...");
        disposePeerConnection(peerId);

        Utils.lockWaiting(targetPeer);
        synchronized (targetPeer) {
            Utils.lockAcquired(targetPeer);
            SkylinkLogger.logDebug(TAG, logTag + "Removing CandidateQ...");
            // Removed under the Peer lock, in line with addRemoteCandidate and
            // drainRemoteCandidates.
            removeCandidateQueue(peerId);
        }
        Utils.lockReleased(targetPeer);
        SkylinkLogger.logDebug(TAG, logTag + "Success.");
    }

    /**
     * Removes the local media stream from a Peer's PeerConnection and disposes the PeerConnection.
     *
     * @param peerId Peer Id of the Peer whose PeerConnection is disposed
     */
    private void disposePeerConnection(String peerId) {
        String logTag = "[SPS][disposePeerConnection] Disposing PC for Peer \"" + peerId + "\": ";
        Peer targetPeer;
        if ((targetPeer = getPeer(peerId)) == null) {
            SkylinkLogger.logDebug(TAG, logTag + "Failed as Peer does not exist!");
            return;
        }
        PeerConnection peerConnection = targetPeer.peerConnection;
        // The field is cleared before disposal, so code that checks for a null PeerConnection
        // stops using it.
        targetPeer.peerConnection = null;
        if (peerConnection == null) {
            SkylinkLogger.logDebug(TAG, logTag + "Failed as PC does not exist!");
            return;
        }
        MediaStream localMediaStream;
        if ((localMediaStream = skylinkConnection.mediaService.localMediaStream) != null) {
            SkylinkLogger.logDebug(TAG, logTag + "Removing localMediaStream...");
            // The local stream is detached before dispose, so that shared stream stays usable by
            // other Peers.
            peerConnection.removeStream(localMediaStream);
        }
        SkylinkLogger.logDebug(TAG, logTag + "Disposing PC...");
        peerConnection.dispose();
        SkylinkLogger.logDebug(TAG, logTag + "Success.");
    }

    /**
     * Process a "enter" or "welcome" from a remote peer, meant to signal the peer type and associated information.
     *
     * @param fromPeerId   The remote peerId where the message came from
     * @param handshakeMessage The parsed information from the JSON message received from the signaling server
     * @param userInfo      The UserInfo data corresponding to this peer that was sent as 'User Data'
     * @param isEnter      True if the message is an 'enter' (typically regarded as first join), or a 'welcome'
     */
    final void receiveEnter(final String fromPeerId, final HandshakeMessage handshakeMessage, final UserInfo userInfo, final boolean isEnter) {
        SkylinkConnection.runOnPcThread(new Runnable() {
            @Override
            public final void run() {
                String logTag = "[rcvEnter] ";
                if (skylinkConnection.isDisconnectingOrDisconnected()) {
                    return;
                }
                // updateMcuStatus runs for both enter and welcome and may switch the room to MCU
                // mode. Only an enter from the MCU is dropped.
                if (updateMcuStatus(fromPeerId) && isEnter) {
                    logTag += "Received \"enter\" from " + fromPeerId + " and not processing it as MCU should not send enter to us!";
                    SkylinkLogger.logDebug(TAG, logTag);
                    return;
                }

                String messageType = "enter";
                Peer.HandshakeState cntState = Peer.HandshakeState.GOT_ENTER;
                if (!isEnter) {
                    messageType = "welcome to indicate resend";
                    cntState = Peer.HandshakeState.GOT_WELCOME;
                }
                long weight = handshakeMessage.getWeight();
                // A lower local weight than the remote's makes us the answerer. Example: remote
                // 10, ours 4 gives "answerer"; remote 4, ours 10 gives "offerer". With no self
                // Peer, our weight is -1.
                boolean shouldBeAnswerer = hasLowerWeight(weight, null);
                String sdpRole = shouldBeAnswerer ? "answerer" : "offerer";
                logTag += "Received \"" + messageType + "\" from Peer " + fromPeerId + ".";

                // Create the Peer if it does not exist yet
                Peer targetPeer;
                if ((targetPeer = getPeer(fromPeerId)) == null) {
                    targetPeer = createPeer(fromPeerId, sdpRole, handshakeMessage, userInfo);
                } else if (isEnter) {
                    logTag += " Dropping it as this Peer already exists in our PeerPool!";
                    SkylinkLogger.logDebug(TAG, logTag);
                    return;
                }

                // createPeer returns null on pool limits and on PeerConnection failure alike.
                if (targetPeer == null) {
                    logTag += " Discarding this \"" + messageType + "\" due to Peer number limit.";
                    SkylinkLogger.logDebug(TAG, logTag);
                    return;
                }

                Object handshakeLock = targetPeer.handshakeLock;
                Utils.lockWaiting(handshakeLock);
                synchronized (handshakeLock) {
                    Utils.lockAcquired(handshakeLock);
                    // Update to respective first stage state
                    targetPeer.setHandshakeState(cntState);
                    // sendWelcome takes the same handshake lock again, which Java monitors allow.
                    // The state set just above is what lets it send.
                    sendWelcome(fromPeerId);
                }
                Utils.lockReleased(handshakeLock);
            }
        });
    }

    /**
     * Handles receiving a remote SDP offer or answer.
     *
     * @param fromPeerId              The remote peerId where the SDP came from
     * @param sdp                     The remote SDP
     * @param isOffer                 True for an offer, false for an answer
     * @param remoteWeight            The remote Peer's weight, or null to use the stored one
     * @param localWeight             Our weight, or null to use the self Peer's weight
     */
    final void receiveOfferAnswer(String fromPeerId, String sdp, boolean isOffer, Long remoteWeight, Long localWeight) {
        String messageType = "offer";
        Peer.HandshakeState cntState = Peer.HandshakeState.GOT_OFFER;
        if (!isOffer) {
            messageType = "answer";
            cntState = Peer.HandshakeState.GOT_ANSWER;
        }
        final Peer targetPeer = getPeer(fromPeerId);
        String logTag = "[rcvOffAns] ";
        logTag += "Received \"" + messageType + "\" from Peer " + fromPeerId + ".";

        // Return if Peer does not exist
        if (targetPeer == null) {
            logTag += " Not processing it as the Peer object does not exist!";
            SkylinkLogger.logDebug(TAG, logTag);
            return;
        }
        // Fall back to the weight stored in the Peer's config.
        if (remoteWeight == null) {
            // A null remote weight falls back to the weight stored when the Peer was created.
            remoteWeight = targetPeer.peerConfig.getWeight();
        }

        UserInfo peerInfo = targetPeer.userInfo;
        boolean shouldBeAnswerer = hasLowerWeight(remoteWeight, localWeight);
        Object handshakeLock = targetPeer.handshakeLock;
        Utils.lockWaiting(handshakeLock);
        synchronized (handshakeLock) {
            Utils.lockAcquired(handshakeLock);
            Peer.HandshakeState currentState = targetPeer.handshakeState;
            // Filter the message types that are not suitable for our current ConnState
            boolean validCntState;
            switch (currentState) {
                // Invalid cases for any message
                case CREATED:
                case DISPOSING:
                case GOT_ENTER:
                case GOT_WELCOME:
                case GOT_OFFER:
                case DID_ANSWER:
                case GOT_ANSWER:
                case GOT_RESTART:
                case STABLE:
                    validCntState = false;
                    break;
                case DID_WELCOME:
                case DID_RESTART:
                    // Fall-through: an answer in DID_WELCOME or DID_RESTART drops into the
                    // DID_OFFER check and is accepted. An offer in DID_OFFER drops into default
                    // and is rejected.
                    if (isOffer) {
                        validCntState = true;
                        break;
                    }
                case DID_OFFER:
                    if (!isOffer) {
                        validCntState = true;
                        break;
                    }
                default:
                    validCntState = false;
                    break;
            }
            // Validation 1:
            if (!validCntState) {
                logTag += " Ignoring this \"" + messageType + "\" " +
                        "as ConnectionState " + currentState + " with Peer "
                        + peerInfo.getUserData() + " (" + fromPeerId + ") is not suitable for that!";
                SkylinkLogger.logDebug(TAG, logTag);
                return;
            }
            // Validation 2: without MCU, only the answerer may receive an offer
            // and only the offerer an answer.
            if (!skylinkConnection.usingMediaRelay && (!shouldBeAnswerer || !isOffer) && (shouldBeAnswerer || isOffer)) {
                logTag += " Not processing this \"" + messageType + "\" as our Answerer/Offerer " +
                        "status does not allow it! Our weight = " + getSelfWeight()
                        + ".Peer " + peerInfo.getUserData() + " (" + fromPeerId + ")'s weight: "
                        + remoteWeight + ".";
                SkylinkLogger.logDebug(TAG, logTag);
                return;
            }
            // Set next stage
            targetPeer.setHandshakeState(cntState);

            String preferredCodecName = skylinkConnection.getConfigForPeer(null).getPreferredAudioCodec().toString();
            sdp = Utils.preferCodec(sdp, preferredCodecName, true);
            // Modify audio: Stereo/Mono/Bitrate
            sdp = Utils.modifyStereoAudio(sdp, skylinkConnection.getConfigForPeer(null));
            // This video check reads the config for this Peer, while the audio and data checks
            // below read the general config.
            if (skylinkConnection.getConfigForPeer(fromPeerId).hasVideoSend()) {
                // Limit video send bitrate
                int limitVideoSendBitrate = skylinkConnection.getConfigForPeer(null).getMaxVideoBitrate();
                // A negative limit leaves the SDP unchanged. A null result from limitBitrate means
                // no edit point was found, so the previous SDP is restored.
                if (limitVideoSendBitrate >= 0) {
                    String sdpBeforeLimit = sdp;
                    sdp = Utils.limitBitrate(sdp, limitVideoSendBitrate, Utils.SdpMedia.VIDEO);

                    SkylinkLogger.logDebug(TAG, "[rcvOffAns] BW Max Video SDP Before: " + sdpBeforeLimit);
                    SkylinkLogger.logDebug(TAG, "[rcvOffAns] BW Max Video SDP After: " + sdp);
                    if (sdp == null) {
                        sdp = sdpBeforeLimit;

                        SkylinkLogger.logDebug(TAG, "[rcvOffAns] BW Max Video not changed as the right SDP position to edit was not found.");
                    }
                } else {
                    SkylinkLogger.logDebug(TAG, "[rcvOffAns] BW Max Video not changed as per SkylinkConfig.");
                }
            }
            if (skylinkConnection.getConfigForPeer(null).hasAudioSend()) {
                int limitAudioSendBitrate = skylinkConnection.getConfigForPeer(null).getMaxAudioBitrate();
                if (limitAudioSendBitrate >= 0) {
                    String sdpBeforeLimit = sdp;
                    sdp = Utils.limitBitrate(sdp, limitAudioSendBitrate, Utils.SdpMedia.AUDIO);

                    SkylinkLogger.logDebug(TAG, "[rcvOffAns] BW Max Audio SDP Before: " + sdpBeforeLimit);
                    SkylinkLogger.logDebug(TAG, "[rcvOffAns] BW Max Audio SDP After: " + sdp);
                    if (sdp == null) {
                        sdp = sdpBeforeLimit;
                    }
                } else {
                    SkylinkLogger.logDebug(TAG, "[rcvOffAns] BW Max Audio not changed as per default SkylinkConfig.");
                }
            }
            if (skylinkConnection.getConfigForPeer(null).isEnableDataChannel()) {
                // Limit data send bitrate
                int limitDataSendBitrate = skylinkConnection.getConfigForPeer(null).getMaxDataBitrate();
                if (limitDataSendBitrate >= 0) {
                    String sdpBeforeLimit = sdp;
                    sdp = Utils.limitBitrate(sdp, limitDataSendBitrate, Utils.SdpMedia.DATA);
                    SkylinkLogger.logDebug(TAG, "[rcvOffAns] BW Max Data SDP Before: " + sdpBeforeLimit);
                    SkylinkLogger.logDebug(TAG, "[rcvOffAns] BW Max Data SDP After: " + sdp);
                    if (sdp == null) {
                        sdp = sdpBeforeLimit;

                        SkylinkLogger.logDebug(TAG, "[rcvOffAns] BW Max Data not changed as the right SDP position to edit was not found.");
                    }
                } else {
                    SkylinkLogger.logDebug(TAG, "[rcvOffAns] BW Max Data not changed as per SkylinkConfig.");
                }
            }

            final PeerSdpObserver peerSdpObserver = targetPeer.sdpObserver;
            final String message = sdp;
            final String subType = messageType;
            logTag += " Queueing WebRTC RemoteDescription in qSdp to be set in PeerConnection.";
            SkylinkLogger.logDebug(TAG, logTag);
            // Task to be put in queue and executed when the SDP can be set.
            Runnable sdpTask = new Runnable() {
                @Override
                public final void run() {
                    // Task to be executed on Pc Thread
                    SkylinkConnection.runOnPcThread(new Runnable() {
                        @Override
                        public final void run() {
                            String peerId = targetPeer.peerId;
                            PeerConnectionHelper.setRemoteDescription(targetPeer.peerConnection, targetPeer.sdpObserver,
                                    PeerConnectionHelper.createSessionDescription(message, subType));
                            SkylinkLogger.logDebug(PeerConnectionHelper.LOG_TAG, "[setRemoteSdp] Set WebRTC RemoteDescription "
                                    + subType + " in PeerConnection for Peer " + peerId + ".");
                        }
                    });
                }
            };
            // The observer captured here owns the queue. The task may run at once or later,
            // depending on the observer's queue state.
            peerSdpObserver.sdpTaskQueue.offerTask(sdpTask, null);
            SkylinkLogger.logDebug(PeerSdpObserver.TAG, "Added setSdp runnable to qSkylink. Checking to see if SDP can be set now...");
        }
        Utils.lockReleased(handshakeLock);
    }

    /**
     * Marks the connection as using the MCU if the given PeerId is the MCU's.
     *
     * @param fromPeerId the PeerId to check
     * @return True if the PeerId is the MCU's.
     */
    final boolean updateMcuStatus(String fromPeerId) {
        boolean isResultMcu = isPeerIdMcu(fromPeerId);
        if (isResultMcu) {
            // This only sets MCU mode. Nothing here turns it off.
            this.skylinkConnection.usingMediaRelay = isResultMcu;
            if (this.skylinkConnection.dataChannelManager != null) {
                this.skylinkConnection.dataChannelManager.setIsMcuRoom(isResultMcu);
            }
        }
        return isResultMcu;
    }

    /**
     * Adds the local media stream to a new Peer's PeerConnection where allowed.
     * Assumes that the PeerConnection has been created.
     *
     * @param newPeer the newly created Peer
     */
    private void processNewPeer(Peer newPeer) {
        String logTag = "[SPS][procNewPeer]<"+SkylinkConnection.getThreadName()+"> ";
        SkylinkConnection.checkOnPcThread(logTag);
        String fromPeerId = newPeer.peerId;
        SkylinkLogger.logDebug(TAG, logTag + "Updating local Peer \"" + fromPeerId + "\".");

        boolean isSelf = isLocalPeer(fromPeerId);
        String peerType = "new";
        if (isSelf) {
            peerType = "local";
        }
        String peerTypeMsg = peerType + " Peer, " + fromPeerId ;

        String offerOrAnswerMsg = logTag + "Processing " + peerTypeMsg;
        if (!isSelf) {
            offerOrAnswerMsg += ", where we are the ";
            String sdpRole = newPeer.healthChecker == null ? null : newPeer.healthChecker.sdpRole;
            offerOrAnswerMsg += sdpRole + ".";
        }
        offerOrAnswerMsg += ".";

        SkylinkConfig peerConfig = skylinkConnection.getConfigForPeer(fromPeerId);
        MediaStream localStream = skylinkConnection.mediaService.localMediaStream;
        boolean isMcuRoom = skylinkConnection.usingMediaRelay;
        boolean isMcuPeer = isPeerIdMcu(fromPeerId);
        // With MCU, only the MCU and local Peers get our stream
        boolean cannotAddStream = isMcuRoom && !isMcuPeer && !isSelf;
        if ((!peerConfig.hasAudioSend() && !peerConfig.hasVideoSend()) || cannotAddStream || localStream == null) {
            offerOrAnswerMsg += " Not adding localMedia Stream";
        } else {
            // Add stream to PeerConnection
            newPeer.peerConnection.addStream(localStream);
            offerOrAnswerMsg += " Added localMedia Stream";
        }
        offerOrAnswerMsg += " to " + peerTypeMsg + "'s PC.";
        SkylinkLogger.logDebug(TAG, offerOrAnswerMsg);
    }

    /**
     * @param targetPeerId the PeerId to check
     * @return whether it is the self or loopback Peer's Id
     */
    final boolean isLocalPeer(String targetPeerId) {
        return isSelfPeer(targetPeerId) || isLoopbackPeer(targetPeerId);
    }

    /**
     * To test if it is a Loopback Peer's Id
     *
     * @param targetPeerId the PeerId to check
     * @return whether it is the loopback Peer's Id
     */
    final boolean isLoopbackPeer(String targetPeerId) {
        return getLoopbackPeerId().equals(targetPeerId);
    }

    /**
     * To test if it is an Self Peer's Id
     *
     * @param targetPeerId the PeerId to check
     * @return whether it is the self Peer's Id
     */
    final boolean isSelfPeer(String targetPeerId) {
        String selfPeerid = getSelfPeerId();
        // "SelfPeer" still matches after the self Peer has been given a server-assigned id.
        return "SelfPeer".equals(targetPeerId) || selfPeerid.equals(targetPeerId);
    }

    final void sendSignalingMessage(ServerMessageHandler.MessageType msgType, String toPeerId) {
        MuteSignaler.sendMessage(toPeerId, this.skylinkConnection, msgType, false, false);
    }

    /**
     * Sends SDP offer/answer to remote peer
     *
     * @param sessionDescription Java type SessionDescription A Java representation of the local SDP
     * @param toPeerId           This is the destination of the sdp
     */
    final void sendOfferAnswer(SessionDescription sessionDescription, String toPeerId) {
        // Session type "offer" or "answer"
        String subType = sessionDescription.type.canonicalForm();

        try {
            SkylinkLogger.logDebug(TAG, "[sendOA] Sending SDP for local " + subType + " to Peer " + toPeerId + ".");

            MuteSignaler.sendSessionDescription(
                    this.skylinkConnection.connectionService, sessionDescription, toPeerId);
        } catch (SkylinkException e) {
            String errMsg = "[ERROR:23] Unable to generate information required to connect with Peer ";
            errMsg += toPeerId + "!";
            String errMsg2 = errMsg + " Reason: " + e.getMessage();
            SkylinkLogger.logError(TAG, errMsg);
            SkylinkLogger.logDebug(TAG, errMsg2);
        }
    }

    final void createOfferAnswer(String peerId, boolean isOffer, boolean isIceRestart) {
        String logTag = "[SPS][createOA]<" + SkylinkConnection.getThreadName() + "> ";
        SkylinkConnection.checkOnPcThread(logTag);

        String sdpType = "offer";
        Peer.HandshakeState state = Peer.HandshakeState.DID_OFFER;
        if (!isOffer) {
            sdpType = "answer";
            state = Peer.HandshakeState.DID_ANSWER;
        }
        String errorMsg = logTag + "Unable to perform \"" + sdpType + "\" as ";
        Peer targetPeer;

        if ((targetPeer = getPeer(peerId)) == null) {
            errorMsg += "Peer for PeerId " + peerId + " does not exist!";
            SkylinkLogger.logDebug(TAG, errorMsg);
            return;
        }

        Object handshakeLock = targetPeer.handshakeLock;
        Utils.lockWaiting(handshakeLock);
        synchronized (handshakeLock) {
            Utils.lockAcquired(handshakeLock);
            // Run if not at DISPOSING
            Peer.HandshakeState currentState;
            if ((currentState = targetPeer.handshakeState) == Peer.HandshakeState.DISPOSING) {
                errorMsg = logTag + " Ignoring this \"" + sdpType + "\" " +
                        "as ConnectionState " + currentState + " with Peer  (" + peerId + ") is not suitable for that!";
                SkylinkLogger.logDebug(TAG, errorMsg);
                return;
            }

            logTag += "Creating and setting \"" + sdpType + "\" for Peer " + peerId + ".";
            SkylinkLogger.logDebug(TAG, logTag);

            // Set handshakeState to next state
            targetPeer.setHandshakeState(state);

            String sdpTypeName = "Offer";
            if (!isOffer) {
                sdpTypeName = "Answer";
            }
            String targetPeerId = targetPeer.peerId;
            String createLogTag = "[createOfferAnswer] For Peer " + targetPeerId + ": ";
            PeerSdpObserver sdpObserver;
            if ((sdpObserver = targetPeer.sdpObserver) == null) {
                SkylinkLogger.logDebug(PeerConnectionHelper.LOG_TAG, createLogTag + "Not creating " + sdpTypeName
                        + " as sdpObserver does not exist!");
            } else {
                PeerConnection peerConnection;
                if ((peerConnection = targetPeer.peerConnection) == null) {
                    SkylinkLogger.logDebug(PeerConnectionHelper.LOG_TAG, createLogTag + "Not creating " + sdpTypeName
                            + " as peerConnection does not exist!");
                } else {
                    MediaConstraints sdpConstraints = peerConnectionHelper.pcFactoryManager.sdpConstraints;
                    // Request an ICE restart only for offers, and only for this one call
                    MediaConstraints.KeyValuePair iceRestartPair = null;
                    if (isIceRestart && isOffer) {
                        // The IceRestart pair is added to the shared constraints object and
                        // removed again below, so only this one offer requests an ICE restart.
                        iceRestartPair = new MediaConstraints.KeyValuePair("IceRestart", String.valueOf(isIceRestart));
                        sdpConstraints.mandatory.add(iceRestartPair);
                    }
                    if (isOffer) {
                        // The queue is created before the offer, so remote candidates that arrive
                        // before the answer is applied are held until drainRemoteCandidates.
                        peerConnectionHelper.peerManager.createCandidateQueue(targetPeerId);
                        peerConnection.createOffer(sdpObserver, sdpConstraints);
                        createLogTag += "Created a remote candidate Q and ";
                    } else {
                        peerConnection.createAnswer(sdpObserver, sdpConstraints);
                    }
                    if (iceRestartPair != null) {
                        sdpConstraints.mandatory.remove(iceRestartPair);
                    }
                    SkylinkLogger.logDebug(PeerConnectionHelper.LOG_TAG, createLogTag + "created " + sdpTypeName + ".");
                }
            }
        }
        Utils.lockReleased(handshakeLock);
    }

    /**
     * @param peerId               the Peer to send the restart to
     * @param isRenegotiatingMedia whether media is to be renegotiated
     * @param isIceRestart         whether ICE is to be restarted
     * @return whether the restart was sent.
     */
    final boolean sendRestart(String peerId, boolean isRenegotiatingMedia, boolean isIceRestart) {
        String logTag = "[sendRestart] ";
        String errorMsg = logTag + "Unable to perform \"restart\" as ";

        boolean shouldSendRestart = true;

       if (skylinkConnection.isDisconnectingOrDisconnected()){
           return false;
       }
        Object disconnectLock = SkylinkConnection.getDisconnectLock();
        Utils.lockWaiting(disconnectLock);
        synchronized (disconnectLock) {
            Utils.lockAcquired(disconnectLock);

            if (skylinkConnection == null) {
                shouldSendRestart = false;
                errorMsg += "SkylinkConnection is not initiated.";
            }

            Peer targetPeer;
            if ((targetPeer = getPeer(peerId)) == null) {
                shouldSendRestart = false;
                errorMsg += "Peer for PeerId " + peerId + " does not exist!";
            }

            if (shouldSendRestart) {
                Object handshakeLock = targetPeer.handshakeLock;
                Utils.lockWaiting(handshakeLock);
                synchronized (handshakeLock) {
                    Utils.lockAcquired(handshakeLock);
                    Peer.HandshakeState state = targetPeer.handshakeState;
                    boolean isStuck = targetPeer.handshakeWaitLong;
                    if (isStuck) {
                        String bugMsg = "[hsRestartInit] HandshakeState for Peer " + peerId + " is stuck at " + state + "!";
                        SkylinkLogger.logDebug(TAG, bugMsg);
                    }
                    boolean canRestart;
                    switch (state) {
                        case CREATED:
                        case DISPOSING:
                            canRestart = false;
                            break;
                        // These states always allow a restart
                        case GOT_RESTART:
                        case STABLE:
                            canRestart = true;
                            break;
                        // These states allow a restart only if the handshake is stuck
                        case GOT_ENTER:
                        case GOT_WELCOME:
                        case DID_WELCOME:
                        case DID_OFFER:
                        case GOT_OFFER:
                        case DID_ANSWER:
                        case GOT_ANSWER:
                        case DID_RESTART:
                            if (!isStuck) {
                                canRestart = false;
                                break;
                            }
                        // Stuck handshake states fall through to here and may restart. Any other
                        // state not listed also may.
                        default:
                            canRestart = true;
                            break;
                    }
                    if (!canRestart) {
                        errorMsg += "ConnectionState (" + state + ") is not suitable for that!";
                        shouldSendRestart = false;
                    } else {
                        // Unset the media based on re-negotiation mode preference
                        if (skylinkConnection.usingMediaRelay) {
                            // In MCU mode only an ICE restart is requested. Without MCU, only
                            // media renegotiation is requested.
                            isRenegotiatingMedia = false;
                        } else {
                            isIceRestart = false;
                        }
                        // Disable media renegotiation if the Peer does not allow ICE restart
                        if (!targetPeer.isIceRestartEnabled() && isRenegotiatingMedia) {
                            isRenegotiatingMedia = false;
                        }
                        shouldSendRestart = MuteSignaler.sendMessage(peerId, this.skylinkConnection,
                                ServerMessageHandler.MessageType.RESTART, isRenegotiatingMedia, isIceRestart);
                    }
                    if (shouldSendRestart) {
                        // Set media re-negotiation
                        targetPeer.isMediaRenegotiating = isRenegotiatingMedia;
                        // DID_RESTART is set only if the restart message was sent.
                        targetPeer.setHandshakeState(Peer.HandshakeState.DID_RESTART);
                    }
                }
                Utils.lockReleased(handshakeLock);
            }
        }
        Utils.lockReleased(disconnectLock);

        if (!shouldSendRestart) {
            SkylinkLogger.logDebug(TAG, errorMsg);
            return false;
        }
        logTag += "Sent restart to Peer " + peerId + ".";
        SkylinkLogger.logDebug(TAG, logTag);
        return true;
    }

    final boolean sendWelcome(String peerId) {
        String logTag = "[sendWelcome] Trying to send \"welcome\" to Peer \"" + peerId + "\"...";
        boolean sendSucceeded = false;

        if (this.skylinkConnection == null) {
            logTag += " But is unable to do so as SkylinkConnection is not initiated!";
            SkylinkLogger.logDebug(TAG, logTag);
            return sendSucceeded;
        }

        Peer targetPeer;
        if ((targetPeer = getPeer(peerId)) == null) {
            logTag += " But is unable to do so as there is no Peer object!";
            SkylinkLogger.logDebug(TAG, logTag);
            return sendSucceeded;
        }

        Object handshakeLock = targetPeer.handshakeLock;
        Utils.lockWaiting(handshakeLock);
        synchronized (handshakeLock) {
            Utils.lockAcquired(handshakeLock);
            Peer.HandshakeState cntState = targetPeer.handshakeState;
            // The states we are allowed to do welcome in and the state to go to.
            if (isLocalPeer(peerId)) {
                if (cntState == Peer.HandshakeState.DISPOSING) {
                    logTag += " Not sending this \"welcome\" as ConnectionState " + cntState + " " +
                            "with Peer  (" + peerId + ") is not suitable for that!";
                    SkylinkLogger.logDebug(TAG, logTag);
                    sendSucceeded =  false;
                } else {
                    SkylinkLogger.logDebug(TAG, "[SPS][sendWelcome] Skipping checks for local Peer " + peerId + ".");
                    targetPeer.setHandshakeState(Peer.HandshakeState.DID_WELCOME);
                    SkylinkLogger.logDebug(TAG, "[SPS][sendWelcome] ConnectionState set to \"welcome\" for local Peer " + peerId + ".");
                }
            } else if (cntState == Peer.HandshakeState.GOT_ENTER || cntState == Peer.HandshakeState.GOT_WELCOME) {
                sendSucceeded = MuteSignaler.sendMessage(peerId, this.skylinkConnection, ServerMessageHandler.MessageType.WELCOME, false, false);
                if (!sendSucceeded) {
                    logTag += " But is unable to do so as there was an error in sending the Sig msg! PC is now STUCK.";
                    SkylinkLogger.logDebug(TAG, logTag);

                    // A failed send marks the handshake as stuck, which lets sendRestart restart
                    // from GOT_ENTER or GOT_WELCOME.
                    targetPeer.handshakeWaitLong = true;
                } else {
                    targetPeer.setHandshakeState(Peer.HandshakeState.DID_WELCOME);
                }
            } else {
                logTag += " But is unable to do so as ConnectionState " +
                        "(" + cntState + ") is wrong!";
                SkylinkLogger.logDebug(TAG, logTag);
            }
        }
        Utils.lockReleased(handshakeLock);

        return sendSucceeded;
    }

    /**
     * Determines if the local initiating weight value is lower than the remote initiating weight value.
     * Example: Determine if we have priority in 'rcvOffer' to act as answerer.
     *
     * @param remoteInitWeight the weight sent by the remote peer
     * @param localInitWeight  our weight, or null to use the self Peer's weight
     * @return true if the remote weight is higher and false otherwise.
     */
    final boolean hasLowerWeight(long remoteInitWeight, Long localInitWeight) {
        // With no self Peer this compares against -1, so any non-negative remote weight counts as
        // higher.
        if (localInitWeight == null) {
            localInitWeight = getSelfWeight();
        }
        // Strictly lower: equal weights return false.
        return localInitWeight < remoteInitWeight;

    }

    /**
     * Get a peer object given a remote's peerId
     *
     * @param peerId the remote's peer id
     * @return Peer object corresponding with the peerId. Null if not found.
     */
    final Peer getPeer(String peerId) {
        // Lookup order is self, loopback, MCU, then the pool. The local ids and "MCU" are never
        // looked up in the pool map.
        if (isSelfPeer(peerId)) {
            return selfPeer;
        } else if (isLoopbackPeer(peerId)) {
            return loopPeer;
        } else {
            if (peerPool == null) {
                return null;
            }
            if (peerPool.isMcuPeer(peerId)) {
                return peerPool.mcuPeer;
            }
            return peerPool.peers.get(peerId);
        }
    }

    final String[] getPeerIds() {
        String selfId = getSelfPeerId();

        if (selfId == null) {
            return null;
        }

        // Self id comes first, then each pooled Peer. The size assumes the pool does not change
        // during the loop.
        String[] peerIds = new String[1 + getPeerCount()];
        int peerIndex = 0;
        peerIds[peerIndex++] = selfId;

        for (Peer peer : getPeers()) {
            peerIds[peerIndex++] = peer.peerId;
        }

        return peerIds;
    }

    /**
     * @return int that equals the number of Peers in the PeerPool
     */
    final int getPeerCount() {
        if (peerPool == null) {
            return 0;
        }
        return peerPool.getPeerCount();
    }

    /**
     * @return Collection representing all peers in the PeerPool.
     */
    final Collection<Peer> getPeers() {
        return peerPool.peers.values();
    }

    /**
     * @return The designated peerId of the loopback peer
     */
    final String getLoopbackPeerId() {
        String peerId = "LoopbackPeer";
        if (loopPeer == null) {
            return peerId;
        }
        return loopPeer.peerId;
    }

    /**
     * @return The designated peerId of self Peer
     */
    final String getSelfPeerId() {
        String selfPeerId = "SelfPeer";
        if (selfPeer == null) {
            return selfPeerId;
        }
        return selfPeer.peerId;
    }

    /**
     * @return The designated peerId of the MCU
     */
    static String getMcuPeerId() {
        return "MCU";
    }

    /**
     * @return peerConnectionHelper
     */
    public PeerConnectionHelper getPeerConnectionHelper() {
        return peerConnectionHelper;
    }

    /**
     * Obtain the maximum number of Peers supported or permissible here.
     *
     * @return Number of maximum supported Peers
     */
    @Override
    public int getMaxPeers() {
        SkylinkConfig skylinkConfig = skylinkConnection.getConfigForPeer(null);
        if (skylinkConfig == null) {
            // When no config is present, the defaults of a new SkylinkConfig are used.
            skylinkConfig = new SkylinkConfig();
        }
        return skylinkConfig.getMaxPeers();
    }

    /**
     * Checks whether a peer is mcu
     *
     * @param peerId remote peer id
     * @return the state of whether peer is mcu
     */
    @Override
    public boolean isPeerMcu(String peerId) {
        return isPeerIdMcu(peerId);
    }

    /**
     * Gets the userData of a peer, or of self Peer if peerId is null
     *
     * @param peerId remote peer id
     * @return userData of the peer
     */
    final Object getUserData(String peerId) {
        Object userData = null;

        // A null peerId means the self Peer.
        Peer targetPeer = (peerId == null) ? selfPeer : getPeer(peerId);
        if (targetPeer != null) {
            userData = targetPeer.userInfo.getUserData();
        }

        return userData;
    }

    final void setUserData(String peerId, Object userData) {
        String logTag = "[setUserData] ";

        Peer targetPeer = (peerId == null) ? selfPeer : getPeer(peerId);
        if (targetPeer == null) {
            SkylinkLogger.logDebug(TAG, logTag + "Unable to setUserData as Peer does not exist.");
            return;
        }
        UserInfo userInfo;
        if ((userInfo = targetPeer.userInfo)  == null) {
            SkylinkLogger.logDebug(TAG, logTag + "Unable to setUserData as UserInfo does not exist.");
            return;
        }
        userInfo.setUserData(userData);
    }

    final UserInfo getUserInfo(String peerId) {
        Peer targetPeer;
        if ((targetPeer = getPeer(peerId)) != null) {
            return targetPeer.userInfo;
        }
        return null;
    }
}
