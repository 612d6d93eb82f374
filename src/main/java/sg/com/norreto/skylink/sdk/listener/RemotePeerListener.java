package sg.com.norreto.skylink.sdk.listener;

import sg.com.norreto.skylink.sdk.rtc.UserInfo;

/**
 * Callbacks for Peers joining, refreshing, updating user data, opening a data connection and
 * leaving the room. onRemotePeerJoin reports whether the data channel is enabled for the Peer, and
 * onRemotePeerConnectionRefreshed also reports whether the refresh renegotiated media.
 */
public interface RemotePeerListener {
    /**
     * Callback received from when Peer joins this room (Skylink connection).
     * @param peerId The id of the joining Peer.
     * @param userData The user data of the joining Peer.
     * @param hasDataChannel TRUE if the data channel is enabled for the Peer, otherwise FALSE.
     */
    public void onRemotePeerJoin(String peerId, Object userData, boolean hasDataChannel);

    /**
     * Callback for when the connection with a Peer has been refreshed.
     * @param isMediaRenegotiated TRUE if the refresh renegotiated media, otherwise FALSE.
     */
    public void onRemotePeerConnectionRefreshed(String peerId, Object userData, boolean hasDataChannel, boolean isMediaRenegotiated);

    /**
     * Callback to receive remote Peers Object userData from onRemotePeerJoin or when it has been updated by the Peer.
     */
    public void onRemotePeerUserDataReceive(String peerId, Object userData);


    /**
     * Callback for when a data connection with the Peer has been opened.
     * @param peerId Peer id.
     */
    public void onOpenDataConnection(String peerId);

    /**
     * Callback when a Peer has left this room (Skylink connection).
     *
     * @param peerId Peer id.
     * @param message Farewell message if Peer provide to their leave. This may be null.
     * @param userInfo User info of the Peer that has left.
     */
    public void onRemotePeerLeave(String peerId, String message, UserInfo userInfo);


}
