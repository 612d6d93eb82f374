/*
 * Handles a Peer leaving by reading its id from "mid", which defaults to an empty string, and
 * ignoring the MCU. Removal is handed to a RemovePeerTask run on the PeerConnection thread, so
 * Peer state changes on that thread and not on the caller's.
 */
package sg.com.norreto.skylink.sdk.rtc;

import org.json.JSONException;
import org.json.JSONObject;

final class PeerDisconnectMessageProcessor implements MessageProcessor {
    private SkylinkConnection skylinkConnection;

    @Override
    public final void process(final JSONObject jsonObject) throws JSONException {
        PeerManager peerManager = skylinkConnection.peerManager;
        String disconnectedPeerId = Utils.jsonGetString(jsonObject, "mid", "");
        if (PeerManager.isPeerIdMcu(disconnectedPeerId)) {
            return;
        }

        SkylinkConnection.runOnPcThread(
                new RemovePeerTask(peerManager, disconnectedPeerId));
    }

    @Override
    public final void setSkylinkConnection(SkylinkConnection skylinkConnection) {
        this.skylinkConnection = skylinkConnection;
    }
}
