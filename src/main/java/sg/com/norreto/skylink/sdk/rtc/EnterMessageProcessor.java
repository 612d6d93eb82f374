/*
 * Turns an enter signaling message into a PeerManager.receiveEnter call with the sender id, its
 * UserInfo and a HandshakeMessage built from the whole message. Messages whose sender id is the
 * MCU are dropped first. The connection must be set before process runs.
 */
package sg.com.norreto.skylink.sdk.rtc;

import org.json.JSONException;
import org.json.JSONObject;

class EnterMessageProcessor implements MessageProcessor {
    private final static String LOG_TAG = EnterMessageProcessor.class.getName();
    private SkylinkConnection skylinkConnection;

    @Override
    public void process(JSONObject jsonObject) throws JSONException {
        String enterPeerId = jsonObject.getString("mid");

        // Ignore the MCU
        if (PeerManager.isPeerIdMcu(enterPeerId)) {
            return;
        }

        // Check userInfoJson
        UserInfo userInfo = new UserInfo();
        if (!PeerManager.isPeerIdMcu(enterPeerId)) {
            // A missing "userInfo" key gives null, which is passed to the UserInfo constructor as
            // it is.
            JSONObject userInfoJson = Utils.jsonGetJson(jsonObject, "userInfo", null);
            userInfo = new UserInfo(userInfoJson);
        }

        HandshakeMessage message = new HandshakeMessage(jsonObject, 100L);

        skylinkConnection.peerManager.receiveEnter(enterPeerId, message, userInfo, true);
    }

    @Override
    public void setSkylinkConnection(SkylinkConnection skylinkConnection) {
        this.skylinkConnection = skylinkConnection;
    }
}
