// Stand-in for the Flutter engine: it only holds the DartExecutor whose messenger joins the
// channels to the Dart side's stand-in.
package io.flutter.embedding.engine;

import io.flutter.embedding.engine.dart.DartExecutor;

public class FlutterEngine {
    private final DartExecutor dartExecutor = new DartExecutor();

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }
}
