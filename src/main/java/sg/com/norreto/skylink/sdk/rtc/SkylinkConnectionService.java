package sg.com.norreto.skylink.sdk.rtc;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.PeerConnection;

import sg.com.norreto.skylink.sdk.listener.LifeCycleListener;

/**
 * The connection to a room: asks the App Server for the room's parameters, then joins the room on
 * its signaling server, and leaves it again. The state is shared by the whole SDK.
 */
class SkylinkConnectionService implements AppServerListener {

    static final String TAG = SkylinkConnectionService.class.getName();

    /**
     * The system property that holds the App Server address, e.g. "http://127.0.0.1:8018/api/".
     * The room's path from Utils.getSkylinkConnectionString is appended to it.
     */
    static final String APP_SERVER_PROPERTY = "sg.com.norreto.skylink.appServer";

    private static volatile SkylinkConnection.SkylinkState state =
            SkylinkConnection.SkylinkState.DISCONNECTED;
    private static final NamedLock stateLock = new NamedLock("ConnectionState");

    private final SkylinkConnection connection;

    SignalingConnection signalingClient;
    private ServerMessageHandler messageHandler;
    private RoomParameters roomParameters;
    private String sid;
    private List<PeerConnection.IceServer> iceServers = new ArrayList<PeerConnection.IceServer>();
    /**
     * The user data given to connectToRoom, for our self Peer.
     */
    Object userData;

    SkylinkConnectionService(SkylinkConnection connection) {
        this.connection = connection;
    }

    static SkylinkConnection.SkylinkState getState() {
        return state;
    }

    static boolean isNotConnected() {
        return state != SkylinkConnection.SkylinkState.CONNECTED;
    }

    /**
     * Starts joining a room.
     *
     * @return false when we are not disconnected, so no new connection is started.
     */
    boolean connect(String urlParams, Object userData) {
        String logTag = "[SCS][connect]<" + SkylinkConnection.getThreadName() + "> ";
        Utils.lockWaiting(stateLock);
        synchronized (stateLock) {
            Utils.lockAcquired(stateLock);
            if (state != SkylinkConnection.SkylinkState.DISCONNECTED) {
                SkylinkLogger.logDebug(TAG, logTag + "Not connecting as state is " + state + ".");
                return false;
            }
            state = SkylinkConnection.SkylinkState.CONNECTING;
        }
        Utils.lockReleased(stateLock);
        this.userData = userData;
        String appServer = System.getProperty(APP_SERVER_PROPERTY);
        if (appServer == null || appServer.isEmpty()) {
            connectFailed("[ERROR:34] Unable to connect to Server! No App Server address is set in " +
                    "the system property " + APP_SERVER_PROPERTY + ".");
            return true;
        }
        SkylinkLogger.logDebug(TAG, logTag + "Asking the App Server for room parameters.");
        new AppServerClient(this, new RoomParameterHandler()).getAppParams(appServer + urlParams);
        return true;
    }

    @Override
    public void onObtainedRoomParameters(RoomParameters roomParameters) {
        if (state != SkylinkConnection.SkylinkState.CONNECTING) {
            return;
        }
        this.roomParameters = roomParameters;
        messageHandler = new ServerMessageHandler(connection, this, new MessageProcessorFactory());
        try {
            SocketSignalingConnection socket = new SocketSignalingConnection(
                    roomParameters.getSignalingServerUrl(), messageHandler, this);
            messageHandler.messageBatcher = new SignalingMessageQueue(socket, null,
                    roomParameters.roomKey);
            // Set before connecting, as the connect callback checks that it is this socket.
            signalingClient = socket;
            socket.connect();
        } catch (URISyntaxException e) {
            connectFailed("[ERROR:34] Unable to connect to Server! Bad signaling address: " +
                    e.getMessage());
        }
    }

    @Override
    public void onErrorAppServer(String error) {
        connectFailed(error);
    }

    /**
     * The signaling socket is up: ask to join the room.
     */
    void onSignalingConnected(SignalingConnection socket) {
        if (socket != signalingClient || state != SkylinkConnection.SkylinkState.CONNECTING) {
            return;
        }
        JSONObject joinRoom = new JSONObject();
        try {
            joinRoom.put("type", "joinRoom");
            joinRoom.put("rid", roomParameters.roomKey);
            joinRoom.put("uid", roomParameters.username);
            joinRoom.put("cid", roomParameters.cid);
            joinRoom.put("apiOwner", roomParameters.apiOwner);
            joinRoom.put("roomCred", roomParameters.roomCred);
            joinRoom.put("userCred", roomParameters.userCred);
            joinRoom.put("timeStamp", roomParameters.timeStamp);
            joinRoom.put("start", roomParameters.start);
            joinRoom.put("len", roomParameters.len);
        } catch (JSONException e) {
            connectFailed("[ERROR:32] Unable to create the join room message: " + e.getMessage());
            return;
        }
        sendMessage(joinRoom);
    }

    /**
     * The signaling socket closed or could not open.
     */
    void onSignalingClosed(SignalingConnection socket, String reason) {
        if (socket != signalingClient) {
            return;
        }
        SkylinkLogger.logDebug(TAG, "[SCS][onSignalingClosed] " + reason);
        if (state == SkylinkConnection.SkylinkState.CONNECTING) {
            connectFailed(reason);
        } else if (state == SkylinkConnection.SkylinkState.CONNECTED) {
            startDisconnect(Errors.SERVER_UNABLE_TO_CONNECT, reason);
        }
    }

    /**
     * "inRoom": the signaling server let us into the room with this Peer id.
     */
    void onInRoom(String sid, List<PeerConnection.IceServer> iceServers) {
        this.sid = sid;
        this.iceServers = iceServers;
        messageHandler.messageBatcher.memberId = sid;
        state = SkylinkConnection.SkylinkState.CONNECTED;
    }

    /**
     * The room could not be joined: back to DISCONNECTED, and the app is told the reason.
     */
    void connectFailed(final String reason) {
        SkylinkLogger.logError(TAG, "[SCS][connectFailed] " + reason);
        closeSignaling();
        state = SkylinkConnection.SkylinkState.DISCONNECTED;
        SkylinkConnection.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                connection.getLifeCycleListener().onConnect(false, reason);
            }
        });
    }

    /**
     * Starts leaving the room. Runs with all of SkylinkConnection's disconnect locks held, so it
     * only sets the state and queues the work on <PC>.
     *
     * @return false when we are already disconnecting or disconnected.
     */
    boolean startDisconnect() {
        return startDisconnect(0, "Disconnected from the room.");
    }

    /**
     * Starts leaving the room, which onDisconnect reports with this error code and message.
     */
    private boolean startDisconnect(int errorCode, String message) {
        Utils.lockWaiting(stateLock);
        synchronized (stateLock) {
            Utils.lockAcquired(stateLock);
            if (state == SkylinkConnection.SkylinkState.DISCONNECTED ||
                    state == SkylinkConnection.SkylinkState.DISCONNECTING) {
                return false;
            }
            state = SkylinkConnection.SkylinkState.DISCONNECTING;
        }
        Utils.lockReleased(stateLock);
        SkylinkConnection.runOnPcThread(new DisconnectTask(errorCode, message));
        return true;
    }

    /**
     * Removes every Peer and the local media, closes the signaling socket, then reports the
     * disconnect.
     */
    private final class DisconnectTask implements Runnable {
        private final int errorCode;
        private final String message;

        DisconnectTask(int errorCode, String message) {
            this.errorCode = errorCode;
            this.message = message;
        }

        @Override
        public void run() {
            PeerManager peerManager = connection.peerManager;
            for (String peerId : new ArrayList<String>(peerManager.peerPool.getPeerIds())) {
                peerManager.removePeer(peerId, null, false);
            }
            peerManager.removePeer(PeerManager.getMcuPeerId(), null, false);
            peerManager.removePeer(peerManager.getLoopbackPeerId(), null, false);
            peerManager.removePeer(peerManager.getSelfPeerId(), null, false);
            connection.mediaService.removeLocalMedia();
            closeSignaling();
            roomParameters = null;
            sid = null;
            connection.roomLocked = false;
            connection.usingMediaRelay = false;
            connection.recordingService.recordingState = RecordingManager.RecordingState.NOT_RECORDING;
            state = SkylinkConnection.SkylinkState.DISCONNECTED;
            SkylinkLogger.logDebug(TAG, "[SCS][disconnect] " + message);
            SkylinkConnection.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    LifeCycleListener listener = connection.getLifeCycleListener();
                    listener.onDisconnect(errorCode, message);
                }
            });
        }
    }

    private void closeSignaling() {
        SignalingConnection socket = signalingClient;
        signalingClient = null;
        if (socket instanceof SocketSignalingConnection) {
            ((SocketSignalingConnection) socket).close();
        }
    }

    /**
     * Sends a message to the signaling server, through the rate-limited queue.
     *
     * @return false when there is no signaling connection.
     */
    boolean sendMessage(JSONObject message) {
        if (signalingClient == null) {
            SkylinkLogger.logDebug(TAG, "[SCS][sendMessage] No signaling connection, not sending: " +
                    message);
            return false;
        }
        messageHandler.sendMessage(message);
        return true;
    }

    String getCid() {
        return roomParameters == null ? null : roomParameters.cid;
    }

    /**
     * @return our own Peer id in the room.
     */
    String getSid() {
        return sid;
    }

    String getRoomId() {
        return roomParameters == null ? null : roomParameters.roomKey;
    }

    RoomParameters getRoomParameters() {
        return roomParameters;
    }

    List<PeerConnection.IceServer> getIceServers() {
        return iceServers;
    }

    SignalingListener getSignalingMessageProcessingService() {
        return messageHandler;
    }
}
