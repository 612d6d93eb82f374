package sg.com.norreto.skylink.sdk.rtc;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class preforms further process on message received and relays the event to the media listener.
 */
final class VideoMuteProcessor implements MessageProcessor {

    SkylinkConnection skylinkConnection;
    
    @Override
    public final void process(JSONObject jsonMsg) throws JSONException {
        // Tag passed to the lock logging calls to identify this call site.
        final String lockTag = Utils.getLockTag();

        // Check if pc_config has allowed the case of no video media
        if (!skylinkConnection.getConfigForPeer(null).hasVideoReceive()) {
            // Do not process the message
            return;
        }

        // An absent "mid" gives an empty string. An absent or non-boolean "muted" makes getBoolean
        // throw JSONException before anything is posted.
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
                // The state check, the stored flag and the callback are all done under the shared
                // disconnect lock.
                NamedLock disconnectLock = SkylinkConnection.getDisconnectMsgLock();
                Utils.lockWaiting(disconnectLock, lockTag);
                synchronized (disconnectLock) {
                    Utils.lockAcquired(disconnectLock, lockTag);

                    // Ignore message during disconnecting state
                    if (skylinkConnection.isDisconnectingOrDisconnected()) {
                        return;
                    }

                    // The callback fires even when the peer or its user info is unknown; only the
                    // stored flag is skipped then.
                    Peer peer = skylinkConnection.peerManager.getPeer(peerId);
                    if (peer != null) {
                        UserInfo userInfo = peer.userInfo;
                        if (userInfo != null){
                            userInfo.setVideoMuted(muted);
                        }
                    }

                    //perform callback
                    skylinkConnection.getMediaListener().onRemotePeerVideoToggle(peerId, muted);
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
