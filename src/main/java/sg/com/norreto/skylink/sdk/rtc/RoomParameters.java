package sg.com.norreto.skylink.sdk.rtc;

/**
 * The App Server's answer for a room: its id, the credentials to join it and where its signaling
 * server is.
 */
final class RoomParameters {
    String roomKey;
    String cid;
    String apiOwner;
    String roomCred;
    String start;
    int len;
    String username;
    String userCred;
    String timeStamp;
    String ipSigserver;
    int portSigserver;
    String protocol;

    /**
     * @return the address of the signaling server, e.g. "http://127.0.0.1:8018".
     */
    String getSignalingServerUrl() {
        String scheme = protocol.endsWith(":") ? protocol : protocol + ":";
        return scheme + "//" + ipSigserver + ":" + portSigserver;
    }
}
