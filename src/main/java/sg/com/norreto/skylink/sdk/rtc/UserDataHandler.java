/*
 * Applies a user-data update message for a remote Peer: reads the sender id and new data, then on
 * the UI thread, under the disconnect message lock and only while still connected, stores the data
 * in the PeerManager and notifies the remote Peer listener.
 */
package sg.com.norreto.skylink.sdk.rtc;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Message processor that handles updated user data of a remote Peer.
 */
final class UserDataHandler implements MessageProcessor {
    /**
     * Must be set through setSkylinkConnection before process runs, since the UI task dereferences
     * it.
     */
    SkylinkConnection skylinkConnection;

    @Override
    public final void process(final JSONObject msg) throws JSONException {
        // getString and get throw JSONException when the key is absent.
        final String mid = msg.getString("mid");
        final Object userData = msg.get("userData");

        // Updates from an MCU id are dropped without any callback.
        if (!PeerManager.isPeerIdMcu(mid)) {
            SkylinkConnection.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    NamedLock lock = SkylinkConnection.getDisconnectMsgLock();
                    Utils.lockWaiting(lock);
                    synchronized (lock) {
                        Utils.lockAcquired(lock);
                        if (skylinkConnection.isDisconnectingOrDisconnected()) {
                            return;
                        }

                        // Stored before the listener call, so the stored data is already updated
                        // when the listener is notified.
                        skylinkConnection.peerManager.setUserData(mid, userData);
                        skylinkConnection.getRemotePeerListener()
                                .onRemotePeerUserDataReceive(mid, userData);
                    }
                    Utils.lockReleased(lock);
                }
            });
        }
    }

    @Override
    public final void setSkylinkConnection(SkylinkConnection skylinkConnection) {
        this.skylinkConnection = skylinkConnection;
    }
}
