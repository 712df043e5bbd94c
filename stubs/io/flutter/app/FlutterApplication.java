// Stand-in for Flutter's FlutterApplication (the Flutter engine is not served): a plain Application.
package io.flutter.app;

import android.app.Application;

public class FlutterApplication extends Application {
}
