/*
 * Robolectric checks of EdgeAutoScroller's edge-held scrolling on a 30-row list and its speed
 * formula, NestedScrollView's accessibility page actions, and ReceiveContentHelper's insertion of
 * clip items. Each test builds its own views; list and scrollView are fields only so the helpers
 * can reach them.
 */
package app.touchscroll;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.graphics.Typeface;
import android.os.Looper;
import android.os.SystemClock;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityNodeInfo.AccessibilityAction;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import androidx.core.view.ContentInfoCompat;
import androidx.core.view.ContentInfoImpl;
import androidx.core.widget.NestedScrollView;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class TouchScrollTest {
    private ListView list;

    /**
     * Down time and event time are both now, at x 10 with no meta state.
     */
    private void touch(int action, float y) {
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 10, y, 0));
    }

    /**
     * Moves the main looper's clock ahead and runs whatever falls due, with no real waiting.
     */
    private void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Rows are 100 px tall, so the offset is the first visible position × 100 plus how far that
     * row sits above the top: position 3 with top -40 gives 340.
     */
    private int scrolled() {
        return list.getFirstVisiblePosition() * 100 - list.getChildAt(0).getTop();
    }

    @Test
    public void edgeTouchScrollsListUntilItsEnd() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        list = new ListView(activity);
        // Thirty rows of 100 px give 3000 px of content; the items are nulls because getView
        // ignores them.
        list.setAdapter(new ArrayAdapter<Object>(activity, 0, new Object[30]) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = new View(parent.getContext());
                row.setLayoutParams(new AbsListView.LayoutParams(-1, 100));
                return row;
            }
        });
        EdgeAutoScroller scroller = new EdgeAutoScroller(list);
        scroller.enabled = true;
        list.setOnTouchListener(scroller);
        activity.setContentView(list);
        idle(100);
        int bottom = list.getHeight() - 5;

        // The middle is away from both edges, and a second held there scrolls nothing.
        touch(MotionEvent.ACTION_DOWN, list.getHeight() / 2f);
        idle(1000);
        assertEquals(0, scrolled());
        touch(MotionEvent.ACTION_UP, list.getHeight() / 2f);

        // A touch 5 px above the bottom moves nothing until tapTimeout has passed.
        touch(MotionEvent.ACTION_DOWN, bottom);
        idle(EdgeAutoScroller.tapTimeout - 10);
        assertEquals(0, scrolled());
        // Robolectric's choreographer advances the clock by a frame at each frame request, so the
        // held touch scrolls on until the list cannot scroll further.
        idle(20);
        assertTrue(scrolled() > 2000);
        assertFalse(scroller.scrolling);
        // Row 29 is the last one, so the scroll stopped because the list reached its end.
        assertEquals(29, list.getLastVisiblePosition());
        touch(MotionEvent.ACTION_UP, bottom);

        // At the end a new edge touch starts nothing: the scroller stays off and the offset is
        // unchanged.
        int atEnd = scrolled();
        touch(MotionEvent.ACTION_DOWN, bottom);
        idle(2000);
        assertFalse(scroller.scrolling);
        assertEquals(atEnd, scrolled());
    }

    /**
     * The xhdpi qualifier pins the density under which these expected speeds hold, within 1e-5.
     */
    @Test
    @Config(qualifiers = "xhdpi")
    public void scrollVelocityFollowsDocumentedExample() {
        EdgeAutoScroller scroller = new EdgeAutoScroller(new ListView(RuntimeEnvironment.getApplication()));
        assertEquals(-0.63f, scroller.computeScrollVelocity(1, 50, 1000, 1000), 1e-5f);
        assertEquals(3.15f, scroller.computeScrollVelocity(1, 990, 1000, 10000), 1e-5f);
    }

    private NestedScrollView scrollView;

    private List<Integer> scrollActions() {
        List<Integer> ids = new ArrayList<>();
        List<Integer> scrolls = Arrays.asList(AccessibilityAction.ACTION_SCROLL_BACKWARD.getId(),
                AccessibilityAction.ACTION_SCROLL_UP.getId(), AccessibilityAction.ACTION_SCROLL_FORWARD.getId(),
                AccessibilityAction.ACTION_SCROLL_DOWN.getId());
        for (AccessibilityAction a : scrollView.createAccessibilityNodeInfo().getActionList()) {
            if (scrolls.contains(a.getId())) ids.add(a.getId());
        }
        return ids;
    }

    @Test
    public void nestedScrollViewOffersAndPerformsPageActions() {
        scrollView = new NestedScrollView(RuntimeEnvironment.getApplication());
        // A 3400 px child in a 1000 px view with 50 px padding top and bottom gives a farthest
        // scroll of 3400 + 100 − 1000 = 2500.
        scrollView.addView(new View(scrollView.getContext()), new FrameLayout.LayoutParams(-1, 3400));
        scrollView.setPadding(0, 50, 0, 50);
        scrollView.measure(View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        scrollView.layout(0, 0, 500, 1000);
        int forward = AccessibilityNodeInfo.ACTION_SCROLL_FORWARD;
        int down = AccessibilityAction.ACTION_SCROLL_DOWN.getId();
        int backward = AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD;
        int up = AccessibilityAction.ACTION_SCROLL_UP.getId();

        assertEquals("android.widget.ScrollView", scrollView.createAccessibilityNodeInfo().getClassName());
        assertEquals(Arrays.asList(forward, down), scrollActions());
        // One page is the height without padding, 1000 − 100 = 900, so forward from 0 lands on
        // 900.
        assertTrue(scrollView.performAccessibilityAction(forward, null));
        assertEquals(900, scrollView.getScrollY());
        assertEquals(Arrays.asList(backward, up, forward, down), scrollActions());
        scrollView.scrollTo(0, 2000);
        // From 2000 a page would reach 2900, so it stops at the 2500 limit; at the end only
        // backward and up remain, and down fails.
        assertTrue(scrollView.performAccessibilityAction(forward, null));
        assertEquals(2500, scrollView.getScrollY());
        assertEquals(Arrays.asList(backward, up), scrollActions());
        assertFalse(scrollView.performAccessibilityAction(down, null));

        // A disabled view offers no scroll actions and refuses them, leaving the position at 2500.
        scrollView.setEnabled(false);
        assertEquals(Arrays.asList(), scrollActions());
        assertFalse(scrollView.performAccessibilityAction(backward, null));
        assertEquals(2500, scrollView.getScrollY());
    }

    private ContentInfoCompat payload(int source, int flags, CharSequence... items) {
        // The first item builds the ClipData with a text/plain description and later items are
        // added to it, so at least one item is needed.
        ClipData clip = new ClipData("c", new String[] {"text/plain"}, new ClipData.Item(items[0]));
        for (int i = 1; i < items.length; i++) clip.addItem(new ClipData.Item(items[i]));
        return new ContentInfoCompat(new ContentInfoImpl(clip, source, flags));
    }

    @Test
    public void receiveContentInsertsClipItems() {
        EditText text = new EditText(RuntimeEnvironment.getApplication());
        text.setText("hello world");
        text.setSelection(6, 11);
        // Null means the whole payload was used; the items are joined with a newline and replace
        // world, leaving the cursor at 6 + 3 = 9.
        assertNull(ReceiveContentHelper.receiveContent(text, payload(0, 0, "A", "B")));
        assertEquals("hello A\nB", text.getText().toString());
        assertEquals(9, text.getSelectionEnd());

        SpannableString bold = new SpannableString("C");
        bold.setSpan(new StyleSpan(Typeface.BOLD), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        text.setText("");
        // Flags 0 keep the bold span, while flag 1 below inserts only the text C.
        ReceiveContentHelper.receiveContent(text, payload(0, 0, bold));
        assertEquals(1, text.getText().getSpans(0, 1, StyleSpan.class).length);
        text.setText("");
        ReceiveContentHelper.receiveContent(text, payload(0, 1, bold));
        assertEquals("C", text.getText().toString());
        assertEquals(0, text.getText().getSpans(0, 1, StyleSpan.class).length);

        // A payload from source 2 comes back as the same object and the text stays C, so none of
        // it was inserted.
        ContentInfoCompat fromSource2 = payload(2, 0, "D");
        assertSame(fromSource2, ReceiveContentHelper.receiveContent(text, fromSource2));
        assertEquals("C", text.getText().toString());
    }
}
