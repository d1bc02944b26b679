/*
 * Stand-in for the Flutter engine's FlutterActivity, which is not served here: a plain Activity
 * whose onCreate makes a FlutterEngine and hands it to configureFlutterEngine, as the real one
 * does once the engine is attached. The engine stays reachable for the host (the start example
 * and the tests), which plays the Dart side through its messenger. No Dart code runs.
 */
package io.flutter.embedding.android

import android.app.Activity
import android.os.Bundle
import io.flutter.embedding.engine.FlutterEngine

open class FlutterActivity : Activity() {

    /** The engine made in onCreate; null before it. */
    var flutterEngine: FlutterEngine? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val engine = FlutterEngine(this)
        flutterEngine = engine
        configureFlutterEngine(engine)
    }

    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {}
}
