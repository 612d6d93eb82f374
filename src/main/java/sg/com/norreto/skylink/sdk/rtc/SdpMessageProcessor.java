/*
 * Reads the type, mid and sdp fields of an offer or answer message and forwards the SDP to
 * PeerManager.receiveOfferAnswer for that peer, with a flag that says whether it is an offer.
 */
package sg.com.norreto.skylink.sdk.rtc;

import org.json.JSONException;
import org.json.JSONObject;

class SdpMessageProcessor implements MessageProcessor {

    private final static String tag = SdpMessageProcessor.class.getName();

    private SkylinkConnection skylinkConnection;

    @Override
    public void process(JSONObject jsonMsg) throws JSONException{

        // Missing fields default to empty strings, so a message without a type is passed on as an
        // answer.
        String type = Utils.jsonGetString(jsonMsg, "type", "");
        String peerId= Utils.jsonGetString(jsonMsg, "mid", "");
        String sdp= Utils.jsonGetString(jsonMsg, "sdp", "");

        if("offer".equalsIgnoreCase(type)) {
            skylinkConnection.peerManager.receiveOfferAnswer(peerId, sdp, true, null, null);
        } else {
            // Any other type is handled as an answer.
            skylinkConnection.peerManager.receiveOfferAnswer(peerId, sdp, false, null, null);
        }
    }

    @Override
    public void setSkylinkConnection(SkylinkConnection skylinkConnection) {
        this.skylinkConnection = skylinkConnection;
    }
}
