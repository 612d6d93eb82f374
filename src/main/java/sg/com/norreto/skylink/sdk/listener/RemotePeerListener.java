package sg.com.norreto.skylink.sdk.listener;

import sg.com.norreto.skylink.sdk.rtc.UserInfo;

/**
 * Callbacks for Peers joining, refreshing, updating user data, opening a data connection and
 * leaving the room. onRemotePeerJoin and onRemotePeerConnectionRefreshed may also report our own
 * Peer, flagged by isSelf, so handlers should check it before treating the Peer as remote.
 */
public interface RemotePeerListener {
    /**
     * Callback received from when Peer joins this room (Skylink connection).
     * @param peerId The id of the joining Peer.
     * @param userData The user data of the joining Peer.
     * @param isSelf TRUE if the Peer is ourselves, otherwise FALSE if it is user data from some remote Peer.
     */
    public void onRemotePeerJoin(String peerId, Object userData, boolean isSelf);

    /**
     * Callback for when the connection with a Peer has been refreshed.
     * @param isSelf TRUE when signaling providing our own updated state, or FALSE when some remote Peer's.
     */
    public void onRemotePeerConnectionRefreshed(String peerId, Object userData, boolean hasDataChannel, boolean isSelf);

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
