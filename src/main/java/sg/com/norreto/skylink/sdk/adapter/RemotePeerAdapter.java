/*
 * A RemotePeerListener whose five callbacks only compose a description and return, so an app can
 * subclass it and override just the Peer events it needs. Replying to a Peer, as the example does
 * on join and on data-channel open, needs an override.
 */
package sg.com.norreto.skylink.sdk.adapter;

import sg.com.norreto.skylink.sdk.listener.RemotePeerListener;
import sg.com.norreto.skylink.sdk.rtc.UserInfo;

public class RemotePeerAdapter implements RemotePeerListener {

    // Log tag name
    private static final String logTag = RemotePeerAdapter.class.getName();

    public RemotePeerAdapter() { }

    @Override
    public void onRemotePeerJoin(String peerId, Object userData, boolean hasDataChannel) {
        // userData is concatenated through its toString; null prints "null".
        String logMessage = "[RmpA][onJoin] Peer " + peerId + " (" + userData +
                ") joined. However, app did not implement RemotePeerListener, hence not sending to app.";
    }

    @Override
    public void onRemotePeerConnectionRefreshed(String peerId, Object userData, boolean hasDataChannel, boolean isMediaRenegotiated) {
        // hasDataChannel and isMediaRenegotiated are not part of the text.
        String logMessage = "[RmpA][onRefreshed] Peer " + peerId + " (" + userData +
                ") refreshed. However, app did not implement RemotePeerListener, hence not sending to app.";
    }

    @Override
    public void onRemotePeerUserDataReceive(String peerId, Object userData) {
        String logMessage = "[RmpA][onUserData] Peer " + peerId + ": " + userData +
                ". However, app did not implement RemotePeerListener, hence not sending to app.";
    }

    @Override
    public void onOpenDataConnection(String peerId) {
        // DataChannelManager posts this on the UI thread once per channel, the first time that
        // channel reaches OPEN.
        String logMessage = "[RmpA][onOpenDc] Peer " + peerId +
                ". However, app did not implement RemotePeerListener, hence not sending to app.";
    }

    @Override
    public void onRemotePeerLeave(String peerId, String message, UserInfo userInfo) {
        // userInfo is not part of the text.
        String logMessage = "[RmpA][onLeave] Peer " + peerId + ": " + message +
                ". However, app did not implement RemotePeerListener, hence not sending to app.";
    }
}
