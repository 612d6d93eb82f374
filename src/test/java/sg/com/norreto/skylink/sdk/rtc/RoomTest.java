/*
 * Covers the room life cycle of alice, the client in this JVM, with bob as a RemotePeer. Each test
 * initialises alice with its own Recorder and usually meets bob through TestSupport. It then
 * drives the SDK, waits for matching lines on either side and leaves. Failed connects, connecting
 * before init, user data both ways, refresh and restart, and leaving and rejoining are checked
 * against SDK state and event lines.
 */
package sg.com.norreto.skylink.sdk.rtc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Connecting, meeting, user data, refresh and leaving between this JVM's client, alice, and a
 * second one, bob.
 */
@RunWith(RobolectricTestRunner.class)
public class RoomTest {

    private final Recorder events = new Recorder();

    @Test
    public void connectFailsOnRefusingOrMissingAppServer() throws Exception {
        String appServer = TestSupport.startServer();
        SkylinkConnection alice = TestSupport.initialise(TestSupport.config(), events);
        try {
            // The stand-in refuses a request without a user name.
            alice.connectToRoom("", TestSupport.ROOM, null);
            TestSupport.await("refused connect", () -> events.has("onConnect false"), 20000);
            assertEquals(SkylinkConnection.SkylinkState.DISCONNECTED, alice.getSkylinkState());
            // System properties are JVM-wide. The finally block puts back the started server's URL
            // so later tests in this JVM still reach it.
            System.setProperty(SkylinkConnectionService.APP_SERVER_PROPERTY, "http://127.0.0.1:9/api/");
            alice.connectToRoom("alice", TestSupport.ROOM, null);
            // The count reaches 2 because the first refusal's line is still in events.
            TestSupport.await("unreachable connect", () -> events.count("onConnect false") == 2, 20000);
        } finally {
            System.setProperty(SkylinkConnectionService.APP_SERVER_PROPERTY, appServer);
        }
    }

    @Test
    public void connectBeforeInitRunsOnceInitHasRun() throws Exception {
        TestSupport.startServer();
        TestSupport.initialise(TestSupport.config(), events);
        SkylinkConnection alice = SkylinkConnection.getInstance();
        // Marks the SDK uninitialised after setup, so connectToRoom returns false; the connect
        // then comes about only after the later init.
        SkylinkConnection.setInitialized(false);
        events.listenTo(alice);
        // The room name carries nanoTime, so each run uses a room name of its own.
        assertFalse(alice.connectToRoom(Utils.getSkylinkConnectionString("solo" + System.nanoTime(),
                "testKey", "alice", new Date(), 24), "alice-data"));
        alice.init("testKey", TestSupport.config(), RuntimeEnvironment.getApplication());
        TestSupport.await("connect", () -> events.has("onConnect true"), 30000);
        assertEquals(SkylinkConnection.SkylinkState.CONNECTED, alice.getSkylinkState());
        // The room id is expected to start with the key, an underscore and the room name.
        assertTrue(alice.getRoomId().startsWith("testKey_solo"));
        assertFalse("SelfPeer".equals(alice.getPeerId()));
        // With no remote peer in this room, refreshConnection is expected to return a single empty
        // string.
        assertArrayEquals(new String[]{""}, alice.refreshConnection(null, false));
        TestSupport.leave(alice, events);
    }

    @Test
    public void remotePeerMeetsUs() throws Exception {
        SkylinkConnection alice = TestSupport.initialise(TestSupport.config(), events);
        String bobId = TestSupport.meetBob(alice, events, "alice-data");
        // Join lines read "onRemotePeerJoin id userData", so this checks bob's user data as alice
        // received it.
        assertTrue(events.has("onRemotePeerJoin " + bobId + " bob-data"));
        TestSupport.bob().await("onRemotePeerJoin " + alice.getPeerId() + " alice-data", 30000);
        assertTrue(Arrays.asList(alice.getPeerIdList()).contains(bobId));
        assertEquals("bob-data", alice.getUserData(bobId));
        assertEquals("bob-data", alice.getUserInfo(bobId).getUserData());
        TestSupport.leave(alice, events);
    }

    @Test
    public void userDataReachesTheOtherPeer() throws Exception {
        SkylinkConnection alice = TestSupport.initialise(TestSupport.config(), events);
        String bobId = TestSupport.meetBob(alice, events, "alice-data");
        RemotePeer bob = TestSupport.bob();
        bob.send("userdata bob-new");
        TestSupport.await("user data", () -> events.has("onRemotePeerUserDataReceive " + bobId + " bob-new"), 20000);
        assertEquals("bob-new", alice.getUserData(bobId));
        alice.sendLocalUserData("alice-new");
        bob.await("onRemotePeerUserDataReceive " + alice.getPeerId() + " alice-new", 20000);
        bob.send("userdata bob-data");
        // Puts bob's user data back to bob-data, the value remotePeerMeetsUs expects of bob.
        TestSupport.await("user data back", () -> "bob-data".equals(alice.getUserData(bobId)), 20000);
        TestSupport.leave(alice, events);
    }

    @Test
    public void refreshRestartsTheHandshake() throws Exception {
        SkylinkConnection alice = TestSupport.initialise(TestSupport.config(), events);
        String bobId = TestSupport.meetBob(alice, events, "alice-data");
        // The result lists ids that could not be refreshed; null is expected when bob's refresh
        // goes ahead, and the refresh event must then reach both sides.
        assertNull(alice.refreshConnection(bobId, false));
        TestSupport.await("refresh", () -> events.has("onRemotePeerConnectionRefreshed " + bobId), 30000);
        TestSupport.bob().await("onRemotePeerConnectionRefreshed " + alice.getPeerId(), 30000);
        // A null peer id with true is expected to refresh bob again, taking his refreshed count to
        // 2.
        assertNull(alice.refreshConnection(null, true));
        TestSupport.await("second refresh", () ->
                events.count("onRemotePeerConnectionRefreshed " + bobId) == 2, 30000);
        // Our own Peer can't be restarted: its id comes back as failed.
        assertArrayEquals(new String[]{alice.getPeerId()}, alice.refreshConnection(alice.getPeerId(), false));
        alice.restartConnection(bobId);
        // restartConnection is expected to produce a third refreshed event for bob.
        TestSupport.await("restart", () -> events.count("onRemotePeerConnectionRefreshed " + bobId) == 3, 30000);
        TestSupport.leave(alice, events);
    }

    @Test
    public void leaveTellsTheRoomAndConnectingAgainWorks() throws Exception {
        SkylinkConnection alice = TestSupport.initialise(TestSupport.config(), events);
        TestSupport.meetBob(alice, events, "alice-data");
        String aliceId = alice.getPeerId();
        TestSupport.leave(alice, events);
        assertEquals(SkylinkConnection.SkylinkState.DISCONNECTED, alice.getSkylinkState());
        TestSupport.bob().await("onRemotePeerLeave " + aliceId, 20000);
        alice.connectToRoom("alice", TestSupport.ROOM, "alice-again");
        // The prefix matches every join line, and events still holds bob's first join, so a count
        // of 2 means bob has been met again.
        TestSupport.await("joined again", () -> events.count("onRemotePeerJoin") == 2, 60000);
        TestSupport.bob().await("onRemotePeerJoin " + alice.getPeerId() + " alice-again", 30000);
        TestSupport.leave(alice, events);
    }
}
