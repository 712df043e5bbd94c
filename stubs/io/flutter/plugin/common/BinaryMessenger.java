// Stand-in for Flutter's BinaryMessenger (not served): it carries method calls as objects, with no
// codec, between a channel's Java handler and the Dart side.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);

    void send(String channel, MethodCall call, MethodChannel.Result callback);
}
