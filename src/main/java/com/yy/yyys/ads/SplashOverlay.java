/*
 * A native splash covers the Flutter view until it is dismissed. show() makes the window
 * edge-to-edge, lays a full-screen FrameLayout over android.R.id.content, starts a 2000 ms timeout
 * on a main-thread Handler and posts follow-up work on the content view. The static helpers are
 * entry points for the task runnables and all end in finish(). The hasFinished guard in finish()
 * lets only the first trigger act. finish() cancels the timeout, restores the system bars, slides
 * the overlay off to the left (or drops it at once if it has no width), removes it and then calls
 * onFinish.
 */
package com.yy.yyys.ads;

import tasks.ViewTask;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewPropertyAnimator;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;

import bars.CutoutHelper;
import bars.EdgeToEdgeHelper;
import bars.SystemBarsHelper;

import support.InsetsHelper;
import support.SplashTask;

/** 开屏覆盖层：添加到 content 视图上的全屏 View */
public final class SplashOverlay {
    public static final Companion Companion = new Companion(null);
    private static final String TAG = "SplashOverlay";
    // 最短显示时间（毫秒）
    private static final long MIN_DISPLAY_TIME = 500;
    // 最长显示时间（毫秒），超时后自动关闭开屏
    private static final long MAX_DISPLAY_TIME = 2000;
    private final Activity activity;
    /**
     * Called after the overlay has been detached, either directly in finish() or from
     * removeAfterAnimation.
     */
    private final Function0 onFinish;
    private FrameLayout overlay;
    /**
     * Bound to the main looper so the timeout and delayed finishes run on the UI thread, where
     * views may be changed.
     */
    private final Handler handler;
    /**
     * Set at the start of show(); finishAfterMinTime measures elapsed time from it.
     */
    private long startTime;
    /**
     * Never reset, so each instance can be shown and finished only once.
     */
    private boolean hasFinished;
    // 超时 Runnable，最长显示 MAX_DISPLAY_TIME 后自动关闭
    private final Runnable maxTimeoutRunnable;

    public SplashOverlay(Activity activity, Function0 onFinish) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        Intrinsics.checkNotNullParameter(onFinish, "onFinish");
        this.activity = activity;
        this.onFinish = onFinish;
        this.handler = new Handler(Looper.getMainLooper());
        // Kept as a single instance so finish() can cancel exactly this runnable with
        // removeCallbacks.
        this.maxTimeoutRunnable = new SplashTask(this, 0);
    }

    // 内容视图首次布局后，再延迟 100 毫秒检查最短显示时间
    public static void scheduleReadyCheck(ViewGroup group, SplashOverlay splash) {
        // Posting through the view puts the check on that view's message queue rather than the
        // Handler.
        group.postDelayed(new SplashTask(splash, 1), 100L);
    }

    // 滑出动画结束后移除开屏 View 并回调
    public static void removeAfterAnimation(FrameLayout layout, SplashOverlay splash) {
        // The parent may already be gone; the null check skips removal, but onFinish is still
        // invoked.
        ViewParent parent = layout.getParent();
        ViewGroup group = parent instanceof ViewGroup ? (ViewGroup) parent : null;
        if (group != null) {
            group.removeView(layout);
        }
        splash.overlay = null;
        splash.onFinish.invoke();
    }

    // 未满最短显示时间则延迟关闭，否则立即关闭
    public static void finishAfterMinTime(SplashOverlay splash) {
        // Example: if started at t=1000 and called at t=1300, remaining is 200 and finish runs 200
        // ms later; if called at t=1600, remaining is -100 and finish runs now.
        long remaining = MIN_DISPLAY_TIME - (System.currentTimeMillis() - splash.startTime);
        if (remaining > 0L) {
            splash.handler.postDelayed(new SplashTask(splash, 2), remaining);
            return;
        }
        splash.finish();
    }

    /**
     * Several triggers can reach finish(); the hasFinished guard makes every call after the first
     * a no-op.
     */
    public static void finishOnTimeout(SplashOverlay splash) {
        splash.finish();
    }

    public static void finishDelayed(SplashOverlay splash) {
        splash.finish();
    }

    public void show() {
        startTime = System.currentTimeMillis();
        setFullScreen();
        int statusBarHeight = getStatusBarHeight();
        int navigationBarHeight = getNavigationBarHeight();
        FrameLayout frameLayout = new FrameLayout(activity);
        try {
            // getIdentifier returns 0 when the name doesn't exist, which drives the fallback from
            // "splash" to "launch_background" and then to plain black.
            int drawableId = activity.getResources().getIdentifier("splash", "drawable", activity.getPackageName());
            if (drawableId == 0) {
                drawableId = activity.getResources().getIdentifier("launch_background", "drawable", activity.getPackageName());
            }
            if (drawableId != 0) {
                frameLayout.setBackgroundResource(drawableId);
            } else {
                frameLayout.setBackgroundColor(Color.BLACK);
            }
        } catch (Throwable th) {
            frameLayout.setBackgroundColor(Color.BLACK);
        }
        // Without inset padding, the background image fills the whole overlay, including the area
        // behind the bars.
        frameLayout.setFitsSystemWindows(false);
        this.overlay = frameLayout;
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        // Negative margins stretch the overlay past content by the bar heights. Example: a 72 px
        // status bar and a 126 px navigation bar make it 198 px taller, covering both bar areas.
        layoutParams.topMargin = -statusBarHeight;
        layoutParams.bottomMargin = -navigationBarHeight;
        ViewGroup contentView = activity.findViewById(android.R.id.content);
        // The overlay is added last and then brought to front so it draws above the Flutter view
        // inside content.
        contentView.addView(this.overlay, layoutParams);
        FrameLayout frameLayout2 = this.overlay;
        if (frameLayout2 != null) {
            frameLayout2.bringToFront();
        }
        // ===== 最长显示超时保护 =====
        // 启动后最多 MAX_DISPLAY_TIME 毫秒关闭开屏
        handler.postDelayed(maxTimeoutRunnable, MAX_DISPLAY_TIME);
        // This follow-up is queued on the content view after the overlay has been attached to it.
        contentView.post(new ViewTask(24, contentView, this));
    }

    /**
     * 关闭开屏，防止重复调用
     */
    private void finish() {
        // 防止重复调用 finish
        if (hasFinished) {
            return;
        }
        // Set before any other work so re-entry from the timeout or a delayed task returns at
        // once.
        hasFinished = true;
        
        // 移除超时回调
        handler.removeCallbacks(maxTimeoutRunnable);
        
        // 恢复系统栏可见性
        restoreSystemBars();
        FrameLayout frameLayout = this.overlay;
        // A width of 0 means the overlay was never laid out, so a slide of -width would move
        // nothing; it is removed at once instead.
        if (frameLayout == null || frameLayout.getWidth() <= 0) {
            // 直接移除开屏 View
            FrameLayout frameLayout2 = this.overlay;
            if (frameLayout2 != null) {
                android.view.ViewParent parent = frameLayout2.getParent();
                ViewGroup viewGroup = parent instanceof ViewGroup ? (ViewGroup) parent : null;
                if (viewGroup != null) {
                    viewGroup.removeView(frameLayout2);
                }
            }
            this.overlay = null;
            this.onFinish.invoke();
        } else {
            FrameLayout frameLayout3 = this.overlay;
            Intrinsics.checkNotNull(frameLayout3);
            // Translating by the negative width moves it fully past the left edge; for example,
            // 1080 px wide slides to -1080 over 300 ms.
            ViewPropertyAnimator translationX = frameLayout3.animate().translationX(-frameLayout3.getWidth());
            Intrinsics.checkNotNullExpressionValue(translationX, "translationX(...)");
            // The end action runs only when the animation completes, so the overlay stays attached
            // and onFinish waits during the slide.
            translationX.setDuration(300L).setInterpolator(new AccelerateDecelerateInterpolator()).withEndAction(new ViewTask(25, frameLayout3, this)).start();
        }
    }

    /**
     * 恢复系统栏可见性（状态栏、导航栏）
     */
    private void restoreSystemBars() {
        // Any failure is swallowed so finish() still removes the overlay and calls onFinish.
        try {
            Window window = activity.getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            int sdkInt = Build.VERSION.SDK_INT;
            // Three paths by API level: 35 and up, 30 to 34, and older devices using legacy
            // visibility flags.
            if (sdkInt >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                SystemBarsHelper.restoreForApi35(window);
            } else if (sdkInt >= Build.VERSION_CODES.R) {
                SystemBarsHelper.restoreForApi30(window);
            } else {
                View decorView = window.getDecorView();
                // OR-ing keeps existing visibility bits and adds the layout-behind-bars flags.
                decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            }
            // Transparent bars let content drawn behind them show through once they reappear.
            window.setStatusBarColor(Color.TRANSPARENT);
            window.setNavigationBarColor(Color.TRANSPARENT);
            if (sdkInt >= Build.VERSION_CODES.R) {
                WindowInsetsController insetsController = window.getInsetsController();
                if (insetsController != null) {
                    // Brings back both bars in case they were hidden while the splash was up.
                    insetsController.show(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
                    InsetsHelper.configure(insetsController);
                }
            } else {
                // Unlike the branch above, this sets the layout flags alone and replaces any other
                // visibility bits.
                window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            }
        } catch (Throwable e) {
            // 忽略异常
        }
    }

    private void setFullScreen() {
        Window window = activity.getWindow();
        // The bar colours set next only take effect when the window draws its own system bar
        // backgrounds.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.TRANSPARENT);
        window.setNavigationBarColor(Color.TRANSPARENT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // On API 28 and up, the window may also extend into a display cutout so the splash
            // reaches the screen edge.
            CutoutHelper.extendIntoCutout(window.getAttributes());
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            EdgeToEdgeHelper.layoutBehindBars(window);
        } else {
            // These flags lay content out behind the bars without hiding them.
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
    }

    private int getStatusBarHeight() {
        Resources resources = activity.getResources();
        // Reads the platform's own dimension; when it is missing, 0 is returned and no negative
        // margin is applied.
        int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            return activity.getResources().getDimensionPixelSize(resourceId);
        }
        return 0;
    }

    private int getNavigationBarHeight() {
        Resources resources = activity.getResources();
        int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        if (resourceId > 0) {
            return activity.getResources().getDimensionPixelSize(resourceId);
        }
        return 0;
    }

    /**
     * Holds no state or methods beyond its constructors.
     */
    public static final class Companion {
        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        private Companion() {
        }
    }
}
