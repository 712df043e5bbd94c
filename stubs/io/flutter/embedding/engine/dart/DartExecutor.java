// Stand-in for Flutter's DartExecutor (not served), the engine's BinaryMessenger, with the Dart side
// played by a run: invokeMethodFromDart calls Java's handler of a channel as Dart's invokeMethod
// does, and setDartMethodCallHandler answers Java's invokeMethod on a channel. Calls pass as objects,
// with no codec. Java's calls reach Dart later, on the main looper; with no Dart handler, Java's
// Result gets notImplemented(), as in Flutter.
package io.flutter.embedding.engine.dart;

import android.os.Handler;
import android.os.Looper;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class DartExecutor implements BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> javaHandlers = new HashMap<>();
    private final Map<String, MethodChannel.MethodCallHandler> dartHandlers = new HashMap<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public BinaryMessenger getBinaryMessenger() {
        return this;
    }

    @Override
    public void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            javaHandlers.remove(channel);
        } else {
            javaHandlers.put(channel, handler);
        }
    }

    @Override
    public void send(String channel, MethodCall call, MethodChannel.Result callback) {
        mainHandler.post(() -> {
            MethodChannel.MethodCallHandler handler = dartHandlers.get(channel);
            if (handler == null) {
                callback.notImplemented();
            } else {
                handler.onMethodCall(call, callback);
            }
        });
    }

    /** For a run: the channels that have a Java handler. */
    public Set<String> getChannels() {
        return javaHandlers.keySet();
    }

    public void setDartMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        dartHandlers.put(channel, handler);
    }

    public void invokeMethodFromDart(String channel, String method, Object arguments, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = javaHandlers.get(channel);
        if (handler == null) {
            result.notImplemented();
        } else {
            handler.onMethodCall(new MethodCall(method, arguments), result);
        }
    }
}
