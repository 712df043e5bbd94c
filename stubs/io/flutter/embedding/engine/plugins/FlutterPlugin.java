// Stand-in for Flutter's FlutterPlugin (not served); no generated plugin attaches one here.
package io.flutter.embedding.engine.plugins;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.BinaryMessenger;

public interface FlutterPlugin {
    void onAttachedToEngine(FlutterPluginBinding binding);

    void onDetachedFromEngine(FlutterPluginBinding binding);

    interface FlutterPluginBinding {
        BinaryMessenger getBinaryMessenger();

        FlutterEngine getFlutterEngine();
    }
}
