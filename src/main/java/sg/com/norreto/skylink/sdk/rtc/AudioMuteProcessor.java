package sg.com.norreto.skylink.sdk.rtc;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class preforms further process on message received and relays the event to the media listener.
 */
final class AudioMuteProcessor implements MessageProcessor {

    SkylinkConnection skylinkConnection;

    @Override
    public final void process(JSONObject jsonMsg) throws JSONException {
        // The Class object of an anonymous local class serves as this call site's tag in the lock
        // logging calls below.
        final Class lockTag = new Object() {}.getClass();

        // Check if pc_config has allowed the case of no audio media
        if (!skylinkConnection.getConfigForPeer(null).hasAudioReceive()) {
            // Do not process the message
            return;
        }

        // A missing "mid" becomes an empty string, but "muted" is required. getBoolean throws
        // JSONException if it is absent or not a boolean.
        final String peerId = Utils.jsonGetString(jsonMsg, "mid", "");
        final boolean muted = jsonMsg.getBoolean("muted");

        // Ignore MCU for now
        if (PeerManager.isPeerIdMcu(peerId)) {
            return;
        }

        // Handle event on UI Thread
        SkylinkConnection.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The disconnect check, user info update and listener callback all happen while
                // the shared disconnect lock is held.
                NamedLock disconnectLock = SkylinkConnection.getDisconnectMsgLock();
                Utils.lockWaiting(disconnectLock, lockTag);
                synchronized (disconnectLock) {
                    Utils.lockAcquired(disconnectLock);

                    // Ignore message during disconnecting state
                    if (skylinkConnection.isDisconnectingOrDisconnected()) {
                        return;
                    }

                    // If the peer or its user info is unknown, nothing is stored, but the listener
                    // is still called.
                    Peer peer = skylinkConnection.peerManager.getPeer(peerId);
                    if (peer != null) {
                        UserInfo userInfo = peer.userInfo;
                        if (userInfo != null){
                            userInfo.setAudioMuted(muted);
                        }
                    }

                    //perform callback
                    skylinkConnection.getMediaListener().onRemotePeerAudioToggle(peerId, muted);
                }
                Utils.lockReleased(disconnectLock, lockTag);
            }
        });
    }

    @Override
    public final void setSkylinkConnection(SkylinkConnection skylinkConnection) {
        this.skylinkConnection = skylinkConnection;
    }
}
