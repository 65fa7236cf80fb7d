package com.yy.yyys.start;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.ViewGroup;

import com.yy.yyys.App;
import com.yy.yyys.MainActivity;
import com.yy.yyys.cast.DlnaDiscovery;
import com.yy.yyys.cast.standin.StandInRenderers;

import io.flutter.embedding.engine.dart.DartExecutor;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The start (not a test): boots the app under Robolectric as Android would (App from the manifest,
 * then MainActivity through its lifecycle) and plays the Dart side from a file, one step a line:
 * <pre>
 *   call CHANNEL METHOD [JSON]   call a method, print the reply when it comes
 *   listen CHANNEL [JSON]        listen on an event channel, print each event
 *   wait MS                      let MS milliseconds pass while the main looper runs
 * </pre>
 * Lines starting with # are skipped.
 */
public final class StartApp {
    private static final String ARGS_PROP = "com.yy.yyys.start.args";

    public static void main(String[] args) throws Exception {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        // The arguments are joined with newlines and split again in run, where args[0] is the
        // script path.
        System.setProperty(ARGS_PROP, String.join("\n", args));
        // Only Sandboxed.run is run; anything it throws comes back as a Failure in the Result.
        Result result = new JUnitCore().run(Request.method(Sandboxed.class, "run"));
        for (Failure f : result.getFailures()) {
            System.err.println(f.getTrace());
        }
        System.out.flush();
        // Robolectric's main looper thread never ends, so the JVM is ended here.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * The runner builds the manifest's App in an SDK 35 sandbox before run starts.
     */
    @RunWith(RobolectricTestRunner.class)
    @Config(sdk = 35)
    public static class Sandboxed {
        @Test
        public void run() throws Exception {
            App app = (App) RuntimeEnvironment.getApplication();
            System.out.println("app started: " + app.getClass().getName() + ", ad platform " + App.platform);
            // The device's PiP feature is the host's: the start runs as a device that has it.
            shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true);
            // setup() runs create, start, resume and visible, so the Flutter engine exists below.
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            System.out.println("activity resumed: " + activity.getClass().getName());
            // The native splash lies over the Flutter view until it slides out (at most 2 s).
            ViewGroup content = activity.findViewById(android.R.id.content);
            // Each pass lets 10 ms go by, so 300 passes give about 3 s, which is past the splash's
            // 2 s limit; one child left means the splash is gone.
            for (int i = 0; i < 300 && content.getChildCount() > 1; i++) {
                runFor(10);
            }
            System.out.println(content.getChildCount() == 1 ? "splash gone" : "splash still shown");
            DartExecutor dart = activity.getFlutterEngine().getDartExecutor();
            // The DLNA TVs are stand-ins on loopback (fixed ports); discovery's SSDP search goes to them.
            DlnaDiscovery.ssdpTarget = new StandInRenderers(18900, 18901, "客厅电视", "卧室电视").ssdpAddress();
            String[] args = System.getProperty(ARGS_PROP, "").split("\n");
            for (String line : Files.readAllLines(Paths.get(args[0]))) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                // A limit of 4 keeps JSON with spaces whole: call ch m {"a": 1} splits into call,
                // ch, m and {"a": 1}.
                String[] step = line.split("\\s+", 4);
                switch (step[0]) {
                    case "call":
                        // The label is copied for the callback, which may run during a later step.
                        String label = step[1] + " " + step[2];
                        dart.invokeMethod(step[1], step[2], step.length > 3 ? parse(step[3]) : null,
                                reply -> System.out.println("reply " + label + " -> " + reply));
                        break;
                    case "listen":
                        // The JSON for listen is the third field, hence the split with a limit of
                        // 3.
                        String[] listen = line.split("\\s+", 3);
                        dart.listen(listen[1], listen.length > 2 ? parse(listen[2]) : null,
                                event -> System.out.println("event " + listen[1] + " -> " + event));
                        break;
                    case "wait":
                        runFor(Long.parseLong(step[1]));
                        break;
                    default:
                        throw new IllegalArgumentException("Unknown step: " + line);
                }
            }
            // A last 100 ms lets replies to the final steps arrive before main exits.
            runFor(100);
        }
    }

    /** Lets real and looper time pass together, so work on other threads can come back. */
    static void runFor(long millis) throws InterruptedException {
        // Example: runFor(25) takes about three slices, each idling the looper 10 ms and sleeping
        // 10 ms so other threads can post back; runFor(0) runs none.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }

    /** JSON as Dart's codec would hand it over: maps, lists, numbers, booleans, strings, null. */
    static Object parse(String json) throws Exception {
        return toDart(new JSONTokener(json).nextValue());
    }

    /**
     * Objects become HashMaps and arrays become ArrayLists, converted at every level; key order is
     * not kept.
     */
    private static Object toDart(Object value) throws Exception {
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            Map<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, toDart(object.get(key)));
            }
            return map;
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(toDart(array.get(i)));
            }
            return list;
        }
        // NULL becomes null; numbers, booleans and strings pass through as the tokener read them.
        return value == JSONObject.NULL ? null : value;
    }
}
