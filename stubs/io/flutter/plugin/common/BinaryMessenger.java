// Stand-in for the Flutter embedding: carries channel traffic between Dart and the plugins. There
// is no codec here: handlers are kept by channel name and get Java values as Dart's codec gives them.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);

    void setStreamHandler(String channel, EventChannel.StreamHandler handler);
}
