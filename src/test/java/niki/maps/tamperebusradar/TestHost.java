/*
 * Static helpers shared by the Robolectric tests: serve starts StubServer and points the system
 * properties stub.vehicles and stub.lines at two files in a per-test folder, and write fills those
 * files. prefs opens the MyPreferencesTest preferences, and until waits for main-looper work. Each
 * serve call resets the file fields, so serve must run before write.
 */
package niki.maps.tamperebusradar;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import host.StubServer;

/** What the tests share: the stand-in server's files, the app's preferences and waiting. */
final class TestHost {
    static File vehicles;
    static File lines;

    static void serve(File folder) throws Exception {
        StubServer.start();
        vehicles = new File(folder, "vehicles.txt");
        lines = new File(folder, "lines.txt");
        System.setProperty("stub.vehicles", vehicles.getPath());
        System.setProperty("stub.lines", lines.getPath());
    }

    static void write(File file, String... fileLines) throws Exception {
        Files.write(file.toPath(), Arrays.asList(fileLines));
    }

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("MyPreferencesTest", 0);
    }

    /** Runs the main looper until the condition holds, as the app's threads post to it. */
    static void until(BooleanSupplier condition) throws InterruptedException {
        // 400 rounds with 50 ms sleeps allow about 20 seconds, plus idle time, before the wait
        // fails.
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(50);
        }
        fail("Timed out");
    }
}
