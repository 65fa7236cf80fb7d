/*
 * Reads the bundled ad config JSON at startup, stores its "platform" value in a static field, and
 * then looks for an appId. The appId comes first from the Flutter shared-preferences cache and
 * otherwise from the same asset. When the platform is not "none" and a non-empty appId is found,
 * it starts the matching ad SDK through reflection. Every read and the reflective call swallow all
 * failures, so a missing file, bad JSON or absent SDK class only means no ad SDK is started.
 */
package com.yy.yyys;

import kotlin.io.TextStreamsKt;
import kotlin.jvm.internal.Intrinsics;

import org.json.JSONObject;

public final class App extends android.app.Application {
    // 当前广告平台
    public static String platform = "none";
    
    @Override
    public void onCreate() {
        super.onCreate();

        // 读取配置文件
        JSONObject config;
        try {
            java.io.InputStream is = getAssets().open("flutter_assets/assets/config/ad_config.json");
            java.io.BufferedReader reader = new java.io.BufferedReader(new java.io.InputStreamReader(is));
            String json = TextStreamsKt.readText(reader);
            reader.close();
            is.close();
            config = new JSONObject(json);
        } catch (Throwable e) {
            // An empty object makes optString below fall back to "none", so a broken or missing
            // asset ends onCreate without any SDK work.
            config = new JSONObject();
        }

        // 检查是否配置了广告平台
        String p = config.optString("platform", "none");
        Intrinsics.checkNotNullExpressionValue(p, "optString(...)");
        platform = p;
        String appId = null;
        // Only "none" stops here; any other value, even an unknown one, still goes through the
        // appId lookup.
        if (p.equals("none")) {
            return;
        }

        // 从SharedPreferences缓存中读取appId
        try {
            // The file name and the "flutter." key prefix match what Flutter's shared_preferences
            // plugin uses, so this reads a value the Dart side saved under "ad_config_cache"; a
            // cached appId takes priority over the bundled one.
            String cachedJson = getSharedPreferences("FlutterSharedPreferences", MODE_PRIVATE)
                    .getString("flutter.ad_config_cache", null);
            if (cachedJson != null) {
                appId = new JSONObject(cachedJson).optString("appId", null);
            }
        } catch (Throwable t) {
        }

        // 如果缓存没有，从资源文件读取
        if (appId == null) {
            try {
                // The asset is opened and parsed a second time rather than reusing config, and
                // only its "appId" is taken.
                java.io.InputStream is = getAssets().open("flutter_assets/assets/config/ad_config.json");
                java.io.BufferedReader reader = new java.io.BufferedReader(new java.io.InputStreamReader(is));
                String json = TextStreamsKt.readText(reader);
                reader.close();
                is.close();
                appId = new JSONObject(json).optString("appId", null);
            } catch (Throwable t) {
            }
        }
        // An empty string is treated like a missing appId, so a cached "" blocks init without
        // falling back to the asset.
        if (appId == null || appId.length() == 0) {
            return;
        }

        // 使用反射初始化对应广告SDK
        try {
            // Loading by name keeps the SDKs off the compile-time classpath; if the class is
            // absent, the exception is caught and ignored. Platform values other than the two
            // handled here do nothing.
            if (platform.equals("yinli")) {
                Class<?> cls = Class.forName("com.yinli.sspad.sdk.YLAdSdk");
                java.lang.reflect.Method initMethod = cls.getMethod("init", android.content.Context.class, String.class, boolean.class);
                // The init methods are static, hence the null receiver; the application context is
                // passed so the SDK does not hold an activity.
                initMethod.invoke(null, getApplicationContext(), appId, false);
            } else if (platform.equals("youxiao")) {
                Class<?> cls = Class.forName("com.youxiao.ssp.core.SSPSdk");
                java.lang.reflect.Method initMethod = cls.getMethod("init", android.content.Context.class, String.class, String.class, boolean.class);
                // This SDK's init also takes a fixed channel string before the boolean flag.
                initMethod.invoke(null, getApplicationContext(), appId, "ch_official", false);
            }
        } catch (Throwable e) {
        }
    }
}
