/*
 * Meets bob in the shared room, then asks alice's connection for WebRTC stats for three direction
 * and media pairs and for the send-direction video speed. After each ask it waits for a matching
 * recorded event that ends in a positive number. It then leaves the room and checks that both
 * kinds of request return false and that no further event arrives in the next 1.5 s.
 */
package sg.com.norreto.skylink.sdk.rtc;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * WebRTC stats and transfer speeds of the connection with bob.
 */
@RunWith(RobolectricTestRunner.class)
public class StatsTest {

    private final Recorder events = new Recorder();

    /**
     * True once any recorded event starts with the prefix and its last space-separated token
     * parses to a number above zero; an event ending in 0 does not count, so the wait keeps
     * pumping until real figures appear.
     */
    private boolean hasFigures(String prefix) {
        return events.events.stream().anyMatch(e -> e.startsWith(prefix)
                && Double.parseDouble(e.substring(e.lastIndexOf(' ') + 1)) > 0);
    }

    @Test
    public void statsAndSpeedsComeFromTheConnection() throws Exception {
        SkylinkConnection alice = TestSupport.initialise(TestSupport.config(), events);
        String bobId = TestSupport.meetBob(alice, events, "alice-data");
        // Gives the call 1.5 s of real time, with the main looper running, before any stats are
        // asked for.
        TestSupport.pump(1500);
        int[][] asks = {{Info.MEDIA_DIRECTION_SEND, Info.MEDIA_VIDEO},
                {Info.MEDIA_DIRECTION_RECV, Info.MEDIA_AUDIO}, {Info.MEDIA_DIRECTION_BOTH, Info.MEDIA_ALL}};
        for (int[] ask : asks) {
            assertTrue(alice.getWebrtcStats(bobId, ask[0], ask[1]));
            String prefix = "onWebrtcStatsReceived " + bobId + " " + ask[0] + " " + ask[1] + " ";
            TestSupport.await(prefix, () -> hasFigures(prefix), 10000);
        }
        assertTrue(alice.getTransferSpeeds(bobId, Info.MEDIA_DIRECTION_SEND, Info.MEDIA_VIDEO));
        String speed = "onTransferSpeedReceived " + bobId + " " + Info.MEDIA_DIRECTION_SEND + " " + Info.MEDIA_VIDEO + " ";
        TestSupport.await(speed, () -> hasFigures(speed), 10000);
        TestSupport.leave(alice, events);
        // This is the event count after the disconnect, which the refused requests and the 1.5 s
        // of pumping below must leave unchanged.
        int received = events.events.size();
        assertFalse(alice.getWebrtcStats(bobId, Info.MEDIA_DIRECTION_SEND, Info.MEDIA_VIDEO));
        assertFalse(alice.getTransferSpeeds(bobId, Info.MEDIA_DIRECTION_SEND, Info.MEDIA_VIDEO));
        TestSupport.pump(1500);
        assertTrue(events.events.size() == received);
    }
}
