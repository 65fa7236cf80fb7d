// Stand-in for the Flutter embedding (the engine is a host that is not served here): an Activity
// that makes an engine, lets the subclass register plugins and attaches the activity-aware ones.
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;

import io.flutter.embedding.engine.FlutterEngine;

public class FlutterActivity extends Activity {
    private FlutterEngine flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterEngine = new FlutterEngine(this);
        setContentView(new FlutterView(this));
        configureFlutterEngine(flutterEngine);
        flutterEngine.getPlugins().attachToActivity(this);
    }

    public void configureFlutterEngine(FlutterEngine flutterEngine) {
    }

    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only resume and memory trim reach the engine. Pause, stop and the lifecycle messages
        // that Flutter's activity sends to Dart are left out.
        flutterEngine.getRenderer().onResume();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        flutterEngine.getRenderer().onTrimMemory(level);
    }

    @Override
    protected void onDestroy() {
        flutterEngine.getPlugins().detachFromActivity();
        flutterEngine.destroy();
        super.onDestroy();
    }
}
