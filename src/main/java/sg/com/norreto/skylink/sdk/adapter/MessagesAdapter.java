/*
 * A MessagesListener whose two callbacks only compose a description and return, so server and P2P
 * messages are not passed on unless overridden.
 */
package sg.com.norreto.skylink.sdk.adapter;

import sg.com.norreto.skylink.sdk.listener.MessagesListener;

public class MessagesAdapter implements MessagesListener {

    // Log tag name
    private static final String logTag = MessagesAdapter.class.getName();

    public MessagesAdapter() { }

    @Override
    public void onServerMessageReceive(String remotePeerId, Object message, boolean isPublic) {
        // message may be any object and is concatenated through its toString.
        String logMessage = "[MsgA][onServerMsg] From Peer " + remotePeerId + " (public: " + isPublic +
                "): " + message + ". However, app did not implement MessagesListener, hence not sending to app.";
    }

    @Override
    public void onP2PMessageReceive(String remotePeerId, Object message, boolean isPublic) {
        // For P2P messages, DataChannelManager passes null when "data" is JSON null. isPublic is
        // the inverse of the frame's "isPrivate".
        String logMessage = "[MsgA][onP2PMsg] From Peer " + remotePeerId + " (public: " + isPublic +
                "): " + message + ". However, app did not implement MessagesListener, hence not sending to app.";
    }
}
