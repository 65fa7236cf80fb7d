/*
 * Robolectric tests that drive the picture-in-picture plugin through MainActivity's engine.
 * Requests go out on "com.cmsapp/pip" and are answered in the reply. Anything the plugin pushes by
 * itself arrives on "com.cmsapp/pip_events" and is collected in events. The ParamsRecorder shadow
 * keeps the last PictureInPictureParams an activity sets, so tests read the ratio, buttons, source
 * hint and auto-enter from it. setUp runs before each test, so every test starts with the feature
 * on and no events, and work posted to the main looper only runs when idle() is called.
 */
package com.yy.yyys.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.PictureInPictureParams;
import android.app.RemoteAction;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Looper;
import android.os.Process;
import android.util.Rational;

import com.yy.yyys.MainActivity;
import com.yy.yyys.R;

import io.flutter.embedding.engine.dart.DartExecutor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/**
 * SDK 35 and the shadow hold for every test here, and the shadow covers every Activity built,
 * NextActivity included.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, shadows = PiPPluginTest.ParamsRecorder.class)
public class PiPPluginTest {
    /** Records the params the activity hands to the system (the host keeps them out of sight). */
    @Implements(Activity.class)
    public static class ParamsRecorder extends ShadowActivity {
        /**
         * Static so tests can read it without looking up the shadow instance; it outlives a test,
         * which is why setUp puts it back to null.
         */
        static PictureInPictureParams last;

        /**
         * It only records and never calls on to the framework, so each call overwrites the one
         * before and nothing else sees the params.
         */
        @Implementation
        protected void setPictureInPictureParams(PictureInPictureParams params) {
            last = params;
        }
    }

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private DartExecutor dart;
    /**
     * Every message on the events channel, in arrival order; tests compare the whole list, so one
     * extra event fails them.
     */
    private final List<Object> events = new ArrayList<>();

    @Before
    public void setUp() {
        ParamsRecorder.last = null;
        setFeature(true);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        AppOpsManager appOps = activity.getSystemService(AppOpsManager.class);
        // Grants the picture-in-picture app-op to this app's uid and package, so checks on that op
        // pass.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_PICTURE_IN_PICTURE, Process.myUid(),
                activity.getPackageName(), AppOpsManager.MODE_ALLOWED);
        dart = activity.getFlutterEngine().getDartExecutor();
        // Subscribed before any test body runs, so no event sent during a test is missed.
        dart.listen("com.cmsapp/pip_events", null, events::add);
    }

    private void setFeature(boolean on) {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, on);
    }

    /**
     * Builds the arguments from alternating key and value pairs: call("x", "a", 1) sends {a=1} and
     * no pairs send an empty map. A repeated key keeps its last value, and an odd count throws
     * ArrayIndexOutOfBoundsException. The asserts require each method to be handled and answered
     * before invokeMethod returns.
     */
    private Object call(String method, Object... keyValues) {
        Map<String, Object> args = new java.util.HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            args.put((String) keyValues[i], keyValues[i + 1]);
        }
        DartExecutor.Reply reply = dart.invokeMethod("com.cmsapp/pip", method, args);
        assertTrue(reply.done);
        assertFalse(reply.notImplemented);
        return reply.value;
    }

    /**
     * Resource ids of the button icons in order; it throws if no params were recorded yet, and
     * Icon.getResId throws for an icon that is not a resource.
     */
    private List<Integer> buttonIcons() {
        List<Integer> icons = new ArrayList<>();
        for (RemoteAction action : ParamsRecorder.last.getActions()) {
            icons.add(action.getIcon().getResId());
        }
        return icons;
    }

    /**
     * Runs what is queued on the main looper, so button broadcasts and events posted by the plugin
     * are handled before the asserts.
     */
    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void enterPipWithFeatureEntersWithClampedRatioAndButtons() {
        assertEquals(true, call("isSupported"));
        call("setPlayingState", "isPlaying", true);
        assertEquals(true, call("enterPip", "aspectRatioWidth", 500, "aspectRatioHeight", 100));
        assertTrue(activity.isInPictureInPictureMode());
        assertEquals(true, call("isInPipMode"));
        // 500:100 is 5.0, wider than the 2.39:1 limit Android sets for PiP ratios, so it is
        // clamped to 239/100.
        assertEquals(new Rational(239, 100), ParamsRecorder.last.getAspectRatio());
        // isPlaying was set true, so the middle button offers pause.
        assertEquals(List.of(R.drawable.ic_pip_rewind, R.drawable.ic_pip_pause, R.drawable.ic_pip_forward),
                buttonIcons());
        // A video size keeps its ratio.
        call("setAspectRatio", "width", 1920, "height", 1080);
        // 1920:1080 is about 1.78, inside the allowed range, so it is kept and equals 16/9 once
        // reduced.
        assertEquals(new Rational(16, 9), ParamsRecorder.last.getAspectRatio());
    }

    @Test
    public void enterPipWithPixelSizeKeepsItsRatio() {
        assertEquals(true, call("enterPip", "aspectRatioWidth", 1080, "aspectRatioHeight", 1920));
        // 1080:1920 is 0.5625, above the 1:2.39 minimum of about 0.418, so it is kept as 9/16.
        assertEquals(new Rational(9, 16), ParamsRecorder.last.getAspectRatio());
    }

    @Test
    public void enterPipWithoutFeatureReturnsFalse() {
        // Turned off after setUp built the activity; both answers become false, so the plugin
        // reads the feature when called rather than once at start.
        setFeature(false);
        assertEquals(false, call("isSupported"));
        assertEquals(false, call("enterPip", "aspectRatioWidth", 16, "aspectRatioHeight", 9));
        assertFalse(activity.isInPictureInPictureMode());
    }

    @Test
    public void playButtonSendsPipControlAndFlipsMiddleButton() throws Exception {
        // No arguments and no setPlayingState, so playback counts as stopped and the middle button
        // offers play.
        call("enterPip");
        assertEquals(R.drawable.ic_pip_play, (int) buttonIcons().get(1));
        // Fires the middle button's PendingIntent as the system would; idle() then lets the
        // receiver handle it.
        ParamsRecorder.last.getActions().get(1).getActionIntent().send();
        idle();
        // Exactly one event, and the buttons are rebuilt so the middle one now offers pause.
        assertEquals(List.of(Map.of("type", "pipControl", "action", "play")), events);
        assertEquals(R.drawable.ic_pip_pause, (int) buttonIcons().get(1));
    }

    @Test
    public void emptySourceRectHintClearsHint() {
        call("setSourceRectHint", "left", 0, "top", 10, "right", 160, "bottom", 100);
        assertEquals(new Rect(0, 10, 160, 100), ParamsRecorder.last.getSourceRectHint());
        // An all-zero rectangle counts as no hint and clears the earlier one, so the params carry
        // null.
        call("setSourceRectHint", "left", 0, "top", 0, "right", 0, "bottom", 0);
        assertNull(ParamsRecorder.last.getSourceRectHint());
    }

    @Test
    public void userLeaveWhilePlayingWithAutoEnterSetsAutoEnterParams() {
        call("setAutoEnter", "enabled", true);
        call("setPlayingState", "isPlaying", true);
        // Cleared so the assert sees only params set in answer to userLeaving, which drives the
        // activity's onUserLeaveHint.
        ParamsRecorder.last = null;
        controller.userLeaving();
        assertTrue(ParamsRecorder.last.isAutoEnterEnabled());
    }

    /** The activity after a configuration change; it records the receivers registered with it. */
    public static class NextActivity extends Activity {
        final List<IntentFilter> filters = new ArrayList<>();

        /**
         * Only this three-argument form is recorded; it passes on to Activity, so the receiver
         * really is registered.
         */
        @Override
        public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter, int flags) {
            filters.add(filter);
            return super.registerReceiver(receiver, filter, flags);
        }
    }

    @Test
    public void configChangeMovesTheButtonReceiverToTheNewActivity() {
        PiPPlugin plugin = PiPPlugin.Companion.getInstance();
        NextActivity next = Robolectric.buildActivity(NextActivity.class).setup().get();
        // Detaching and then reattaching with next as the activity must move the plugin's button
        // receiver onto next.
        plugin.onDetachedFromActivityForConfigChanges();
        plugin.onReattachedToActivityForConfigChanges(() -> next);
        assertTrue(next.filters.get(0).hasAction("com.cmsapp.pip.ACTION_PLAY"));
        // One receiver in the whole application means the one on the old activity was removed, not
        // left beside the new one.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().size());
    }

    @Test
    public void pipModeChangeSendsPipModeChanged() {
        // Called directly, as the framework would on a mode change; idle() lets any posted work
        // run before the list is checked.
        activity.onPictureInPictureModeChanged(true, new Configuration());
        idle();
        assertEquals(List.of(Map.of("type", "pipModeChanged", "isInPipMode", true)), events);
    }
}
