package sg.com.norreto.skylink.sdk.rtc;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Runs the main looper while waiting, and starts the stand-in server once per JVM.
 */
final class TestSupport {

    /**
     * The room of the tests, where the second client, bob, stays for the whole run.
     */
    static final String ROOM = "room" + System.nanoTime();

    private static Process server;
    private static RemotePeer bob;

    static {
        // SDK_DEBUG=1 prints the SDK's debug logs (to stderr) while testing.
        if (System.getenv("SDK_DEBUG") != null) {
            System.setProperty("SdkAdvancedOption)!", "true");
            org.robolectric.shadows.ShadowLog.stream = System.err;
        }
    }

    private TestSupport() {
    }

    /**
     * Runs the main looper until the condition holds, failing after timeoutMs.
     */
    static void await(String what, BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                if (System.getenv("SDK_DEBUG") != null) {
                    Thread.getAllStackTraces().forEach((thread, stack) -> {
                        System.err.println("THREAD " + thread.getName());
                        for (StackTraceElement element : stack) {
                            System.err.println("    at " + element);
                        }
                    });
                }
                fail("Timed out waiting for " + what + (current == null ? "" : "; events: " + current.events));
            }
            pump(20);
        }
    }

    private static long lastPump = System.currentTimeMillis();

    /**
     * Runs the main looper for ms of real time, moving its clock on with real time so that
     * delayed posts run when they are due.
     */
    static void pump(long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(0, now - lastPump)));
            lastPump = now;
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        } while (System.currentTimeMillis() < end);
    }

    /**
     * The recorder of the test running, whose events a timeout shows.
     */
    private static Recorder current;

    /**
     * Leaves any room, then runs init again with the config, the recorder as every listener.
     */
    static SkylinkConnection initialise(SkylinkConfig config, Recorder recorder) {
        current = recorder;
        SkylinkConnection connection = SkylinkConnection.getInstance();
        if (connection.getSkylinkState() != SkylinkConnection.SkylinkState.DISCONNECTED) {
            connection.disconnectFromRoom();
            await("disconnect", () -> connection.getSkylinkState() ==
                    SkylinkConnection.SkylinkState.DISCONNECTED, 20000);
        }
        // Callbacks still on their way belong to the listeners of before.
        pump(300);
        SkylinkConnection.setInitialized(false);
        recorder.listenTo(connection);
        connection.init("testKey", config, RuntimeEnvironment.getApplication());
        await("init", SkylinkConnection::isInitialized, 20000);
        return connection;
    }

    /**
     * A config with peer messaging, data and file transfer on.
     */
    static SkylinkConfig config() {
        SkylinkConfig config = new SkylinkConfig();
        config.setHasPeerMessaging(true);
        config.setHasDataTransfer(true);
        config.setHasFileTransfer(true);
        return config;
    }

    /**
     * Bob: the second SDK client, started once and kept in ROOM.
     */
    static synchronized RemotePeer bob() throws Exception {
        if (bob == null) {
            bob = new RemotePeer(ROOM, "bob", "bob-data");
            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                try {
                    bob.close();
                } catch (Exception e) {
                    // Ending anyway.
                }
            }));
        }
        return bob;
    }

    /**
     * Connects our client as "alice" to ROOM and waits until she and bob have met and opened
     * their data channel.
     *
     * @return bob's Peer id.
     */
    static String meetBob(SkylinkConnection alice, Recorder events, String userData) throws Exception {
        RemotePeer bob = bob();
        alice.connectToRoom("alice", ROOM, userData);
        await("connect", () -> events.has("onConnect true"), 30000);
        String aliceId = alice.getPeerId();
        await("bob joins", () -> events.has("onRemotePeerJoin "), 90000);
        String bobId = events.events.stream().filter(e -> e.startsWith("onRemotePeerJoin "))
                .findFirst().get().split(" ")[1];
        await("data channel", () -> events.has("onOpenDataConnection " + bobId), 30000);
        bob.await("onOpenDataConnection " + aliceId, 30000);
        return bobId;
    }

    /**
     * Leaves the room and waits for the disconnect callback.
     */
    static void leave(SkylinkConnection alice, Recorder events) {
        int disconnects = events.count("onDisconnect");
        alice.disconnectFromRoom();
        await("disconnect", () -> events.count("onDisconnect") > disconnects, 20000);
    }

    /**
     * Starts stubs/server (once) and points the SDK's App Server setting at it.
     */
    static synchronized String startServer() throws Exception {
        if (server == null) {
            File dir = new File(System.getProperty("standin.server.dir", "stubs/server"));
            server = new ProcessBuilder("node", "server.js", "--port", "0").directory(dir)
                    .redirectError(ProcessBuilder.Redirect.INHERIT).start();
            String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
            if (line == null || !line.startsWith("listening on ")) {
                fail("The stand-in server did not start: " + line);
            }
            System.setProperty(SkylinkConnectionService.APP_SERVER_PROPERTY,
                    "http://127.0.0.1:" + line.substring("listening on ".length()).trim() + "/api/");
            Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        }
        return System.getProperty(SkylinkConnectionService.APP_SERVER_PROPERTY);
    }
}
