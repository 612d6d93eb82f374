/*
 * Exercises the four ways the SDK sends between peers: server messages, P2P data channel messages,
 * raw bytes and permissioned file transfer. Each runs in both directions between alice, the client
 * in this JVM, and bob, a RemotePeer in another JVM. Every test initialises alice with a Recorder
 * and meets bob through TestSupport. It then sends from alice and waits for bob's matching event
 * line, or has bob send back and waits on alice's recorder. Three tests finish by switching a
 * feature off in the config alice was initialised with and waiting for a log line, and every test
 * ends with TestSupport.leave.
 */
package sg.com.norreto.skylink.sdk.rtc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Server messages, P2P messages, binary data and files between alice and bob.
 */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {

    /**
     * JUnit builds a fresh test instance for each method, so each test gets its own Recorder and
     * its counts never include another test's lines.
     */
    private final Recorder events = new Recorder();

    @Test
    public void serverMessagesArrivePrivateOrPublic() throws Exception {
        SkylinkConnection alice = TestSupport.initialise(TestSupport.config(), events);
        String bobId = TestSupport.meetBob(alice, events, "alice-data");
        RemotePeer bob = TestSupport.bob();
        String aliceId = alice.getPeerId();
        // Our own id is refused: bob gets nothing for it.
        alice.sendServerMessage(aliceId, "to-myself");
        alice.sendServerMessage(bobId, "srv-private");
        alice.sendServerMessage(null, "srv-public");
        // The last word is the isPublic flag: a message sent to bob's id arrives as false, and one
        // sent to null arrives as true.
        bob.await("onServerMessageReceive " + aliceId + " srv-private false", 20000);
        bob.await("onServerMessageReceive " + aliceId + " srv-public true", 20000);
        assertFalse(bob.has("onServerMessageReceive " + aliceId + " to-myself"));
        // bob's command "server <peer> <text>" makes it call sendServerMessage with alice's id;
        // the reply is awaited on alice's own recorder.
        bob.send("server " + aliceId + " srv-back");
        TestSupport.await("reply", () -> events.has("onServerMessageReceive " + bobId + " srv-back false"), 20000);
        TestSupport.leave(alice, events);
    }

    @Test
    public void p2pMessagesGoOverTheDataChannel() throws Exception {
        SkylinkConfig config = TestSupport.config();
        SkylinkConnection alice = TestSupport.initialise(config, events);
        String bobId = TestSupport.meetBob(alice, events, "alice-data");
        RemotePeer bob = TestSupport.bob();
        String aliceId = alice.getPeerId();
        alice.sendP2PMessage(bobId, "p2p-private");
        alice.sendP2PMessage(null, "p2p-public");
        bob.await("onP2PMessageReceive " + aliceId + " p2p-private false", 20000);
        bob.await("onP2PMessageReceive " + aliceId + " p2p-public true", 20000);
        bob.send("p2p " + aliceId + " p2p-back");
        TestSupport.await("reply", () -> events.has("onP2PMessageReceive " + bobId + " p2p-back false"), 20000);
        // The config object is the one alice was initialised with. Turning peer messaging off on
        // it afterwards is expected to make the next send produce onReceiveLog with code 3.
        config.setHasPeerMessaging(false);
        alice.sendP2PMessage(bobId, "not-sent");
        TestSupport.await("log 3", () -> events.has("onReceiveLog 3"), 10000);
        TestSupport.leave(alice, events);
    }

    @Test
    public void binaryDataArrivesWhole() throws Exception {
        SkylinkConfig config = TestSupport.config();
        SkylinkConnection alice = TestSupport.initialise(config, events);
        String bobId = TestSupport.meetBob(alice, events, "alice-data");
        RemotePeer bob = TestSupport.bob();
        // Larger than one data channel message.
        byte[] data = RemotePeerProcess.bytes(300000);
        alice.sendData(bobId, data);
        bob.await("onDataReceive " + alice.getPeerId() + " " + Recorder.describe(data), 30000);
        // Asks bob to send back bytes(5); alice's line is matched against describe of a freshly
        // built bytes(5).
        bob.send("data " + alice.getPeerId() + " 5");
        TestSupport.await("data back", () -> events.has("onDataReceive " + bobId + " "
                + Recorder.describe(RemotePeerProcess.bytes(5))), 20000);
        config.setHasDataTransfer(false);
        alice.sendData(bobId, data);
        TestSupport.await("log 1", () -> events.has("onReceiveLog 1"), 10000);
        TestSupport.leave(alice, events);
    }

    @Test
    public void fileIsOfferedAcceptedAndSavedOrRejected() throws Exception {
        SkylinkConfig config = TestSupport.config();
        SkylinkConnection alice = TestSupport.initialise(config, events);
        String bobId = TestSupport.meetBob(alice, events, "alice-data");
        RemotePeer bob = TestSupport.bob();
        String aliceId = alice.getPeerId();
        // The offered file holds 200000 test bytes. The target is a new name beside it in the temp
        // directory, and nanoTime keeps it apart from files left by earlier runs.
        File source = File.createTempFile("offer", ".bin");
        Files.write(source.toPath(), RemotePeerProcess.bytes(200000));
        File target = new File(source.getParent(), "saved-" + System.nanoTime() + ".bin");

        alice.sendFileTransferPermissionRequest(bobId, source.getPath(), "a file");
        bob.await("onFileTransferPermissionRequest " + aliceId, 20000);
        // bob accepts by giving the path it should save to, and that path then appears in its
        // onFileReceiveComplete line.
        bob.send("file-accept " + aliceId + " " + target.getPath());
        TestSupport.await("accepted", () -> events.has("onFileTransferPermissionResponse " + bobId), 20000);
        // The wait above matched on the peer alone; this checks that the response names the source
        // path and grants it.
        assertTrue(events.has("onFileTransferPermissionResponse " + bobId + " " + source.getPath() + " true"));
        TestSupport.await("sent", () -> events.has("onFileSendComplete " + bobId), 30000);
        assertTrue(events.has("onFileSendProgress " + bobId));
        bob.await("onFileReceiveComplete " + aliceId + " " + target.getPath(), 30000);
        assertTrue(bob.has("onFileReceiveProgress " + aliceId));
        // The saved copy must equal the source byte for byte.
        assertArrayEquals(Files.readAllBytes(source.toPath()), Files.readAllBytes(target.toPath()));

        alice.sendFileTransferPermissionRequest(bobId, source.getPath(), "again");
        // bob's events still hold the first request, so the second one is seen only when the count
        // reaches 2.
        TestSupport.await("second request", () -> bob.count("onFileTransferPermissionRequest " + aliceId) == 2, 20000);
        bob.send("file-reject " + aliceId + " " + target.getPath());
        TestSupport.await("rejected", () -> events.has("onFileTransferPermissionResponse " + bobId
                + " " + source.getPath() + " false"), 20000);

        config.setHasFileTransfer(false);
        alice.sendFileTransferPermissionRequest(bobId, source.getPath(), "off");
        TestSupport.await("log 2", () -> events.has("onReceiveLog 2"), 10000);
        TestSupport.leave(alice, events);
    }
}
