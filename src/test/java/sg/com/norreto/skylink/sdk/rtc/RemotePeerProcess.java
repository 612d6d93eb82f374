/*
 * Drives the second SDK client from inside a JUnit run in a child JVM. run attaches a Recorder
 * that prints each callback line, initialises the connection, waits for it and joins the room
 * named by the remote.* properties. A reader thread then moves stdin lines into a queue, and the
 * main loop alternates TestSupport.pump with polling that queue, turning each line into one SDK
 * call. bytes supplies the shared test payload, so both JVMs can build the same expected bytes.
 */
package sg.com.norreto.skylink.sdk.rtc;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The second SDK client of the tests, run in its own JVM by RemotePeer through JUnitCore. It
 * joins the room given in system properties, prints every callback as "EV ..." and carries out
 * the commands it reads from stdin.
 */
@RunWith(RobolectricTestRunner.class)
public class RemotePeerProcess {

    /**
     * Test data of the given length, the same in every JVM.
     */
    static byte[] bytes(int length) {
        byte[] data = new byte[length];
        for (int i = 0; i < length; i++) {
            // Each byte depends only on its index, so the content depends only on length; for
            // example, i = 9 gives 279 % 251 = 28.
            data[i] = (byte) (i * 31 % 251);
        }
        return data;
    }

    @Test
    public void run() throws Exception {
        TestSupport.pump(0);
        final SkylinkConnection connection = SkylinkConnection.getInstance();
        // Each line goes to stdout as "EV <line>", which RemotePeer strips back to the Recorder
        // format.
        Recorder recorder = new Recorder(line -> System.out.println("EV " + line));
        recorder.listenTo(connection);
        connection.init("testKey", TestSupport.config(), RuntimeEnvironment.getApplication());
        TestSupport.await("init", SkylinkConnection::isInitialized, 30000);
        String room = System.getProperty("remote.room");
        String user = System.getProperty("remote.user");
        connection.connectToRoom(user, room, System.getProperty("remote.userData"));

        // Commands are read on their own thread; the end of stdin (the test is gone) ends this JVM.
        BlockingQueue<String> commands = new LinkedBlockingQueue<String>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    commands.add(line);
                }
            } catch (Exception e) {
                // Ending anyway.
            }
            // Also queued after a read failure, so the loop always gets a quit and disconnects.
            commands.add("quit");
        });
        reader.setDaemon(true);
        reader.start();
        while (true) {
            // poll is used instead of a blocking take, so pump runs on every pass even when no
            // command is waiting.
            TestSupport.pump(20);
            String line = commands.poll();
            if (line == null) {
                continue;
            }
            // At most three parts, so the text keeps its spaces: "server abc hi there" gives peer
            // abc and text "hi there". A peer of "*", or no peer at all, becomes null.
            String[] command = line.split(" ", 3);
            String peer = command.length > 1 && !"*".equals(command[1]) ? command[1] : null;
            String text = command.length > 2 ? command[2] : null;
            switch (command[0]) {
                case "quit":
                    connection.disconnectFromRoom();
                    TestSupport.pump(500);
                    System.exit(0);
                    return;
                case "server":
                    connection.sendServerMessage(peer, text);
                    break;
                case "p2p":
                    connection.sendP2PMessage(peer, text);
                    break;
                case "userdata":
                    // The second word is taken as is, so only one word of user data is sent and
                    // "*" is not turned into null.
                    connection.sendLocalUserData(command[1]);
                    break;
                case "data":
                    // The text is read as a length, and bytes of that length are sent, so the test
                    // can rebuild the expected payload.
                    connection.sendData(peer, bytes(Integer.parseInt(text)));
                    break;
                case "file-accept":
                    connection.sendFileTransferPermissionResponse(peer, text, true);
                    break;
                case "file-reject":
                    connection.sendFileTransferPermissionResponse(peer, text, false);
                    break;
                case "userinfo":
                    UserInfo info = connection.getUserInfo(peer);
                    // Printed straight to stdout with the "EV " prefix, so RemotePeer records it
                    // like a callback line.
                    System.out.println("EV userinfo " + peer + " " + info.isAudioMuted() + " " +
                            info.isVideoMuted() + " " + info.getUserData());
                    break;
                case "lock":
                    connection.lockRoom();
                    break;
                case "unlock":
                    connection.unlockRoom();
                    break;
                default:
                    System.out.println("UNKNOWN " + command[0]);
            }
        }
    }
}
