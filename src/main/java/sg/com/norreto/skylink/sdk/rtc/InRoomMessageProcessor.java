/*
 * Admits us to the room once the server has accepted us. It reads our Peer id and ICE servers from
 * the message and hands them to the connection service. Then, on the PC thread, it gives the self
 * and loopback Peers their ids, weights and roles, sends "enter", and reports the connect to the
 * app on the UI thread.
 */
package sg.com.norreto.skylink.sdk.rtc;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.PeerConnection;

/**
 * Handles "inRoom": the signaling server let us in with a Peer id. Our local Peers take that id,
 * the room is told we "enter", and the app learns that the connect succeeded.
 */
class InRoomMessageProcessor implements MessageProcessor {
    private final static String LOG_TAG = InRoomMessageProcessor.class.getName();
    private SkylinkConnection skylinkConnection;

    @Override
    public void process(JSONObject jsonObject) throws JSONException {
        // A missing "sid" makes getString throw before the service or any Peer is touched.
        final String sid = jsonObject.getString("sid");
        List<PeerConnection.IceServer> iceServers = new ArrayList<PeerConnection.IceServer>();
        // If "pc_config" or its "iceServers" is absent, the loop gets an empty array, so the Peers
        // have no ICE servers instead of failing.
        JSONArray servers = Utils.jsonGetArray(Utils.jsonGetJson(jsonObject, "pc_config", null),
                "iceServers", new JSONArray());
        for (int i = 0; i < servers.length(); i++) {
            JSONObject server = servers.getJSONObject(i);
            // "urls" takes precedence over "url", and an entry with neither is skipped. A missing
            // username or credential becomes an empty string.
            String url = Utils.jsonGetString(server, "urls", Utils.jsonGetString(server, "url", null));
            if (url != null) {
                iceServers.add(new PeerConnection.IceServer(url,
                        Utils.jsonGetString(server, "username", ""),
                        Utils.jsonGetString(server, "credential", "")));
            }
        }
        final SkylinkConnectionService service = skylinkConnection.connectionService;
        service.onInRoom(sid, iceServers);

        SkylinkConnection.runOnPcThread(new Runnable() {
            @Override
            public void run() {
                // A disconnect can start between posting and running this task; then no Peer is
                // updated and onConnect is never called.
                if (skylinkConnection.isDisconnectingOrDisconnected()) {
                    return;
                }
                PeerManager peerManager = skylinkConnection.peerManager;
                // The weight is random in [0, Integer.MAX_VALUE), so weight - 1 cannot overflow.
                // For example, 500 gives the self Peer 500 and the loopback 499, and even 0 yields
                // -1.
                long weight = new HandshakeMessage(skylinkConnection.getConfigForPeer(null)).getWeight();
                // Our self Peer offers to the loopback Peer, which must weigh less to answer.
                peerManager.updateLocalPeer(sid, weight, peerManager.selfPeer, "offerer");
                peerManager.setUserData(null, service.userData);
                peerManager.updateLocalPeer(peerManager.getLoopbackPeerId(), weight - 1,
                        peerManager.loopPeer, "answerer");
                SkylinkLogger.logDebug(LOG_TAG, "[InRoom] In room " + service.getRoomId() +
                        " as Peer " + sid + ". Sending enter.");
                peerManager.sendSignalingMessage(ServerMessageHandler.MessageType.ENTER, null);
                SkylinkConnection.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        skylinkConnection.getLifeCycleListener().onConnect(true, null);
                    }
                });
            }
        });
    }

    @Override
    public void setSkylinkConnection(SkylinkConnection skylinkConnection) {
        this.skylinkConnection = skylinkConnection;
    }
}
