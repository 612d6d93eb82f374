package sg.com.norreto.skylink.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Hosts ExampleActivity under Robolectric (run it with JUnitCore): user, room and run time come
 * from the system properties example.user, example.room and example.seconds.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleLauncher {

    @Test
    public void run() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExampleActivity.class)
                .putExtra("user", System.getProperty("example.user", "alice"))
                .putExtra("room", System.getProperty("example.room", "example"));
        ActivityController<ExampleActivity> activity = Robolectric.buildActivity(ExampleActivity.class, intent).setup();
        runMainLooper(Long.getLong("example.seconds", 40) * 1000);
        activity.pause().stop().destroy();
        runMainLooper(3000);
    }

    /** Runs the main looper for ms of real time, its clock following real time. */
    private static void runMainLooper(long ms) throws InterruptedException {
        long last = System.currentTimeMillis();
        long end = last + ms;
        while (last < end) {
            Thread.sleep(10);
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
        }
    }
}
