/*
 * Turns a "private" or "public" message into one onServerMessageReceive call on the UI thread,
 * passing the sender's id, the data and whether the type was "public"; any other type counts as
 * private. A missing or JSON null "data" is passed as null, and nothing is reported once
 * disconnecting has begun, which is checked under the disconnect message lock.
 */
package sg.com.norreto.skylink.sdk.rtc;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles "private" and "public" Server messages from a Peer.
 */
class RoomPrivacyMessageProcessor implements MessageProcessor {
    private SkylinkConnection skylinkConnection;

    @Override
    public void process(JSONObject jsonObject) throws JSONException {
        // A missing "mid" becomes the empty string.
        final String peerId = Utils.jsonGetString(jsonObject, "mid", "");
        final boolean isPublic = ServerMessageHandler.MessageType.PUBLIC.value.equals(jsonObject.getString("type"));
        final Object data = jsonObject.isNull("data") ? null : jsonObject.opt("data");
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
                    skylinkConnection.getMessagesListener().onServerMessageReceive(peerId, data, isPublic);
                }
                Utils.lockReleased(lock);
            }
        });
    }

    @Override
    public void setSkylinkConnection(SkylinkConnection skylinkConnection) {
        this.skylinkConnection = skylinkConnection;
    }
}
