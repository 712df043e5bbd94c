// Stand-in: the Flutter tool writes this class from the Dart app's plugins. No Dart app is here, so
// it registers none.
package io.flutter.plugins;

import io.flutter.embedding.engine.FlutterEngine;

public final class GeneratedPluginRegistrant {
    public static void registerWith(FlutterEngine flutterEngine) {
    }
}
