/*
 * Runs RemotePeerProcess in a child JVM and talks to it over its standard streams. The constructor
 * starts a java command with the test's class path and properties for app server, room, user and
 * user data. It also starts a daemon thread that copies each stdout line into events, and send
 * writes one command line to stdin. has, count and await search the copied lines by prefix, and
 * close asks the child to quit before killing it.
 */
package sg.com.norreto.skylink.sdk.rtc;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A second SDK client in its own JVM (RemotePeerProcess), in the same network namespace as the
 * test. Its callbacks arrive as lines; commands go to its stdin.
 */
final class RemotePeer implements AutoCloseable {

    final List<String> events = new CopyOnWriteArrayList<String>();
    private final Process process;
    private final PrintWriter commands;

    RemotePeer(String room, String user, String userData) throws Exception {
        // Under surefire the class path comes from its own property, otherwise from
        // java.class.path, so the child can load the same test and SDK classes.
        String classPath = System.getProperty("surefire.test.class.path",
                System.getProperty("java.class.path"));
        List<String> command = new ArrayList<String>();
        command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
        command.add("-cp");
        command.add(classPath);
        command.add("-Drobolectric.usePreinstrumentedJars=false");
        command.add("-D" + SkylinkConnectionService.APP_SERVER_PROPERTY + "=" + TestSupport.startServer());
        command.add("-Dremote.room=" + room);
        command.add("-Dremote.user=" + user);
        command.add("-Dremote.userData=" + userData);
        command.add("org.junit.runner.JUnitCore");
        command.add(RemotePeerProcess.class.getName());
        // The child's stderr is dropped unless SDK_DEBUG is set, in which case it goes to
        // target/<user>.log.
        process = new ProcessBuilder(command).redirectError(System.getenv("SDK_DEBUG") == null ?
                ProcessBuilder.Redirect.DISCARD : ProcessBuilder.Redirect.to(new File("target/" + user + ".log")))
                .start();
        // Autoflush is on, so each println reaches the child at once instead of waiting in a
        // buffer.
        commands = new PrintWriter(process.getOutputStream(), true, StandardCharsets.UTF_8);
        Thread reader = new Thread(() -> {
            try (BufferedReader out = new BufferedReader(
                    new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = out.readLine()) != null) {
                    // Callback lines arrive prefixed with "EV " and are stored without it,
                    // matching Recorder's format. Other output, such as "UNKNOWN" replies, is
                    // stored as is.
                    events.add(line.startsWith("EV ") ? line.substring(3) : line);
                }
            } catch (Exception e) {
                events.add("READ-ERROR " + e);
            }
        });
        // A daemon thread, so its blocked read never keeps the test JVM from exiting.
        reader.setDaemon(true);
        reader.start();
    }

    void send(String command) {
        commands.println(command);
    }

    boolean has(String prefix) {
        return count(prefix) > 0;
    }

    int count(String prefix) {
        return Recorder.count(events, prefix);
    }

    /**
     * Waits, running the test's own main looper, for an event line starting with prefix.
     */
    void await(String prefix, long timeoutMs) {
        // The label is built once, when await is called, so it lists the events seen up to then.
        TestSupport.await("remote " + prefix + " in " + events, () -> has(prefix), timeoutMs);
    }

    @Override
    public void close() throws Exception {
        send("quit");
        // Gives the child ten seconds to disconnect and exit after quit, then kills it.
        if (!process.waitFor(10, java.util.concurrent.TimeUnit.SECONDS)) {
            process.destroyForcibly();
        }
    }
}
