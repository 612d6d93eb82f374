/*
 * Checks the rules that the SDK's SDP edits, signaling queue, weights, Peer pool, App Server
 * answer, handshake and user info parsing, abort policy, recording states and task queue keep.
 * Most tests build the objects they check directly and set fields of the shared SkylinkConnection
 * by hand. The queue tests swap in a recording signaling channel and step the main looper through
 * TestSupport.pump, so timed sends happen in real time. Only the last test starts the local server
 * and joins a room, which it leaves at the end.
 */
package sg.com.norreto.skylink.sdk.rtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules the room, media and message code rests on: SDP edits, message filtering and queues,
 * weights, the Peer pool, the App Server answer, handshake and user info parsing, the abort policy
 * and recording states.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    /**
     * One offer whose audio section lists payloads 111 (opus, the only one with an fmtp line) and
     * 103 (ISAC) and whose video section lists 96, both sendrecv; the SDP test edits only this
     * string.
     */
    private static final String SDP = "v=0\r\n"
            + "m=audio 9 UDP/TLS/RTP/SAVPF 111 103\r\nc=IN IP4 0.0.0.0\r\na=sendrecv\r\n"
            + "a=rtpmap:111 opus/48000/2\r\na=fmtp:111 minptime=10\r\na=rtpmap:103 ISAC/16000\r\n"
            + "m=video 9 UDP/TLS/RTP/SAVPF 96\r\nc=IN IP4 0.0.0.0\r\na=sendrecv\r\na=rtpmap:96 VP8/90000\r\n";

    @Test
    public void sdpEditsChangeOnlyTheirSection() {
        // Preferring ISAC moves its payload 103 ahead of 111 on the audio m-line, so "111 103"
        // becomes "103 111".
        assertTrue(Utils.preferCodec(SDP, "ISAC", true).contains("m=audio 9 UDP/TLS/RTP/SAVPF 103 111\r\n"));
        // A codec absent from the offer leaves the SDP exactly as it was.
        assertEquals(SDP, Utils.preferCodec(SDP, "H264", false));
        String limited = Utils.limitBitrate(SDP, 300, Utils.SdpMedia.VIDEO);
        // The b=AS:300 line lands right after the video section's c= line, and the next check
        // confirms that the audio section, the text before m=video, gained no b=AS line.
        assertTrue(limited.contains("m=video 9 UDP/TLS/RTP/SAVPF 96\r\nc=IN IP4 0.0.0.0\r\nb=AS:300\r\n"));
        assertFalse(limited.substring(0, limited.indexOf("m=video")).contains("b=AS"));
        // Limiting the DATA section gives null rather than the unchanged SDP.
        assertNull(Utils.limitBitrate(SDP, 300, Utils.SdpMedia.DATA));
        // Only the audio section's direction becomes sendonly, while the video section keeps
        // sendrecv.
        String sendOnly = Utils.sdpAudioSendOnly(SDP);
        assertTrue(sendOnly.contains("c=IN IP4 0.0.0.0\r\na=sendonly\r\na=rtpmap:111"));
        assertTrue(sendOnly.contains("a=sendrecv\r\na=rtpmap:96"));
        SkylinkConfig mono = new SkylinkConfig();
        mono.setStereoAudio(false);
        // With stereo off, stereo=0 and sprop-stereo=0 are appended after the opus fmtp line's
        // existing minptime=10.
        assertTrue(Utils.modifyStereoAudio(SDP, mono).contains("a=fmtp:111 minptime=10;stereo=0;sprop-stereo=0\r\n"));
    }

    @Test
    public void signalingQueueSendsJoinAloneAndGroupsTheRestWithinTheRateLimit() throws Exception {
        SkylinkConnection.getInstance();
        final List<String> sent = new ArrayList<String>();
        // Always connected, this channel records each string it is given, so the test sees exactly
        // what the queue sends and in what order.
        SignalingConnection channel = new SignalingConnection() {
            @Override
            public boolean send(String message) {
                sent.add(message);
                return true;
            }

            @Override
            public boolean isConnected() {
                return true;
            }
        };
        SignalingMessageQueue queue = new SignalingMessageQueue(channel, "me", "room");
        queue.sendMessage(new JSONObject().put("type", "joinRoom"));
        queue.sendMessage(new JSONObject().put("type", "enter"));
        queue.sendMessage(new JSONObject().put("type", "candidate"));
        // After 100 ms, joinRoom has gone out on its own, and enter and candidate have followed as
        // one message of type group whose lists array holds each queued message as a JSON string,
        // in queued order.
        TestSupport.pump(100);
        assertEquals(2, sent.size());
        assertEquals("joinRoom", new JSONObject(sent.get(0)).getString("type"));
        JSONObject group = new JSONObject(sent.get(1));
        assertEquals("group", group.getString("type"));
        JSONArray lists = group.getJSONArray("lists");
        assertEquals("enter", new JSONObject(lists.getString(0)).getString("type"));
        assertEquals("candidate", new JSONObject(lists.getString(1)).getString("type"));
        // The next group waits until a second has passed since the last one.
        queue.sendMessage(new JSONObject().put("type", "offer"));
        TestSupport.pump(300);
        assertEquals(2, sent.size());
        TestSupport.pump(1000);
        assertEquals(3, sent.size());
        // Requests the server acts on itself leave a second apart, however close they are asked.
        for (int i = 0; i < 3; i++) {
            queue.sendMessage(new JSONObject().put("type", "roomLockEvent"));
            TestSupport.pump(400);
        }
        TestSupport.pump(600);
        assertEquals(5, sent.size());
        TestSupport.pump(500);
        assertEquals(6, sent.size());
    }

    @Test
    public void weightsPoolAndPolicyDecideWhoIsAddedAndWhoOffers() {
        SkylinkConnection connection = SkylinkConnection.getInstance();
        PeerManager peerManager = new PeerManager(connection);
        // A weight of 10 against 4 gives true, while equal weights give false, so a tie does not
        // count as lower.
        assertTrue(peerManager.hasLowerWeight(10, 4L));
        assertFalse(peerManager.hasLowerWeight(4, 4L));
        SkylinkConfig config = new SkylinkConfig();
        config.setMaxPeers(1);
        // The pool's limit of one Peer comes from this config on the shared connection, as the
        // refusal of b shows.
        connection.config = config;
        PeerPool pool = new PeerPool(peerManager);
        assertTrue(pool.addPeer(new Peer("a")));
        assertFalse(pool.addPeer(new Peer("b")));
        // The MCU does not count towards the pool's capacity.
        assertTrue(pool.addPeer(new Peer("MCU")));
        assertEquals(1, pool.getPeerCount());
        assertTrue(PeerManager.isPeerIdMcu("MCU"));
        // A null id is simply not the MCU and does not throw.
        assertFalse(PeerManager.isPeerIdMcu(null));
        // With no room, our own Peer may act; any other is refused.
        assertEquals(SkylinkConnection.SkylinkState.DISCONNECTED, SkylinkConnectionService.getState());
        assertFalse(Utils.shouldAbortnLog("[t]", "SelfPeer", getClass()));
        assertTrue(Utils.shouldAbortnLog("[t]", "someone", getClass()));
    }

    @Test
    public void appServerAnswerIsReadOrReportedAsError() {
        final List<String> results = new ArrayList<String>();
        // The checks read results right after the calls, so processRoomParameters must report to
        // the listener before it returns.
        RoomParameterHandler handler = new RoomParameterHandler();
        handler.setRoomParameterListener(new AppServerListener() {
            @Override
            public void onErrorAppServer(String error) {
                results.add("error " + error);
            }

            @Override
            public void onObtainedRoomParameters(RoomParameters parameters) {
                results.add(parameters.roomKey + " " + parameters.getSignalingServerUrl());
            }
        });
        handler.processRoomParameters("{\"success\":true,\"room_key\":\"k_r\",\"ipSigserver\":\"127.0.0.1\","
                + "\"portSigserver\":8018,\"protocol\":\"http:\"}");
        handler.processRoomParameters("{\"success\":false,\"info\":\"bad room\"}");
        // Text that is not JSON is reported as an error rather than thrown.
        handler.processRoomParameters("not json");
        assertEquals("k_r http://127.0.0.1:8018", results.get(0));
        assertTrue(results.get(1).startsWith("error") && results.get(1).contains("bad room"));
        assertTrue(results.get(2).startsWith("error [ERROR:40]"));
    }

    @Test
    public void handshakeAndUserInfoAreReadFromMessages() throws Exception {
        JSONObject message = new JSONObject("{\"enableDataChannel\":true,\"userInfo\":{\"settings\":"
                + "{\"audio\":true,\"video\":false},\"mediaStatus\":{\"audioMuted\":true},\"userData\":\"u\"}}");
        // The weight comes from the second argument, 100, not from the message, and
        // enableIceRestart, which the message lacks, reads as false.
        HandshakeMessage handshake = new HandshakeMessage(message, 100L);
        assertEquals(100L, handshake.getWeight());
        assertTrue(handshake.isEnableDataChannel());
        assertFalse(handshake.isEnableIceRestart());
        // mediaStatus holds only audioMuted, so videoMuted reads as false.
        UserInfo info = new UserInfo(message.getJSONObject("userInfo"));
        assertTrue(info.hasAudio() && !info.hasVideo() && info.isAudioMuted() && !info.isVideoMuted());
        assertEquals("u", info.getUserData());
        UserInfo again = new UserInfo(info.toJson());
        assertTrue(again.isAudioMuted());
        assertEquals("u", again.getUserData());
        // A null JSONObject gives a UserInfo with null user data rather than an exception.
        assertNull(new UserInfo((JSONObject) null).getUserData());
    }

    @Test
    public void recordingCountsFromStartedUntilTheStopIsConfirmed() {
        SkylinkConnection connection = SkylinkConnection.getInstance();
        // The flags pair with the states in declaration order, so exactly five states are
        // expected, and a sixth would overrun the recording array. The first two count as not
        // recording and the last three as recording.
        RecordingManager.RecordingState[] states = RecordingManager.RecordingState.values();
        boolean[] recording = {false, false, true, true, true};
        for (int i = 0; i < states.length; i++) {
            connection.recordingService.recordingState = states[i];
            assertEquals(states[i].toString(), recording[i], connection.isRecording());
        }
        connection.recordingService.recordingState = RecordingManager.RecordingState.NOT_RECORDING;
        // Without the MCU, recording can't start.
        connection.usingMediaRelay = false;
        assertFalse(connection.recordingService.startRecording());
    }

    @Test
    public void messagesForOthersAreDroppedAndFailedTasksRetriedThenDiscarded() throws Exception {
        TestSupport.startServer();
        Recorder events = new Recorder();
        SkylinkConnection alice = TestSupport.initialise(TestSupport.config(), events);
        // She joins a room of her own, named by the clock, not ROOM where bob stays.
        alice.connectToRoom("alice", "solo" + System.nanoTime(), null);
        TestSupport.await("connect", () -> events.has("onConnect true"), 20000);
        SignalingListener handler = alice.connectionService.getSignalingMessageProcessingService();
        String rid = alice.getRoomId();
        // These are handed straight to the signaling handler as if from the server. A private
        // message for another Peer and a public one for another room must both be dropped, while
        // the third, addressed to her Peer id and room, reaches the listener.
        handler.onMessage("{\"type\":\"private\",\"mid\":\"p\",\"data\":\"other\",\"target\":\"nobody\"}");
        handler.onMessage("{\"type\":\"public\",\"mid\":\"p\",\"data\":\"elsewhere\",\"rid\":\"x\"}");
        handler.onMessage("{\"type\":\"private\",\"mid\":\"p\",\"data\":\"mine\",\"target\":\""
                + alice.getPeerId() + "\",\"rid\":\"" + rid + "\"}");
        TestSupport.await("message", () -> events.has("onServerMessageReceive p mine false"), 5000);
        assertEquals(1, events.count("onServerMessageReceive"));

        final List<String> runs = new ArrayList<String>();
        final TaskQueue queue = new TaskQueue(alice, "Rule");
        // Three runs in all: the failing task runs three times, then is dropped and the next task
        // runs.
        queue.maxRetries = 3;
        queue.offerTask(() -> {
            runs.add("failing");
            queue.triggerOnTaskDone(false, null);
        }, null);
        queue.offerTask(() -> {
            runs.add("next");
            queue.triggerOnTaskDone(true, null);
        }, null);
        TestSupport.await("tasks", () -> runs.contains("next"), 5000);
        assertEquals("[failing, failing, failing, next]", runs.toString());
        // A task's own id ends it, even after another task was offered.
        queue.offerTask(() -> runs.add("first"), "a");
        queue.offerTask(() -> runs.add("second"), "b");
        TestSupport.await("first", () -> runs.contains("first"), 5000);
        queue.triggerOnTaskDone(true, "a");
        TestSupport.await("second", () -> runs.contains("second"), 5000);
        TestSupport.leave(alice, events);
    }
}
