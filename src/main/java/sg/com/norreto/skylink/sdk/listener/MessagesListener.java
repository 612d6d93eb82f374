package sg.com.norreto.skylink.sdk.listener;

/**
 * Callbacks for messages from remote Peers, either relayed by the signaling server or sent peer to
 * peer. isPublic tells public messages from private ones.
 */
public interface MessagesListener {

    /**
     * Callback that sends message with message content and remote peerId from the signaling server.
     * @param remotePeerId Remote peer id.
     * @param message Data Object.
     * @param isPublic True if message was a public message, false if it was private.
     */
    public void onServerMessageReceive(String remotePeerId, Object message, boolean isPublic);

    /**
     * Callback that sends message with message content and remote Peer id.
     * @param remotePeerId Remote peer id.
     * @param message Data Object.
     * @param isPublic True if the message was a public message, false if it was private.
     */
    public void onP2PMessageReceive(String remotePeerId, Object message, boolean isPublic);

}
