/*
 * Stores the lock state from a "roomLockEvent" on the connection at once, then tells the
 * life-cycle listener on the UI thread which Peer changed it. The listener is called under the
 * disconnect message lock and only while not disconnecting, so no change is reported once
 * disconnection has begun.
 */
package sg.com.norreto.skylink.sdk.rtc;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles "roomLockEvent": a Peer locked or unlocked the room.
 */
class RoomLockEventProcessor implements MessageProcessor {
    private SkylinkConnection skylinkConnection;

    @Override
    public void process(JSONObject jsonObject) throws JSONException {
        final String peerId = Utils.jsonGetString(jsonObject, "mid", "");
        // getBoolean throws when "lock" is missing or not a boolean, so the stored room state is
        // then left unchanged.
        final boolean lock = jsonObject.getBoolean("lock");
        skylinkConnection.roomLocked = lock;
        SkylinkConnection.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                NamedLock disconnectLock = SkylinkConnection.getDisconnectMsgLock();
                Utils.lockWaiting(disconnectLock);
                synchronized (disconnectLock) {
                    Utils.lockAcquired(disconnectLock);
                    if (skylinkConnection.isDisconnectingOrDisconnected()) {
                        return;
                    }
                    skylinkConnection.getLifeCycleListener().onLockRoomStatusChange(peerId, lock);
                }
                Utils.lockReleased(disconnectLock);
            }
        });
    }

    @Override
    public void setSkylinkConnection(SkylinkConnection skylinkConnection) {
        this.skylinkConnection = skylinkConnection;
    }
}
