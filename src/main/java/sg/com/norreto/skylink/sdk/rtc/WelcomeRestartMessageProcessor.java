/*
 * Handles welcome and restart signaling messages on one shared path; the "type" field tells them
 * apart. Fields are parsed on the calling thread into final locals. A Runnable on the
 * PeerConnection thread then finds or creates the Peer and, under the Peer's handshake lock,
 * checks that its HandshakeState accepts the message and moves it to GOT_WELCOME or GOT_RESTART.
 * When hasLowerWeight is true, this side acts as answerer and replies with a restart or with
 * receiveEnter. Otherwise it acts as offerer and creates the offer, first making a DataChannel for
 * a welcome when both sides enable it.
 */
package sg.com.norreto.skylink.sdk.rtc;

import org.json.JSONException;
import org.json.JSONObject;

class WelcomeRestartMessageProcessor implements MessageProcessor {
    private final static String LOG_TAG = WelcomeRestartMessageProcessor.class.getName();
    private SkylinkConnection skylinkConnection;

    @Override
    public void process(final JSONObject jsonObject) throws JSONException {

        final String peerId = Utils.jsonGetString(jsonObject, "mid", "");
        String logMessage;

        // Interpret welcome/restart message
        final boolean isRestart = "restart".equals(Utils.jsonGetString(jsonObject, "type", ""));

        // Missing flags default to false. For a restart, a missing doIceRestart is also logged
        // just below.
        final boolean doIceRestart = Utils.jsonGetBoolean(jsonObject, "doIceRestart", false);
        final boolean isRestartResend = Utils.jsonGetBoolean(jsonObject, "isRestartResend", false);

        if (isRestart) {
            if (!jsonObject.has("doIceRestart")) {
                logMessage = "[WelcomeRestartMessageProcessor] Peer " + peerId +
                        " has no doIceRestart. Setting to false by default.";
                SkylinkLogger.logDebug(LOG_TAG, logMessage);
            }
            // This check only logs and does not change what happens next.
            if (skylinkConnection.usingMediaRelay && isRestartResend) {
                logMessage = "[WelcomeRestartMessageProcessor] Peer "
                        + peerId + " has isRestartResend as true! We should process it & "
                        + "NOT resend restart!";
                SkylinkLogger.logDebug(LOG_TAG, logMessage);
            }
        }

        // Interpret userinfo of message
        JSONObject userInfoJson = Utils.jsonGetJson(jsonObject, "userInfo", null);
        // UserInfo is built even when "userInfo" is absent; in that case null is passed to the
        // constructor.
        final UserInfo userInfo = new UserInfo(userInfoJson);

        // Interpret the rest of the contents of the message into a HandshakeMessage
        final HandshakeMessage message = new HandshakeMessage(jsonObject, -100L);

        // Deliver the message
        SkylinkConnection.runOnPcThread(new Runnable() {
            @Override
            public void run() {
                // Everything from here runs later on the PeerConnection thread, so process returns
                // before any Peer is looked up or changed.
                PeerManager peerManager = skylinkConnection.peerManager;

                String logPrefix;
                String logMessage;

                /**
                 * Before proceeding, make sure the connection is still active.
                 */
                if (peerManager.skylinkConnection.isDisconnectingOrDisconnected()) {
                    // A message queued while the connection was closing is dropped here without a
                    // log entry.
                    return;
                }

                logPrefix = "[SPS][recWelRestart]"
                        + "<" + SkylinkConnection.getThreadName() + "> ";

                SkylinkConnection.checkOnPcThread(logPrefix);

                peerManager.updateMcuStatus(peerId);

                String messageType;
                Peer.HandshakeState newHandshakeState;

                if (isRestart) {
                    messageType = "restart";
                    newHandshakeState = Peer.HandshakeState.GOT_RESTART;
                } else {
                    messageType = "welcome";
                    newHandshakeState = Peer.HandshakeState.GOT_WELCOME;
                }

                // Determine if self peer has higher priority
                long peerWeight = message.getWeight();
                // A true result makes this side the answerer. It sets both the role given to the
                // Peer and the H1 branch below.
                boolean hasLowerWeight = peerManager.hasLowerWeight(peerWeight, null);

                // A. Possible anomaly
                if (isRestart && peerManager.skylinkConnection.usingMediaRelay
                        && hasLowerWeight && isRestartResend) {
                    // Only logged: under media relay, a resent restart while this side should
                    // answer is unexpected, but processing continues.
                    logMessage = logPrefix
                            + "Received \"restartResend\" as true when we should be Answerer!";
                    SkylinkLogger.logDebug(PeerManager.TAG, logMessage);
                }
                // The role is chosen once and used both for a new Peer and for an existing Peer's
                // healthChecker.
                String newPeerRole;
                if (hasLowerWeight) {
                    newPeerRole = "answerer";
                } else {
                    newPeerRole = "offerer";
                }

                logMessage = logPrefix + "Received " + messageType + "\" from Peer " + peerId + ".";
                SkylinkLogger.logDebug(PeerManager.TAG, logMessage);

                // If peer is unknown
                Peer peer = peerManager.getPeer(peerId);

                //B. Add peer if room
                if (null == peer) {
                    // A null result from createPeer is handled below as hitting the Peer number
                    // limit.
                    peer = peerManager
                            .createPeer(peerId, newPeerRole, message, userInfo);
                } else {
                    // An existing peer is updated in place. Its role is only set when it has a
                    // healthChecker.
                    if (null != peer.healthChecker) {
                        // Update role of existing Peer if for restarts
                        peer.healthChecker.setRole(newPeerRole);
                    }

                    // For an existing Peer, the config and user info are replaced, but its
                    // HandshakeState is left to the checks below.
                    peer.peerConfig = message;
                    peer.userInfo = userInfo;
                    logMessage = logPrefix + "Updated existing Peer with new info, should ONLY "
                            + "happen for restarts!";
                    SkylinkLogger.logDebug(PeerManager.TAG, logMessage);
                }

                // Check if peer can be added
                if (null == peer) {
                    logMessage = logPrefix
                            + "Discarding this \"" + messageType + "\" due to Peer number limit.";
                    SkylinkLogger.logDebug(PeerManager.TAG, logMessage);
                    return;
                }

                NamedLock handshakeLock = peer.handshakeLock;
                // lockWaiting and lockAcquired are called around entry to the block. All handshake
                // state reads and writes for this Peer below happen while holding handshakeLock.
                Utils.lockWaiting(handshakeLock);
                synchronized (handshakeLock) {
                    Utils.lockAcquired(handshakeLock);
                    Peer.HandshakeState handshakeState = peer.handshakeState;
                    //D. Ignore if peer is DISPOSAL state
                    if ((Peer.HandshakeState.DISPOSING == handshakeState)) {
                        // A Peer being disposed never accepts a welcome or restart, whatever
                        // handshakeWaitLong holds.
                        logMessage = logPrefix + "Ignoring this \"" + messageType
                                + "\" as ConnectionState " + handshakeState + " with Peer "
                                + userInfo.getUserData() + " (" + peerId + ") is not suitable for that!";
                        SkylinkLogger.logDebug(PeerManager.TAG, logMessage);
                        return;
                    }

                    // handshakeWaitLong lets a restart break into an unfinished handshake. It has
                    // no effect on welcomes.
                    boolean handshakeStuck = peer.handshakeWaitLong;

                    // Check whether the current HandshakeState allows processing this message
                    boolean isStateSuitable;
                    // A welcome is accepted only from CREATED or DID_WELCOME. For example, a
                    // welcome that arrives while the Peer is in DID_OFFER is ignored.
                    if (!isRestart) {
                        switch (handshakeState) {
                            case CREATED:
                            case DID_WELCOME: {
                                isStateSuitable = true;
                                break;
                            }

                            case GOT_ENTER:
                            case GOT_WELCOME:
                            case GOT_RESTART:
                            case DID_OFFER:
                            case GOT_OFFER:
                            case DID_ANSWER:
                            case GOT_ANSWER:
                            case DID_RESTART:
                            case STABLE:
                            default: {
                                isStateSuitable = false;
                                break;
                            }
                        }
                    } else {
                        if (handshakeStuck) {
                            logMessage = "[hsRestartProc] HandshakeState for Peer " + peerId + " is stuck"
                                    + " at " + handshakeState + "!";
                        }
                        // Intermediate states only allow a restart when the handshake is stuck
                        switch (handshakeState) {
                            // A restart is refused before any handshake has started. It is
                            // accepted once the Peer is STABLE or after this side sent its own
                            // restart. From any middle state it is accepted only when
                            // handshakeStuck is true; for example, GOT_OFFER with handshakeStuck
                            // false is ignored.
                            case CREATED:
                                isStateSuitable = false;
                                break;
                            case GOT_ENTER:
                            case GOT_WELCOME:
                            case DID_WELCOME:
                            case DID_OFFER:
                            case GOT_OFFER:
                            case DID_ANSWER:
                            case GOT_ANSWER:
                            case GOT_RESTART:
                                isStateSuitable = handshakeStuck;
                                break;
                            case DID_RESTART:
                            case STABLE:
                            default:
                                isStateSuitable = true;
                                break;
                        }
                    }

                    //E. Ignore if peer is not in a suitable state
                    if (!isStateSuitable) {
                        logMessage = logPrefix + "Ignoring this \"" + messageType
                                + "\" as ConnectionState " + handshakeState + " with Peer "
                                + userInfo.getUserData() + " (" + peerId + ") is not suitable for that!";
                        SkylinkLogger.logDebug(PeerManager.TAG, logMessage);
                        return;
                    }

                    //F. Update Peer with the new HandshakeState
                    peer.setHandshakeState(newHandshakeState);

                    //G. Send restart if necessary
                    if(isRestart && !peer.isIceRestartEnabled() && doIceRestart) {
                        // If the restart asks for an ICE restart but this Peer does not have it
                        // enabled, this side replies with a restart whose two flags are false and
                        // stops, creating no offer here.
                        peerManager.sendRestart(peerId, false, false);
                        return;
                    }

                    // The state is already GOT_WELCOME or GOT_RESTART here. A repeated welcome
                    // will therefore be refused by the checks above, and a repeated restart will
                    // be too unless handshakeStuck is set.
                    if (hasLowerWeight) {
                        //H1. Peer IS Answerer
                        if (isRestart) {
                            // As answerer, this side replies instead of offering. A restart is
                            // sent back carrying doIceRestart, and a welcome is handled as if an
                            // enter had arrived.
                            peerManager.sendRestart(peerId, doIceRestart, true);
                        } else {
                            peerManager.receiveEnter(peerId, message, userInfo, false);
                        }
                        logMessage = logPrefix + "Resending this \"" + messageType
                                + "\" as we should be Answerer! Our weight = "
                                + peerManager.getSelfWeight() + ".Peer "
                                + userInfo.getUserData() + " (" + peerId + ")'s weight: "
                                + peerWeight + ".";
                        SkylinkLogger.logDebug(PeerManager.TAG, logMessage);

                        return;
                    } else {
                        //H2. Peer is Offerer
                        if (!isRestart) {
                            // The config for null is used. A DataChannel is created only if both
                            // the message and that config enable it, and it is made before
                            // createOfferAnswer runs.
                            SkylinkConfig skylinkConfig = peerManager.skylinkConnection.getConfigForPeer(null);
                            if (message.isEnableDataChannel() && skylinkConfig.isEnableDataChannel()) {
                                peer.dataChannel = peerManager.skylinkConnection.dataChannelManager
                                        .createDataChannel(peer.peerConnection,
                                                peerManager.skylinkConnection.connectionService.getSid(), peerId, "", null, peerId);
                                SkylinkLogger.logDebug(PeerManager.TAG, " Created DataChannel as Offerer.");
                            }
                        } else {
                            // A restart creates no new DataChannel. isMediaRenegotiating records
                            // whether this offer also restarts ICE.
                            peer.isMediaRenegotiating = doIceRestart;
                        }
                        logMessage = logPrefix + "Creating offer...";
                        SkylinkLogger.logDebug(PeerManager.TAG, logMessage);
                        // true selects the offer path, as the log lines around it show.
                        // doIceRestart is passed on unchanged.
                        peerManager.createOfferAnswer(peerId, true, doIceRestart);
                        logMessage = logPrefix + "Created Offer!";
                        SkylinkLogger.logDebug(PeerManager.TAG, logMessage);
                    }
                }
                // Reached only after the offerer branch; each earlier return inside the block
                // skips this call.
                Utils.lockReleased(handshakeLock);
            }
        });
    }

    @Override
    public void setSkylinkConnection(SkylinkConnection skylinkConnection) {
        this.skylinkConnection = skylinkConnection;
    }
}
