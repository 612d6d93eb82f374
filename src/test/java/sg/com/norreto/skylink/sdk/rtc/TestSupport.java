package sg.com.norreto.skylink.sdk.rtc;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.function.BooleanSupplier;

/**
 * Runs the main looper while waiting, and starts the stand-in server once per JVM.
 */
final class TestSupport {

    private static Process server;

    private TestSupport() {
    }

    /**
     * Runs the main looper until the condition holds, failing after timeoutMs.
     */
    static void await(String what, BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("Timed out waiting for " + what);
            }
            pump(20);
        }
    }

    static void pump(long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        } while (System.currentTimeMillis() < end);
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
