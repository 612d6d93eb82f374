/*
 * Covers two room features against the test server and the remote test Peer bob. In the first
 * test, alice locks and unlocks, and bob must see both changes credited to her. Bob then locks the
 * room, alice leaves and tries to rejoin, and she must be refused with a reason naming the lock.
 * Bob unlocks in a finally, and alice's next rejoin succeeds. In the second test, recording fails
 * in a plain room but works in a relayed room, where the start, stop and link events share one
 * recording id. Recording events that are malformed or unsupported, injected straight into the
 * message processor, must each raise error 47.
 */
package sg.com.norreto.skylink.sdk.rtc;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Room lock, and recording in an MCU room.
 */
@RunWith(RobolectricTestRunner.class)
public class LockAndRecordingTest {

    /**
     * JUnit makes a new test instance for each test method, so each test starts with an empty
     * recorder.
     */
    private final Recorder events = new Recorder();

    @Test
    public void lockedRoomTurnsAJoinAwayUntilUnlocked() throws Exception {
        SkylinkConnection alice = TestSupport.initialise(TestSupport.config(), events);
        String bobId = TestSupport.meetBob(alice, events, "alice-data");
        RemotePeer bob = TestSupport.bob();
        String aliceId = alice.getPeerId();
        // isRoomLocked is asserted at once, with no wait, so the local lock state is set during
        // lockRoom itself.
        alice.lockRoom();
        assertTrue(alice.isRoomLocked());
        bob.await("onLockRoomStatusChange " + aliceId + " true", 20000);
        alice.unlockRoom();
        bob.await("onLockRoomStatusChange " + aliceId + " false", 20000);

        bob.send("lock");
        // The finally makes bob unlock even when an assertion fails, so the room is not left
        // locked for the rest of the test.
        try {
            TestSupport.await("bob locks", () -> events.has("onLockRoomStatusChange " + bobId + " true"), 20000);
            assertTrue(alice.isRoomLocked());
            TestSupport.leave(alice, events);
            alice.connectToRoom("alice", TestSupport.ROOM, "alice-data");
            // A refused join is recorded as "onConnect false", and its text must mention "locked".
            TestSupport.await("turned away", () -> events.has("onConnect false"), 60000);
            assertTrue(events.events.stream().anyMatch(e -> e.startsWith("onConnect false") && e.contains("locked")));
        } finally {
            bob.send("unlock");
        }
        TestSupport.pump(1500);
        alice.connectToRoom("alice", TestSupport.ROOM, "alice-data");
        // The count is 2 because meetBob's first join logged one "onConnect true" and this rejoin
        // logs the second. The refused attempt logged "onConnect false" instead.
        TestSupport.await("let in", () -> events.count("onConnect true") == 2, 30000);
        TestSupport.leave(alice, events);
    }

    @Test
    public void recordingRunsOnlyInAnMcuRoom() throws Exception {
        TestSupport.startServer();
        SkylinkConnection alice = TestSupport.initialise(TestSupport.config(), events);
        // The nanoTime suffix gives a fresh room on every run. In this room both recording calls
        // must return false.
        alice.connectToRoom("alice", "solo" + System.nanoTime(), null);
        TestSupport.await("connect", () -> events.has("onConnect true"), 20000);
        assertFalse(alice.startRecording());
        assertFalse(alice.stopRecording());
        TestSupport.leave(alice, events);

        alice.connectToRoom("alice", "mcu" + System.nanoTime(), null);
        // Recording is only tried once usingMediaRelay has turned true.
        TestSupport.await("MCU", () -> alice.usingMediaRelay, 20000);
        assertTrue(alice.startRecording());
        TestSupport.await("start", () -> events.has("onRecordingStart "), 20000);
        // The id is the second space-separated word of the first start event. For example,
        // "onRecordingStart abc" gives "abc", which the stop and link events must repeat.
        String recordingId = events.events.stream().filter(e -> e.startsWith("onRecordingStart "))
                .findFirst().get().split(" ")[1];
        assertTrue(alice.isRecording());
        // recordingState is polled, not asserted, so it may reach IS_RECORDING after the start
        // event was recorded.
        TestSupport.await("is recording", () ->
                alice.recordingService.recordingState == RecordingManager.RecordingState.IS_RECORDING, 10000);
        assertTrue(alice.stopRecording());
        TestSupport.await("stop", () -> events.has("onRecordingStop " + recordingId), 20000);
        TestSupport.await("link", () -> events.has("onRecordingVideoLink " + recordingId + " null http"), 20000);
        assertFalse(alice.isRecording());

        // Messages handed to this listener skip the socket and go straight into message
        // processing, as if the server had sent them.
        SignalingListener server = alice.connectionService.getSignalingMessageProcessingService();
        // Three broken events, each with its own id: a "pause" action, a "url" action whose
        // video_url is empty, and no action at all. Each must give onRecordingError with code 47
        // for its own id.
        server.onMessage("{\"type\":\"recordingEvent\",\"action\":\"pause\",\"recordingId\":\"r1\"}");
        server.onMessage("{\"type\":\"recordingEvent\",\"action\":\"url\",\"recordingId\":\"r2\","
                + "\"urls\":[{\"id\":\"p1\",\"video_url\":\"\"}]}");
        server.onMessage("{\"type\":\"recordingEvent\",\"recordingId\":\"r3\"}");
        TestSupport.await("errors", () -> events.has("onRecordingError r1 47")
                && events.has("onRecordingError r2 47") && events.has("onRecordingError r3 47"), 10000);
        TestSupport.leave(alice, events);
    }
}
