// Stand-in for the Flutter engine's messenger. It keeps the plugins' handlers by channel name and
// also plays the Dart side for the start and the tests: invokeMethod calls a method the way Dart
// would and hands back the reply; listen subscribes to an event channel. Values are passed as Dart's
// codec hands them (maps, lists, ints, doubles, booleans, strings, null); there is no codec.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

public class DartExecutor implements BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> methodHandlers = new HashMap<>();
    private final Map<String, EventChannel.StreamHandler> streamHandlers = new HashMap<>();

    @Override
    public void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            methodHandlers.remove(channel);
        } else {
            methodHandlers.put(channel, handler);
        }
    }

    @Override
    public void setStreamHandler(String channel, EventChannel.StreamHandler handler) {
        if (handler == null) {
            streamHandlers.remove(channel);
        } else {
            streamHandlers.put(channel, handler);
        }
    }

    public Reply invokeMethod(String channel, String method, Object arguments) {
        return invokeMethod(channel, method, arguments, null);
    }

    /** Calls method on channel; the reply may come later, and onReply is told when it does. */
    public Reply invokeMethod(String channel, String method, Object arguments, Consumer<Reply> onReply) {
        Reply reply = new Reply(onReply);
        MethodChannel.MethodCallHandler handler = methodHandlers.get(channel);
        if (handler == null) {
            reply.notImplemented();
        } else {
            // The handler runs on the caller's thread and may reply now or later. Nothing moves it
            // to the platform thread as the engine does.
            handler.onMethodCall(new MethodCall(method, arguments), reply);
        }
        return reply;
    }

    /**
     * Listens on an event channel. Each event reaches onEvent as sent; an error event arrives as a
     * Reply holding the error.
     */
    public void listen(String channel, Object arguments, Consumer<Object> onEvent) {
        EventChannel.StreamHandler handler = streamHandlers.get(channel);
        if (handler == null) {
            // With no handler this throws at once, whereas Dart's listen would surface a
            // MissingPluginException.
            throw new IllegalStateException("No stream handler on " + channel);
        }
        handler.onListen(arguments, new EventChannel.EventSink() {
            @Override
            public void success(Object event) {
                onEvent.accept(event);
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                Reply error = new Reply(null);
                error.error(errorCode, errorMessage, errorDetails);
                onEvent.accept(error);
            }
        });
    }

    /** What Dart gets back: a value, an error, or not implemented. */
    public static final class Reply implements MethodChannel.Result {
        private final Consumer<Reply> onReply;
        public boolean done;
        public boolean notImplemented;
        public Object value;
        public String errorCode;
        public String errorMessage;
        public Object errorDetails;

        Reply(Consumer<Reply> onReply) {
            this.onReply = onReply;
        }

        @Override
        public void success(Object result) {
            value = result;
            finish();
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            this.errorCode = errorCode;
            this.errorMessage = errorMessage;
            this.errorDetails = errorDetails;
            finish();
        }

        @Override
        public void notImplemented() {
            notImplemented = true;
            finish();
        }

        private void finish() {
            if (done) {
                throw new IllegalStateException("Reply already submitted");
            }
            done = true;
            if (onReply != null) {
                onReply.accept(this);
            }
        }

        @Override
        public String toString() {
            if (!done) {
                return "pending";
            }
            if (notImplemented) {
                return "notImplemented";
            }
            return errorCode != null ? "error " + errorCode + ": " + errorMessage : String.valueOf(value);
        }
    }
}
