/*
 * Represents one remote peer: its id, user info, handshake configuration, WebRTC connection,
 * observers, data channel and media stream. Handshake progress is tracked through
 * setHandshakeState, which the constructor first calls under handshakeLock. For every state other
 * than CREATED, STABLE and DISPOSING, it arms a 15 second timer on the UI handler. If the state
 * does not change before the timer fires, handshakeWaitLong is raised, and the next state change
 * clears it. startHandshake creates a HealthChecker for this peer, sets its SDP role and calls
 * proceed.
 */
package sg.com.norreto.skylink.sdk.rtc;

import android.os.Handler;

import org.webrtc.DataChannel;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;

/**
 * This class is an abstraction of a peer.
 */
class Peer implements NamedTask{
    final static String tag = Peer.class.getName();
    String peerId;
    UserInfo userInfo;
    PeerConnection peerConnection;
    PeerConnectionObserver pcObserver;
    PeerSdpObserver sdpObserver;
    DataChannel dataChannel;
    MediaStream mediaStream;
    HandshakeMessage peerConfig;
    NamedLock handshakeLock;
    HandshakeState handshakeState;
    private Runnable handshakeTimeoutTask;
    /**
     * Delay in milliseconds before an unchanged in-progress handshake state is flagged as stuck by
     * setting handshakeWaitLong.
     */
    private final long handshakeTimeoutMs = 15000;
    boolean handshakeWaitLong = false;

    @Override
    public String getName() {
        // Appending toString() keeps names distinct for separate Peer objects that share the same
        // peerId.
        return "Peer("+peerId+")("+toString()+")";
    }


    boolean isJoinReported = false;
    /**
     * Set when a restart is followed by an offer, and cleared when the handshake becomes STABLE.
     */
    boolean isRestarting = false;

    boolean isMediaRenegotiating = false;

    HealthChecker healthChecker;

    PcAvailableListener pcAvailableListener;

    interface PcAvailableListener {
        void onPcAvailable(String peerId);
    }

    Peer() {
        // This connection comes from the singleton, not from the startHandshake parameter, and it
        // is the one isIceRestartEnabled reads.
        skylinkConnection = SkylinkConnection.getInstance();

        // Create handshake lock
        handshakeLock = new NamedLock("HandshakeState");

        Utils.lockWaiting(handshakeLock);
        // The first state change happens under handshakeLock. handshakeState is still null before
        // it, so the log reads as a change from null to CREATED.
        synchronized (handshakeLock) {
            Utils.lockAcquired(handshakeLock);
            // Set initial handshake state as created
            setHandshakeState(HandshakeState.CREATED);
        }
        Utils.lockReleased(handshakeLock);
    }

    Peer(String peerId) {
        this();
        this.peerId = peerId;
    }

    Peer(String peerId, SkylinkConfig config){
        this();
        this.peerId = peerId;
        this.peerConfig = new HandshakeMessage(config);
        this.userInfo = new UserInfo(config);
    }


    private SkylinkConnection skylinkConnection;
    final void startHandshake(String sdpRole,
                              SkylinkConnection skylinkConnection){

        // The parameter shadows the skylinkConnection field, so the HealthChecker uses the
        // connection passed in here.
        healthChecker = new HealthChecker(this.peerId, skylinkConnection);

        // Set handshake status and proceed with next steps
        healthChecker.setRole(sdpRole);

        healthChecker.proceed();

    }

    enum HandshakeState {
        CREATED,
        GOT_ENTER,
        DID_WELCOME,
        GOT_WELCOME,
        DID_OFFER,
        GOT_OFFER,
        DID_ANSWER,
        GOT_ANSWER,
        DID_RESTART,
        GOT_RESTART,
        STABLE,         // handshake completed
        DISPOSING
    }

    final void setHandshakeState(final HandshakeState state) {
        final Handler handler = SkylinkConnection.getUiHandler();

        // Clean up any old timer
        if (handshakeTimeoutTask != null) {
            // Removing the pending task first means at most one timeout from this method is queued
            // per peer, and that timeout refers to the latest state.
            handler.removeCallbacks(handshakeTimeoutTask);
            handshakeTimeoutTask = null;
        }

        // Start a new one for all states except CREATED, STABLE and DISPOSING
        String logTag = "[hsSetState] ";
        if (handshakeWaitLong) {
            handshakeWaitLong = false;
            logTag += " Handshake was Stuck! Resetting handshakeState WAIT LONG to false(!) as: ";
        }
        final HandshakeState previousState = handshakeState;
        // Because && binds tighter than ||, this matches either DID_RESTART to GOT_OFFER or
        // GOT_RESTART to DID_OFFER. For example, after a restart is sent and an offer then
        // arrives, isRestarting becomes true.
        if (previousState == HandshakeState.DID_RESTART && state == HandshakeState.GOT_OFFER || previousState == HandshakeState.GOT_RESTART && state == HandshakeState.DID_OFFER){
            isRestarting = true;
            logTag += "Setting isRestarting to TRUE as: ";
        }
        if (isRestarting && state == HandshakeState.STABLE) {
            isRestarting = false;
            logTag += "Setting isRestarting to FALSE as: ";
        }

        logTag += "Setting handshakeState from " + previousState + " to " + state + " for Peer " + peerId + ".";
        // set state
        handshakeState = state;
        SkylinkLogger.logDebug(tag, logTag);
        if (state != HandshakeState.CREATED &&
                state != HandshakeState.STABLE &&
                state != HandshakeState.DISPOSING) {
            // The task captures previousState and state only for its log message, and it does not
            // change handshakeState itself.
            handshakeTimeoutTask = new Runnable() {
                @Override
                public void run() {
                    String logTag = "[hsLong] Handshake is Stuck! Timeout (" + handshakeTimeoutMs
                            + "ms) for Peer " + peerId + " after setting handshakeState from "
                            + previousState + " to " + state;

                    logTag += "!Setting handshakeWaitLong to true!";
                    SkylinkLogger.logDebug(tag, logTag);
                    handshakeWaitLong = true;
                }
            };
            handler.postDelayed(handshakeTimeoutTask, handshakeTimeoutMs);
        }

    }

    /**
     * True only if both the local peer's config and this peer's config enable ICE restart.
     * peerConfig is set only by the constructor that takes a SkylinkConfig.
     */
    final boolean isIceRestartEnabled() {
        // ICE restart needs to be enabled for both self and this peer.
        return skylinkConnection.peerManager.selfPeer.peerConfig.isEnableIceRestart() && peerConfig.isEnableIceRestart();

    }
    final void setPcObserver(PeerConnectionObserver pco) {
        pcObserver = pco;
        // A listener is copied only if it was set before this call. Assigning pcAvailableListener
        // later does not reach the observer already stored.
        if (pcAvailableListener != null) {
            pcObserver.pcAvailableListener = pcAvailableListener;
            String logTag = "[Peer][setPcObserver] Peer " + peerId + ": Set existing non-null peerObserver into pcObserver.";
            SkylinkLogger.logDebug(tag, logTag);
        }
    }

}
