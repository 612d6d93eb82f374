/*
 * Builds the SDK's signaling messages as JSON objects and sends them through the connection's
 * SkylinkConnectionService. Every sender here starts from newMessage, which stamps the type with
 * our session id as "mid" and the room id as "rid", then adds its own fields. Callers that can go
 * on after a failure get a boolean (handshake and recording messages) or nothing (room lock).
 * Session descriptions and mute events go through send instead, which turns a missing service or a
 * refused send into a SkylinkException.
 */
package sg.com.norreto.skylink.sdk.rtc;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.SessionDescription;

/**
 * Builds the SDK's signaling messages and sends them through SkylinkConnectionService.
 */
final class MuteSignaler {

    private static final String TAG = MuteSignaler.class.getName();

    /**
     * Holds only static helpers, so no instances are made.
     */
    private MuteSignaler() {
    }

    /**
     * Sends one of the handshake messages: "enter" to the room (peerId null), "welcome" or
     * "restart" to a Peer, or, for APPROACH, an "enter" to that Peer only. Each carries our user
     * info and handshake settings.
     *
     * @return whether the message was sent.
     */
    static boolean sendMessage(String peerId, SkylinkConnection connection,
                               ServerMessageHandler.MessageType messageType, boolean renegotiate,
                               boolean iceRestart) {
        SkylinkConnectionService service = connection.connectionService;
        Peer selfPeer = connection.peerManager.selfPeer;
        // Without a service there is nowhere to send, and without our own Peer there is no user
        // info or config to put in, so nothing is built and false is returned.
        if (service == null || selfPeer == null) {
            return false;
        }
        // APPROACH has no message type of its own: it goes out as "enter", and the target set
        // below limits it to one Peer, e.g. APPROACH for peer "p1" gives type "enter" with target
        // "p1".
        String type = messageType == ServerMessageHandler.MessageType.APPROACH ?
                ServerMessageHandler.MessageType.ENTER.value : messageType.value;
        try {
            JSONObject message = newMessage(type, service);
            if (peerId != null) {
                message.put("target", peerId);
            }
            message.put("agent", "Android");
            message.put("version", SkylinkConnection.getSkylinkVersion());
            message.put("os", "Android");
            // The config used is the one getConfigForPeer returns for a null peer id; receiveOnly
            // is true only when it sends neither audio nor video, e.g. send AUDIO_ONLY gives false
            // and NO_AUDIO_NO_VIDEO gives true.
            SkylinkConfig config = connection.getConfigForPeer(null);
            message.put("receiveOnly", !config.hasAudioSend() && !config.hasVideoSend());
            message.put("userInfo", selfPeer.userInfo.toJson());
            // The message is handed to peerConfig so it can add its own handshake settings.
            selfPeer.peerConfig.putInto(message);
            if (messageType == ServerMessageHandler.MessageType.RESTART) {
                // One flag carries the restart asked for: media renegotiation between Peers, an
                // ICE restart with the MCU (PeerManager.sendRestart leaves only one of them set).
                message.put("doIceRestart", renegotiate || iceRestart);
            }
            // The service's own send result is passed back unchanged.
            return service.sendMessage(message);
        } catch (JSONException e) {
            // A failure to build the message is logged and reported as false, never thrown.
            SkylinkLogger.logError(TAG, "[ERROR:23] Unable to create \"" + type + "\" for Peer " +
                    peerId + ": " + e.getMessage());
            return false;
        }
    }

    /**
     * The SDP type in canonical form ("offer" or "answer") becomes the message type, so the
     * receiver tells them apart by "type". Unlike sendMessage, a build or send failure is thrown
     * as SkylinkException.
     */
    static void sendSessionDescription(SkylinkConnectionService service,
                                       SessionDescription sessionDescription, String toPeerId)
            throws SkylinkException {
        JSONObject message;
        try {
            message = newMessage(sessionDescription.type.canonicalForm(), service);
            message.put("sdp", sessionDescription.description);
            message.put("target", toPeerId);
        } catch (JSONException e) {
            throw new SkylinkException("Unable to create the SDP message: " + e.getMessage());
        }
        send(service, message);
    }

    static void sendAudioMute(boolean muted, SkylinkConnectionService service) throws SkylinkException {
        sendMute(ServerMessageHandler.MessageType.MUTE_AUDIO_EVENT, muted, service);
    }

    static void sendVideoMute(boolean muted, SkylinkConnectionService service) throws SkylinkException {
        sendMute(ServerMessageHandler.MessageType.MUTE_VIDEO_EVENT, muted, service);
    }

    /**
     * Our user info keeps the mute state that the room is told of, so that later "enter" and
     * "welcome" messages carry it too.
     */
    private static void sendMute(ServerMessageHandler.MessageType type, boolean muted,
                                 SkylinkConnectionService service) throws SkylinkException {
        // The mute state is stored before the message is built, so it is kept even if building or
        // sending then fails.
        Peer selfPeer = SkylinkConnection.getInstance().peerManager.selfPeer;
        if (selfPeer != null && selfPeer.userInfo != null) {
            if (type == ServerMessageHandler.MessageType.MUTE_AUDIO_EVENT) {
                selfPeer.userInfo.setAudioMuted(muted);
            } else {
                selfPeer.userInfo.setVideoMuted(muted);
            }
        }
        JSONObject message;
        try {
            message = newMessage(type.value, service);
            message.put("muted", muted);
        } catch (JSONException e) {
            throw new SkylinkException("Unable to create \"" + type + "\": " + e.getMessage());
        }
        send(service, message);
    }

    /**
     * Build failures are only logged, and nothing is returned to the caller.
     */
    static void setRoomLocked(SkylinkConnectionService service, boolean lock) {
        try {
            JSONObject message = newMessage(ServerMessageHandler.MessageType.ROOM_LOCK_EVENT.value, service);
            message.put("lock", lock);
            service.sendMessage(message);
        } catch (JSONException e) {
            SkylinkLogger.logError(TAG, "[setRoomLocked] Unable to create the room lock message: " +
                    e.getMessage());
        }
    }

    static boolean sendStartRecordingMessage(SkylinkConnectionService service) {
        return sendRecordingMessage("startRecordingRoom", service);
    }

    static boolean sendStopRecordingMessage(SkylinkConnectionService service) {
        return sendRecordingMessage("stopRecordingRoom", service);
    }

    /**
     * Recording messages carry only the common fields from newMessage; a build failure gives
     * false.
     */
    private static boolean sendRecordingMessage(String type, SkylinkConnectionService service) {
        try {
            return service.sendMessage(newMessage(type, service));
        } catch (JSONException e) {
            return false;
        }
    }

    /**
     * @return a message of the type, from our Peer, for our room.
     */
    static JSONObject newMessage(String type, SkylinkConnectionService service) throws JSONException {
        JSONObject message = new JSONObject();
        message.put("type", type);
        message.put("mid", service.getSid());
        message.put("rid", service.getRoomId());
        return message;
    }

    /**
     * A null service and a refused send both end in the same exception.
     */
    private static void send(SkylinkConnectionService service, JSONObject message)
            throws SkylinkException {
        if (service == null || !service.sendMessage(message)) {
            throw new SkylinkException("Not connected to the signaling server.");
        }
    }
}
