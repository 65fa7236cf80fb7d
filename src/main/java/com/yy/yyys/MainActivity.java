/*
 * Hosts the Flutter UI and adds four native plugins to its engine. On a fresh launch it covers the
 * screen with a native splash overlay. Picture-in-picture mode changes and user-leave hints are
 * forwarded to whatever PiP plugin instance currently exists.
 */
package com.yy.yyys;

import android.os.Bundle;

import com.yy.yyys.ads.SplashOverlay;
import com.yy.yyys.cast.DlnaPlugin;
import com.yy.yyys.player.ExoPlayerPlugin;
import com.yy.yyys.player.PiPPlugin;

import integrity.IntegrityPlugin;

import io.flutter.embedding.android.FlutterActivity;

import kotlin.jvm.internal.Intrinsics;

public final class MainActivity extends FlutterActivity {
    @Override
    public void configureFlutterEngine(io.flutter.embedding.engine.FlutterEngine flutterEngine) {
        Intrinsics.checkNotNullParameter(flutterEngine, "flutterEngine");
        // The superclass setup runs first so the default engine configuration is in place before
        // these plugins are added.
        super.configureFlutterEngine(flutterEngine);
        // 注册插件
        flutterEngine.getPlugins().add(new ExoPlayerPlugin());
        flutterEngine.getPlugins().add(new PiPPlugin());
        flutterEngine.getPlugins().add(new IntegrityPlugin());
        // 注册 DLNA 投屏插件
        flutterEngine.getPlugins().add(new DlnaPlugin());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A non-null bundle means the activity is being recreated, for example after rotation, so
        // the splash is shown only on a fresh start.
        if (savedInstanceState == null) {
            // 显示原生开屏
            new SplashOverlay(this, new SplashFinishAction(this)).show();
        }
    }

    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode, android.content.res.Configuration newConfig) {
        Intrinsics.checkNotNullParameter(newConfig, "newConfig");
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig);
        // The PiP plugin exposes a static current instance that may be null when it isn't
        // attached; both forwarding methods then do nothing.
        PiPPlugin instance = PiPPlugin.Companion.getInstance();
        if (instance != null) {
            instance.onPictureInPictureModeChanged(isInPictureInPictureMode);
        }
    }

    @Override
    public void onUserLeaveHint() {
        super.onUserLeaveHint();
        // Fires when the user sends the activity to the background themselves; the plugin decides
        // what to do with the hint.
        PiPPlugin instance = PiPPlugin.Companion.getInstance();
        if (instance != null) {
            instance.onUserLeaveHint();
        }
    }
}
